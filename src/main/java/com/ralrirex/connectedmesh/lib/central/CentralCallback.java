/*
 * Callbacks a central-side client receives about connection status, MTU changes, discovered
 * characteristics grouped by role, incoming data, reads and sends.
 */
package com.ralrirex.connectedmesh.lib.central;

import java.util.ArrayList;
import java.util.UUID;

public interface CentralCallback {
    void onDeviceStatusChanged(String address, int status);
    void onMtuChanged(int mtu);
    void onCharFound(ArrayList<UUID> writeUuids, ArrayList<UUID> readUuids, ArrayList<UUID> notifyUuids);
    void onDataReceived(byte[] data);
    void onCharRead();
    void onDataSent();
}
