/*
 * Holds core app settings and overlays another instance onto this one through merge, where only
 * values actually set in the other config replace the current ones. Wrapper types keep "not set"
 * as null, so merge can tell it apart from false or zero.
 */
package com.lorletec.atlas.bean;

import android.text.TextUtils;

import com.lorletec.atlas.intf.IConfig;

public class CoreConfig implements IConfig<CoreConfig> {

    private Boolean compatV2;
    private String screenOrientation;
    private Boolean allowBusiness;
    private String backgroundColor;
    private String projectName;
    private Long timestamp;

    public String getScreenOrientation() {
        return screenOrientation;
    }

    public void setScreenOrientation(String screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    /**
     * A null value counts as false.
     */
    public boolean isCompatV2() {
        return compatV2 != null && compatV2;
    }

    /**
     * Takes a primitive, so after any call the value is never null and merge always copies it.
     */
    public void setCompatV2(boolean compatV2) {
        this.compatV2 = compatV2;
    }

    /**
     * Returns the raw Boolean, so callers receive null when the value was never set.
     */
    public Boolean isAllowBusiness() {
        return allowBusiness;
    }

    public void setAllowBusiness(Boolean allowBusiness) {
        this.allowBusiness = allowBusiness;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void merge(CoreConfig other) {
        // screen orientation
        if (!TextUtils.isEmpty(other.screenOrientation)) {
            this.screenOrientation = other.screenOrientation;
        }

        // compat v2
        if (null != other.compatV2) {
            this.compatV2 = other.compatV2;
        }

        // allow business
        if (null != other.allowBusiness) {
            this.allowBusiness = other.allowBusiness;
        }

        // background color
        if (!TextUtils.isEmpty(other.backgroundColor)) {
            this.backgroundColor = other.backgroundColor;
        }

        // project name
        if (!TextUtils.isEmpty(other.projectName)) {
            this.projectName = other.projectName;
        }

        // timestamp
        if (null != other.timestamp) {
            this.timestamp = other.timestamp;
        }
    }
}
