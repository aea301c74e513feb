/*
 * Runnable that disconnects the callback's service; GattCallback posts it 200 ms after a failed
 * descriptor write.
 */
package com.ralrirex.connectedmesh.lib.central;

final class DisconnectTask implements Runnable {

    private GattCallback callback;

    DisconnectTask(GattCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.service.disconnect();
    }

}
