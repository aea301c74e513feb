/*
 * Bluetooth mesh setup options: the name of a vendor-send interceptor and a permission-check flag.
 * Merge overlays another config's set values onto this one.
 */
package com.lorletec.atlas.ralrirex.bluetooth.mesh.bean;

import android.text.TextUtils;

import com.lorletec.atlas.intf.IConfig;

/**
 * description  初始化配置项
 */
public class RalriRexBluetoothMesh implements IConfig<RalriRexBluetoothMesh> {
    // Vendor 数据发送拦截器
    private String vendorSendInterceptor;

    // 校验权限
    private Boolean permissionCheck;

    public String getVendorSendInterceptor() {
        return vendorSendInterceptor;
    }

    public void setVendorSendInterceptor(String vendorSendInterceptor) {
        this.vendorSendInterceptor = vendorSendInterceptor;
    }

    public Boolean getPermissionCheck() {
        return permissionCheck;
    }

    public void setPermissionCheck(Boolean permissionCheck) {
        this.permissionCheck = permissionCheck;
    }

    @Override
    public void merge(RalriRexBluetoothMesh other) {
        // A null or empty interceptor name in other keeps the current value.
        if (!TextUtils.isEmpty(other.vendorSendInterceptor)) {
            this.vendorSendInterceptor = other.vendorSendInterceptor;
        }

        // Null means unset, while an explicit false still overrides. For example, true merged with
        // false gives false, and true merged with null stays true. Other itself must be non-null.
        if (other.permissionCheck != null) {
            this.permissionCheck = other.permissionCheck;
        }
    }
}
