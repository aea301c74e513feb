/*
 * Shows a splash layout for a configured time, then opens a configured Activity and closes itself.
 * Settings come from asset JSON merged by PluginUtils.loadConfig. getRedirectClass turns the
 * configured class name into a Class, and falls back to EntryProxy when the name cannot be
 * resolved or the class is not an Activity.
 */
package com.lorletec.atlas.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.ReflectUtils;
import com.lorletec.atlas.activity.EntryProxy;
import com.lorletec.atlas.splash.bean.SplashConfig;
import com.lorletec.atlas.util.PluginUtils;
import com.elvishew.xlog.XLog;

public class SplashScreen extends AppCompatActivity {

    public static final String TAG = SplashScreen.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this call comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        SplashConfig config = PluginUtils.loadConfig("default-configs/splash.json", "app-configs/splash.json", SplashConfig.class);
        Class<?> redirect = getRedirectClass(config);
        // postDelayed runs the switch on the UI thread after getDuration() milliseconds; finish()
        // removes the splash from the back stack.
        findViewById(R.id.dummy_text).postDelayed(() -> {
            startActivity(new Intent(this, redirect));
            finish();
        }, config.getDuration());
    }

    private Class<?> getRedirectClass(SplashConfig config) {
        Class<?> redirect;
        try {
            // The Activity check works by creating an instance with the no-argument constructor; a
            // missing class or a failed construction raises ReflectException and leads to the
            // fallback.
            redirect = ReflectUtils.reflect(config.getRedirect()).get();
            if (!(ReflectUtils.reflect(redirect).newInstance().get() instanceof Activity)) {
                XLog.tag(TAG).w("redirect class isn't a instance of Activity, use default instead");
                redirect = EntryProxy.class;
            }
        } catch (ReflectUtils.ReflectException e) {
            XLog.tag(TAG).w("redirect class is invalid, use default instead");
            redirect = EntryProxy.class;
        }
        return redirect;
    }
}
