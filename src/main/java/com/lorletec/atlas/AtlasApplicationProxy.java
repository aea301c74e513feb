/*
 * Sets the app-wide locale before any component receives the base context, then sets up XLog and
 * DialogX in onCreate. attachBaseContext first takes the language from the "app" preferences, then
 * from the default_language manifest metadata. When neither names a language that LanguageEnum
 * maps, the unchanged system locale is used.
 */
package com.lorletec.atlas;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.lorletec.artascope.util.common.bean.LanguageEnum;
import com.elvishew.xlog.XLog;
import com.kongzue.dialogx.DialogX;

import java.util.Locale;

public class AtlasApplicationProxy extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        XLog.init(); // Initialize XLog
        DialogX.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // 使用APP内部存储语言类型
        SharedPreferences mPref = base.getSharedPreferences(
                "app",
                Context.MODE_PRIVATE);
        String language = mPref.getString("language", "");

        if (TextUtils.isEmpty(language)) {
            // 如果APP内部存储没有设置语言类型，则使用配置文件设定的默认语言类型
            try {
                ApplicationInfo appInfo = base.getPackageManager().getApplicationInfo(
                        base.getPackageName(),
                        PackageManager.GET_META_DATA);
                // The metadata value is read as an Object and converted with String.valueOf, so
                // values that are not strings are accepted as well.
                language = String.valueOf(appInfo.metaData.get("default_language"));
            } catch (PackageManager.NameNotFoundException e) {
                // 使用默认语言
            }
        }

        // 如果没有设置语言类型，则使用Android系统语言类型
        if (TextUtils.isEmpty(language)
                || LanguageEnum.System.getLanguage().equalsIgnoreCase(language)) {
            super.attachBaseContext(base);
            return;
        }

        Locale locale = LanguageEnum.enum2Locale(language);
        // A language string that enum2Locale cannot map also falls back to the unchanged base
        // context.
        if (locale == null) {
            super.attachBaseContext(base);
            return;
        }

        Resources resources = base.getResources();
        Configuration configuration = resources.getConfiguration();
        // setLocale changes the Configuration taken from base's resources.
        // createConfigurationContext then returns a context whose resources resolve for that
        // locale, and that context becomes the application's base.
        configuration.setLocale(locale);

        Context configurationContext = base.createConfigurationContext(configuration);
        super.attachBaseContext(configurationContext);
    }
}
