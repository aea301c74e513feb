package com.ralrirex.connectedmesh.lib.central;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Callbacks through which the central reports scanning, state, discovery and data events.
 */
public interface CentralCallback {
    void onDeviceFound(String s, int rssi);
    void onStateChanged(int state);
    void onCharFound(ArrayList<UUID> servList, ArrayList<UUID> rxList, ArrayList<UUID> txList);
    void onDataReceived(byte[] data);
    void onCharRead();
    void onDataSent();
}
