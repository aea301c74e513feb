package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothDevice;

/**
 * Receives what a scan sees: the device, its raw scan record and its RSSI.
 */
public interface DeviceEventListener {
    void onDeviceDiscovered(BluetoothDevice device, byte[] scanRecord, int rssi);
}
