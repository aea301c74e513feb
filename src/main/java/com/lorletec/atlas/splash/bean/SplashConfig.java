/*
 * Holds a splash duration and redirect; merge overlays another config, copying only the values
 * that config actually has.
 */
package com.lorletec.atlas.splash.bean;

import android.text.TextUtils;

import com.lorletec.atlas.intf.IConfig;

public class SplashConfig implements IConfig<SplashConfig> {

    private Long duration;
    private String redirect;

    public long getDuration() {
        // An unset duration reads as 0.
        return duration != null ? duration : 0;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    /**
     * Example: {3000, "home"} merged with {null, ""} stays unchanged, while merging {500, null}
     * changes only the duration, to 500.
     */
    @Override
    public void merge(SplashConfig other) {
        // duration
        if (null != other.duration) {
            this.duration = other.duration;
        }

        // redirect
        if (!TextUtils.isEmpty(other.redirect)) {
            this.redirect = other.redirect;
        }
    }
}
