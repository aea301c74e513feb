/*
 * Page-callable app functions, each reached through AtlasPlugin's synchronous dispatch and each
 * returning a string built by PluginUtils.result from a status code and a payload. Some return app
 * metadata from AppUtils. Exit either ends the app or sends the user to the home screen. Language
 * choice is kept in the "app" preference store: setLanguage writes it and can apply it at once,
 * and getLanguage reads it back as a numeric LanguageEnum value. Invalid arguments map to
 * CODE_ILLEGAL_ARGUMENT and other exceptions map to CODE_FAILED.
 */
package com.lorletec.atlas.plugin.app;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LanguageUtils;
import com.blankj.utilcode.util.SPUtils;
import com.lorletec.artascope.util.common.bean.LanguageEnum;
import com.lorletec.atlas.plugin.AtlasPlugin;
import com.lorletec.atlas.plugin.app.bean.ExitModeEnum;
import com.lorletec.atlas.util.PluginUtils;
import com.elvishew.xlog.XLog;

import java.util.Locale;

import org.json.JSONArray;

/**
 * description App 插件
 */
public class App extends AtlasPlugin {
    public static final String TAG = "App";

    /**
     * setLanguage and getLanguage share this store and the key "language", which holds the
     * LanguageEnum language string, not its numeric value.
     */
    private final SPUtils sharedPreferenceUtils = SPUtils.getInstance("app");

    /**
     * Get atlas version.
     *
     * @param jsonArray []
     * @return version
     */
    public String version(JSONArray jsonArray) {
        // The page sends no arguments here. The JSONArray parameter is kept so the reflective
        // lookup by action name and args array finds this method.
        return PluginUtils.result(PluginUtils.CODE_SUCCESS, AppUtils.getAppVersionName());
    }

    /**
     * Get atlas version code.
     *
     * @param jsonArray []
     * @return version code
     */
    public String versionCode(JSONArray jsonArray) {
        // The version code is turned into a string by concatenation before it goes into the
        // result.
        return PluginUtils.result(PluginUtils.CODE_SUCCESS, AppUtils.getAppVersionCode() + "");
    }

    /**
     * Get atlas app name.
     *
     * @param jsonArray []
     * @return app name
     */
    public String appName(JSONArray jsonArray) {
        return PluginUtils.result(PluginUtils.CODE_SUCCESS, AppUtils.getAppName());
    }

    /**
     * Get atlas app info.
     *
     * @param jsonArray []
     * @return app info
     */
    public String appInfo(JSONArray jsonArray) {
        try {
            AppUtils.AppInfo appInfo = AppUtils.getAppInfo();
            // A null info becomes a RuntimeException so the catch below reports it as CODE_FAILED
            // with the localized message.
            if (appInfo == null) {
                throw new RuntimeException(getString(R.string.app_info_get_failed));
            }
            // The fastjson object is built first. Its inner map is then copied into an org.json
            // JSONObject when the result is made.
            JSONObject info = new JSONObject();
            info.put("name", appInfo.getName());
            info.put("packageName", appInfo.getPackageName());
            info.put("packagePath", appInfo.getPackagePath());
            info.put("versionCode", appInfo.getVersionCode());
            info.put("version", appInfo.getVersionName());
            return PluginUtils.result(PluginUtils.CODE_SUCCESS, new org.json.JSONObject(info.getInnerMap()));
        } catch (RuntimeException e) {
            return PluginUtils.result(PluginUtils.CODE_FAILED, e.getMessage());
        }
    }

