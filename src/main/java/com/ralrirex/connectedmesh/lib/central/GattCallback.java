/*
 * Receives Android GATT events for PlBleService and drives its connection sequence: connect,
 * service discovery 100 ms later, matching the requested write, read and notify UUIDs, enabling
 * each notify characteristic one descriptor write at a time, then MTU negotiation. It reads and
 * writes the service's package-private fields directly, notably connectRequested, retriesLeft,
 * connectPending, characteristicIndex and notifyCharacteristics. Progress is reported through the
 * listener's onDeviceStatusChanged codes. While a connection is still wanted, an unexpected
 * disconnect becomes a delayed reconnect attempt until retriesLeft runs out. Write completions
 * release the service's command permit, so queued writes proceed one at a time.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Status codes passed to onDeviceStatusChanged: 0 connected, 5 reconnecting, 6 retries exhausted, 1
 * disconnected, 3 characteristics missing, 4 notification setup failed, 2 ready after MTU.
 */
final class GattCallback extends BluetoothGattCallback {

    /**
     * Owning service whose connection state, UUID lists and listener these callbacks read and
     * update.
     */
    final PlBleService service;

    GattCallback(PlBleService service) {
        this.service = service;
    }

    /**
     * Handles only the connected and disconnected states; any other state passes through the
     * switch untouched.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        PlLog.d(PlBleService.TAG, "connection status = " + status
                + ", newState = " + newState + ", " + service.connectRequested + " " + service.retriesLeft);

        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                // Discovery is delayed 100 ms through discoverTask so that it can be cancelled if
                // the link drops first.
                PlBleService.handler.postDelayed(service.discoverTask, 100);
                service.connectionState = 0;
                if (service.connectionListener != null) {
                    service.connectionListener.onDeviceStatusChanged(gatt.getDevice().getAddress(), 0);
                }
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                // Tears down in order: stop MTU retries, cancel pending discovery, clear the
                // Android GATT cache, close the handle and drop the service's reference so that
                // connectInternal no longer sees a busy connection.
                service.cancelMtuRetry();
                PlBleService.handler.removeCallbacks(service.discoverTask);
                PlBleService.refreshGatt(gatt);
                gatt.close();
                service.gatt = null;
                service.connectionState = 1;
                // Frees a permit for every queued command so that a CommandRunner blocked on the
                // semaphore can move on.
                service.releaseCommandPermits();
                // connectRequested is 0 only between connect and disconnect, so this branch covers
                // drops the app did not ask for.
                if (service.connectRequested == 0) {
                    if (service.retriesLeft > 0) {
                        // Passes mtu minus the 3-byte header because connectInternal adds it back:
                        // 217 becomes 214 here and 217 again there. The lists are the service's
                        // own, which connectInternal copies before clearing.
                        service.scheduleReconnect(service.mtu - PlBleService.attHeaderSize, service.writeUuids,
                                                  service.notifyUuids, service.readUuids);
                        if (service.connectionListener != null) {
                            service.connectionListener.onDeviceStatusChanged(gatt.getDevice().getAddress(), 5);
                        }
                    } else if (service.connectPending && service.retriesLeft == 0) {
                        PlLog.e(PlBleService.TAG, "PL_BLE_STATUS_CONNECTION_FAIL " + gatt.getDevice().getAddress());
                        if (service.connectionListener != null) {
                            service.connectionListener.onDeviceStatusChanged(gatt.getDevice().getAddress(), 6);
                        }
                    } else {
                        if (service.connectionListener != null) {
                            service.connectionListener.onDeviceStatusChanged(gatt.getDevice().getAddress(), 1);
                        }
                    }
                } else {
                    // A disconnect the app requested is reported with status 1 and never retried.
                    PlLog.d(PlBleService.TAG, "PL_BLE_STATUS_DISCONNECTED " + gatt.getDevice().getAddress());
                    if (service.connectionListener != null) {
                        service.connectionListener.onDeviceStatusChanged(gatt.getDevice().getAddress(), 1);
                    }
                }
                break;
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        PlLog.d(PlBleService.TAG, "onServicesDiscovered: status = " + status);
        // A failed discovery disconnects without sending any status to the listener.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            PlLog.e(PlBleService.TAG, "service call# " + status);
            service.disconnect();
            return;
        }

        // Cleared first so that a rediscovery does not keep characteristics from an earlier
        // connection.
        service.notifyCharacteristics.clear();
        ArrayList<UUID> foundWriteUuids   = new ArrayList<>();
        ArrayList<UUID> foundReadUuids    = new ArrayList<>();
        ArrayList<UUID> foundNotifyUuids  = new ArrayList<>();

        // The loop variable shadows the field: inside the loop, service is the
        // BluetoothGattService and this.service is the PlBleService.
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                for (int i = 0; i < this.service.writeUuids.size(); i++) {
                    // UUIDs are compared as strings. A UUID present in several services is added
                    // once per match, so the found lists can hold duplicates.
                    if (this.service.writeUuids.get(i).toString().equals(characteristic.getUuid().toString())) {
                        foundWriteUuids.add(this.service.writeUuids.get(i));
                    }
                }

                for (int i = 0; i < this.service.readUuids.size(); i++) {
                    if (this.service.readUuids.get(i).toString().equals(characteristic.getUuid().toString())) {
                        foundReadUuids.add(this.service.readUuids.get(i));
                    }
                }

                for (int i = 0; i < this.service.notifyUuids.size(); i++) {
                    // The notify UUID Util.UUID_NOTIFY_LP counts only inside the service
                    // Util.UUID_SERVICE_LP; the same characteristic under any other service is
                    // skipped.
                    if (Util.UUID_NOTIFY_LP.toString().equals(this.service.notifyUuids.get(i).toString())
                        && !Util.UUID_SERVICE_LP.toString().equals(service.getUuid().toString())) {
                        continue;
                    }
                    if (this.service.notifyUuids.get(i).toString().equals(characteristic.getUuid().toString())) {
                        this.service.notifyCharacteristics.add(characteristic);
                        foundNotifyUuids.add(this.service.notifyUuids.get(i));
                    }
                }
            }
        }

        // Setup fails with status 3 when any non-empty requested list has no match at all. One
        // match per list is enough, so a partly found list still passes.
        if ((this.service.writeUuids.size() > 0 && foundWriteUuids.size() == 0) ||
            (this.service.readUuids.size() > 0 && foundReadUuids.size() == 0) ||
            (this.service.notifyUuids.size() > 0 && foundNotifyUuids.size() == 0)) {

            if (this.service.connectionListener != null) {
                this.service.connectionListener.onDeviceStatusChanged(gatt.getDevice().getAddress(), 3);
            }

            PlLog.e(PlBleService.TAG, "write " + foundWriteUuids.size() + "/" + this.service.writeUuids.size()
                    + ", read:" + foundReadUuids.size() + "/" + this.service.readUuids.size()
                    + ", notify:" + foundNotifyUuids.size() + "/" + this.service.notifyUuids.size()
                    + ", disconnect");

            // Logs every service and characteristic the device offers, for comparison with the
            // requested UUIDs.
            for (BluetoothGattService service : gatt.getServices()) {
                PlLog.w(PlBleService.TAG, "serv " + service.getUuid().toString());
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    PlLog.w(PlBleService.TAG, "char " + characteristic.getUuid().toString());
                }
            }

            this.service.disconnect();
            return;
        }

        if (this.service.connectionListener != null) {
            this.service.connectionListener.onCharFound(foundWriteUuids, foundReadUuids, foundNotifyUuids);
        }

        // Notifications are enabled one at a time: each descriptor write is confirmed in
        // onDescriptorWrite, which advances characteristicIndex and starts the next.
        this.service.characteristicIndex = 0;
        if (this.service.notifyCharacteristics.size() > 0) {
            this.service.enableNotification(this.service.notifyCharacteristics.get(this.service.characteristicIndex));
        } else {
            // With nothing to subscribe to, setup ends here. Clearing retriesLeft and
            // connectPending keeps a later drop from being reported as a reconnect or as a
            // failure.
            this.service.connectionState = 2;
            this.service.retriesLeft = 0;
            this.service.connectPending = false;
            this.service.startMtuNegotiation();
        }

    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt,
                                        final BluetoothGattCharacteristic characteristic) {
        PlLog.d(PlBleService.TAG, "recv data:" + Util.byte2HexStr_haspace(characteristic.getValue()));
        // Every payload goes to the listener; a payload whose first byte is 6 is also written to
        // the test log of MeshService's test_func.
        if (6 == characteristic.getValue()[0]) {
            TestLog.writeData(MeshService.getInstance().test_func,"#  #   recv "+ Util.byte2HexStr_haspace(characteristic.getValue()));
        }
        if (service.connectionListener != null) {
            service.connectionListener.onDataReceived(characteristic.getValue());
        }
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt,
                                      final BluetoothGattCharacteristic characteristic, int status) {
        if (service.connectionListener != null) {
            service.commandQueue.getFirst().getdata();
        }
        // Pops the finished write and releases the command permit so that the next queued write
        // can start, whatever the status.
        service.onCommandComplete();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        PlLog.d(PlBleService.TAG, "onCharacteristicRead " + status);
        if (service.connectionListener != null) {
            characteristic.getValue();
            characteristic.getUuid();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Any MTU response stops the retry chain started by startMtuNegotiation, whatever its
        // status.
        service.cancelMtuRetry();
        // Converts the ATT MTU to usable payload by removing the 3-byte header: a negotiated 217
        // gives 214.
        mtu -= PlBleService.attHeaderSize;
        PlLog.d(PlBleService.TAG, "onMtuChanged " + mtu);
        if (service.connectionListener != null) {
            // The command queue is reset to a single free permit only when a listener is set,
            // before that listener hears the new size and status 2.
            service.resetCommandQueue();
            service.connectionListener.onMtuChanged(mtu);
            service.connectionListener.onDeviceStatusChanged(gatt.getDevice().getAddress(), 2);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // On success, moves to the next notify characteristic; after the last one, setup is done
        // and MTU negotiation starts.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.characteristicIndex++;
            if (service.characteristicIndex < service.notifyCharacteristics.size()) {
                        service.enableNotification(service.notifyCharacteristics.get(service.characteristicIndex));
            } else {
                service.retriesLeft = 0;
                service.connectPending = false;
                service.startMtuNegotiation();
            }
        } else {
            // A failed subscription reports status 4 and disconnects 200 ms later through
            // DisconnectTask.
            PlLog.e(PlBleService.TAG, "onDescriptorWrite NOTIFY_ERR " + status);
            if (service.connectionListener != null) {
                service.connectionListener.onDeviceStatusChanged(gatt.getDevice().getAddress(), 4);
            }
            PlBleService.handler.postDelayed(new DisconnectTask(this), 200);
        }
    }
}
