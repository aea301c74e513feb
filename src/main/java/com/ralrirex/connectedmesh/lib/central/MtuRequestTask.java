/*
 * Runnable that requests the service's stored MTU on the current connection, and does nothing once
 * the handle is gone.
 */
package com.ralrirex.connectedmesh.lib.central;

final class MtuRequestTask implements Runnable {

    private PlBleService service;

    MtuRequestTask(PlBleService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.gatt != null) {
            service.gatt.requestMtu(service.mtu);
        }
    }
}
