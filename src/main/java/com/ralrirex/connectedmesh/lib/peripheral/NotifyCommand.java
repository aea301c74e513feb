package com.ralrirex.connectedmesh.lib.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.util.BluetoothCommand;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

class NotifyCommand extends BluetoothCommand {
    private byte[] data;
    private BluetoothGattServer server;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothDevice device;
    private static final String TAG = "NotifyCommand";
    private int delay;

    public NotifyCommand(byte[] data, BluetoothDevice device, BluetoothGattServer server,
                         BluetoothGattCharacteristic chara, int delay) {
        this.data = data;
        this.server = server;
        this.characteristic = chara;
        this.device = device;
        this.delay = delay;
    }

    @Override
    public byte[] getdata() {
        return data;
    }

    @Override
    public void executeCommand(BluetoothGatt gatt) {
        // The delay runs before any check, so a command that ends up dropped still waits for it.
        if (delay > 0) {
            Util.sleep(delay);
        }
        // With no device, the command only logs and returns; completeCommand is called because no
        // notification goes out.
        if (device == null) {
            PlLog.d(TAG, "send:" + Util.byte2HexStr_haspace(data) + ", dev null");
            PlMeshPeripheral.getInstance().completeCommand();
            return;
        }
        PlLog.d(TAG, data.length + " send:" + device.getAddress() + ", data:" + Util.byte2HexStr_haspace
                (data));
        // Any missing piece or a device that is no longer alive counts as a failed send, and
        // completeCommand is called because no notification goes out.
        if (characteristic == null || server == null
                || !PlMeshPeripheral.getInstance().isDeviceAlive(device)) {
            PlLog.w(TAG, "send fail!");
            PlMeshPeripheral.getInstance().completeCommand();
            return;
        }
        // The value is set on the characteristic just before notifying; false asks for a
        // notification rather than an indication. A notification that is not sent gets no
        // onNotificationSent, so completeCommand is called here instead.
        characteristic.setValue(data);
        try {
            if (!server.notifyCharacteristicChanged(device, characteristic, false)) {
                PlMeshPeripheral.getInstance().completeCommand();
            }
        } catch (Exception e) {
            Log.e(TAG, "notify exception", e);
            PlMeshPeripheral.getInstance().completeCommand();
        }
    }
}
