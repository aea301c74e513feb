/*
 * Deferred reconnect attempt: scheduleReconnect posts it on the service handler after a delay.
 * When it runs, it logs the remaining retry count and calls connectInternal for the service's
 * current device with the payload size and UUID lists it captured.
 */
package com.ralrirex.connectedmesh.lib.central;

import com.ralrirex.connectedmesh.lib.util.PlLog;

import java.util.ArrayList;

final class ConnectRetryTask implements Runnable {

    private PlBleService service;
    private int mtu;
    private ArrayList writeUuids;
    private ArrayList notifyUuids;
    private ArrayList readUuids;

    ConnectRetryTask(PlBleService service, int mtu, ArrayList writeUuids,
                     ArrayList notifyUuids, ArrayList readUuids) {
        this.service = service;
        this.mtu = mtu;
        this.writeUuids = writeUuids;
        this.notifyUuids = notifyUuids;
        this.readUuids = readUuids;
    }

    @Override
    public void run() {
        PlLog.d(PlBleService.TAG, "call connect_internal " + service.retriesLeft);
        service.connectInternal(service.device, mtu, writeUuids, notifyUuids, readUuids);
    }
}
