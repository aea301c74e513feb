/*
 * Mutable pair of a Bluetooth MAC address string and a UUID string. The constructor sets both, and
 * each can be replaced on its own, with no validation.
 */
package com.lorletec.atlas.ralrirex.bluetooth.mesh.bean;

/**
 * description 蓝牙mac与 uuid 的关系
 */
public class BluetoothObjects {
    private String btAddress;
    private String uuid;

    public BluetoothObjects(String btAddress, String uuid) {
        this.btAddress = btAddress;
        this.uuid = uuid;
    }

    public String getBtAddress() {
        return btAddress;
    }

    public void setBtAddress(String btAddress) {
        this.btAddress = btAddress;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
