package com.ralrirex.connectedmesh.lib.util;

import android.bluetooth.BluetoothGatt;

/**
 * One entry of a write queue: the bytes it carries, and how it goes out once its turn comes.
 */
public abstract class BluetoothCommand {
    public abstract byte[] getdata();

    public abstract void executeCommand(BluetoothGatt gatt);
}