    /**
     * Exit app.<br>
     * <p>The parameters and return values of the method are described:</p>
     * <table border="1" width="100%">
     * <tr><th>params</th><th>required</th><th>desc</th></tr>
     * <tr><td align="center" valign="center">0 {number}</td><td align="center" valign="center" rowspan="2">No</td><td>Exit mode.<br>
     * {@link ExitModeEnum#ExitModeNormal} for normal way, {@link ExitModeEnum#ExitModeToHome} for going to home,
     * default is {@link ExitModeEnum#ExitModeToHome}.</td></tr>
     * <tr><td align="center" valign="center">1 {string}</td><td>Last words quote.</td></tr>
     * <tr><th></th><th>return</th><th>error message</th></tr>
     * <tr><td align="center" valign="center" rowspan="3"></td>
     * <td>-1 {@link IllegalArgumentException}.</td><td>Exit mode is invalid.</td></tr>
     * <tr><td>-2 {@link Exception}.</td><td>System exception.</td></tr>
     * <tr><td>1 success.</td><td>success</td></tr>
     * </table>
     *
     * @param jsonArray [(number) 0, (string) 1]
     * @return success or fail message
     */
    public String exit(JSONArray jsonArray) {
        // If index 0 is absent or not numeric, the mode falls back to ExitModeToHome.
        int mode = jsonArray.optInt(0, ExitModeEnum.ExitModeToHome.getMode());
        String lastWords = jsonArray.optString(1, "");
        int code;
        String msg;
        try {
            ExitModeEnum exitModeEnum = ExitModeEnum.int2Enum(mode);
            // int2Enum gives null for an unknown mode. The exception thrown here is caught below
            // and reported as CODE_ILLEGAL_ARGUMENT.
            if (exitModeEnum == null) {
                throw new IllegalArgumentException(getString(R.string.exit_mode_invalid));
            }
            // The last_words resource is a format string, and the page's text fills it.
            XLog.tag(TAG).d(String.format(getString(R.string.last_words), lastWords));
            if (exitModeEnum == ExitModeEnum.ExitModeNormal) {
                AppUtils.exitApp();
            } else {
                // Home mode starts the launcher as a new task instead of ending the process, and
                // it still reports success.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cordova.getActivity().startActivity(intent);
            }
            code = PluginUtils.CODE_SUCCESS;
            msg = "success";
        } catch (IllegalArgumentException e) {
            code = PluginUtils.CODE_ILLEGAL_ARGUMENT;
            msg = e.getMessage();
        } catch (Exception e) {
            code = PluginUtils.CODE_FAILED;
            msg = e.getMessage();
        }
        return PluginUtils.result(code, msg);
    }

    public String getLanguage(JSONArray jsonArray) {
        // An empty default means no language has been saved yet.
        String language = sharedPreferenceUtils.getString("language", "");
        // The value stays System when nothing is stored or when language2Enum does not recognize
        // the stored string.
        int languageId = LanguageEnum.System.getValue();
        if (!TextUtils.isEmpty(language)) {
            LanguageEnum languageEnum = LanguageEnum.language2Enum(language);
            if (languageEnum != null) {
                languageId = languageEnum.getValue();
            }
        }
        return PluginUtils.result(PluginUtils.CODE_SUCCESS, languageId);
    }

    public String setLanguage(JSONArray jsonArray) {
        // Index 0 is the numeric language, defaulting to System. Index 1 is an optional config
        // object.
        int languageValue = jsonArray.optInt(0, LanguageEnum.System.getValue());
        org.json.JSONObject conf = jsonArray.optJSONObject(1);
        int code;
        String msg;
        try {
            LanguageEnum languageEnum = LanguageEnum.value2Enum(languageValue);
            if (languageEnum == null) {
                throw new IllegalArgumentException(getString(R.string.language_type_invalid));
            }
            // The choice is saved whether or not realtime is set, so it holds for later reads even
            // when it is not applied now.
            sharedPreferenceUtils.put("language", languageEnum.getLanguage());
            if (conf != null && conf.optBoolean("realtime", false)) {
                // If enum2Locale gives no Locale, only the stored preference changes.
                Locale locale = LanguageEnum.enum2Locale(languageEnum.getLanguage());
                if (locale != null) {
                    // applyLanguage is posted to the UI thread, because this method runs on the
                    // thread that called execute.
                    cordova.getActivity().runOnUiThread(() -> LanguageUtils.applyLanguage(locale));
                }
            }
            code = PluginUtils.CODE_SUCCESS;
            msg = "success";
        } catch (IllegalArgumentException e) {
            code = PluginUtils.CODE_ILLEGAL_ARGUMENT;
            msg = e.getMessage();
        } catch (Exception e) {
            code = PluginUtils.CODE_FAILED;
            msg = e.getMessage();
        }
        return PluginUtils.result(code, msg);
    }
}
