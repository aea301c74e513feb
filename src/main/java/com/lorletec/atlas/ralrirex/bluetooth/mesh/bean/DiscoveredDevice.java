/*
 * Mutable record of one scanned device. It holds the Android BluetoothDevice plus signal strength,
 * a combined cid and pid value, a signal level, an appearance code and extra bytes. The
 * constructor sets all of them, and each can be replaced through its setter.
 */
package com.lorletec.atlas.ralrirex.bluetooth.mesh.bean;

import android.bluetooth.BluetoothDevice;

/**
 * description 发现的设备
 */
public class DiscoveredDevice {
    // 发现的设备
    private BluetoothDevice dev;
    // 信号强度
    private int rssi;
    // 设备 cid + pid
    private int cidPid;
    // 信号强度档次
    private int level;
    // 设备图标
    private int apperance;
    // 设备扩展数据
    private byte[] extendData;

    /**
     * The extendData array is stored by reference as given, and null is accepted.
     */
    public DiscoveredDevice(BluetoothDevice dev, int rssi, int cidPid, int level, int apperance, byte[] extendData) {
        this.dev = dev;
        this.rssi = rssi;
        this.cidPid = cidPid;
        this.level = level;
        this.apperance = apperance;
        this.extendData = extendData;
    }

    public BluetoothDevice getDev() {
        return dev;
    }

    public void setDev(BluetoothDevice dev) {
        this.dev = dev;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getCidPid() {
        return cidPid;
    }

    public void setCidPid(int cidPid) {
        this.cidPid = cidPid;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getApperance() {
        return apperance;
    }

    public void setApperance(int apperance) {
        this.apperance = apperance;
    }

    /**
     * The stored array itself is returned, not a copy, so changes a caller makes to it show up in
     * this object.
     */
    public byte[] getExtendData() {
        return extendData;
    }

    public void setExtendData(byte[] extendData) {
        this.extendData = extendData;
    }
}
