/*
 * Acts as the BLE central side of the mesh: it listens for scan results and connection events from
 * PlBleService, routes each advertisement to a MeshService callback according to the current scan
 * type, connects to a chosen node and sends encrypted data split to the negotiated MTU. A single
 * shared instance holds the scan type, the connected device and the static characteristic family
 * (normal or LP), and every send and status report reads them. init must run before startScan,
 * connect or disconnect, which otherwise return PL_INTERNAL_ERR. A 2-second watchdog restarts
 * scanning when no advertisement arrives, and a disconnect status tears down mesh, MTU and helper
 * state.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.storage.StoragePingCheck;
import com.ralrirex.connectedmesh.lib.util.AttributesManagement;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.FingerPrint;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.lib.util.UtilLog;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Serves as both the connection listener and the scan listener of PlBleService once init has run,
 * so every scan result and link event arrives here.
 */
public class PlMeshCentral implements CentralCallback, DeviceEventListener {
    private static final String TAG = "PlMeshCentral";
    /**
     * Stays null until init, and each public entry point checks it before touching the radio.
     */
    public PlBleService mPlBleService = null;

    //central scan type
    public int g_scan_type = 0;
    /**
     * Passed to Util.isShareAdvFromRemoteControl; in scan type 5, true reports any share id
     * received, while false only reports a result when the advertised id equals this mesh's own
     * homeid and pwd.
     */
    public boolean gIsRemoteControlSend = true;
    /**
     * Read when the link becomes ready outside device adding: true sends the two-byte 0x01 0x20
     * request, false sends the 11-byte no-security set-data packet instead.
     */
    public static boolean deviceSecurity = true;
    /**
     * Set by onCharFound for the current link, and it picks which service and write characteristic
     * every sendData and sendPacket call uses.
     */
    public static int deviceType = 0;
    public final static int DEVICE_TYPE_NORMAL = 0;
    public final static int DEVICE_TYPE_LP = 1;

    /**
     * Counts advertisements received while a scan type is active; the watchdog treats zero as a
     * stalled scan.
     */
    private int scanAdvCount = 0;
    /**
     * Counts every scan callback, including those that arrive while idle, and only drives log
     * throttling.
     */
    private int scanCallbackCount = 0;
    /**
     * Counts advertisements that passed the optional address-prefix filter, shown in the throttled
     * logs next to the total.
     */
    private int scanFilteredCount = 0;
    /**
     * Set by connect before the link exists, so status callbacks, decryption and sendData can use
     * its address; sendData drops data while it is null.
     */
    private BluetoothDevice connectedDevice;

    public PlMeshCentral() {
    }

    private static PlMeshCentral sInstance = new PlMeshCentral();

    public static PlMeshCentral getInstance() {
        return sInstance;
    }

    /**
     * Replaced in init by a main-looper handler, so the scan watchdog always runs on the main
     * thread after initialisation.
     */
    private static Handler mHandler = new Handler();

    /**
     * Registers this instance for both kinds of PlBleService events and resets the scan type to
     * idle; it does not stop a scan the radio may already be running.
     */
    public void init(Context context) {
        mPlBleService = PlBleService.getInstance();
        mPlBleService.init(context);
        mPlBleService.connectionListener = this;
        mPlBleService.scanListener = this;
        mHandler = new Handler(Looper.getMainLooper());
        g_scan_type = 0;
    }

    /**
     * Posted 2000 ms after a scan starts; if still scanning and no advertisement was counted, it
     * restarts the scan and re-arms itself through start_scan_check, otherwise it stops checking
     * until the next start.
     */
    private Runnable scanCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (g_scan_type == 0) {
                return;
            }

            if (scanAdvCount == 0) {
                PlLog.e(TAG, "runable_scan_check re scan " + g_scan_type);
                mPlBleService.scanDevices(true);
                start_scan_check(true);
            }
        }
    };

    @Override
    public void onDeviceDiscovered(BluetoothDevice device, byte[] scanRecord, int rssi) {
        // Throttles logging: the first callback, every third one below 20 (3, 6, … 18), then every
        // 100th.
        scanCallbackCount++;
        if (scanCallbackCount == 1) {
            Log.d(TAG, g_scan_type + " **scan sth " + (MeshService.getInstance().mCallback != null ? "cb" : "cb null"));
        } else if (scanCallbackCount < 20 && scanCallbackCount % 3 == 0) {
            Log.d(TAG, g_scan_type + "**scan sth " + scanFilteredCount + "/" + scanCallbackCount + (MeshService.getInstance().mCallback != null ? "cb" : "cb null"));
        } else if (scanCallbackCount % 100 == 0) {
            Log.d(TAG, g_scan_type + "**scan sth " + scanFilteredCount + "/" + scanCallbackCount + (MeshService.getInstance().mCallback != null ? "cb" : "cb null"));
        }

        // Everything before this line runs even when idle; from here on only active scans are
        // counted, so the watchdog never sees idle callbacks.
        if (g_scan_type == 0) {
            return;
        }

        // Counted before the address filter, so filtered-out adverts still keep the watchdog from
        // restarting the scan.
        scanAdvCount++;
        // When MeshService.scan_mac_check is set, only addresses starting with one of the three
        // fixed prefixes continue.
        if (MeshService.scan_mac_check && !device.getAddress().toUpperCase().startsWith("F0:AC:D7")
                && !device.getAddress().toUpperCase().startsWith("EC:C5:7F") && !device.getAddress().toUpperCase().startsWith("00:95:69")) {
            return;
        }

        scanFilteredCount++;
        // With no callback there is nobody to report to, so each branch below can assume mCallback
        // was non-null at this point.
        if (MeshService.getInstance().mCallback == null) {
            return;
        }

        // Type 1 reports home ids; an advertised name starting with "m_" is passed without that
        // prefix, any other name as an empty string.
        if (1 == g_scan_type) {
            String mesh_home_id = get_mesh_homeid(scanRecord);
            String advName = Util.getAdvName(scanRecord);
            String advNameTmp = "";
            if (advName.startsWith("m_")) {
                advNameTmp = advName.substring(2);
            }
            if (mesh_home_id != null)
                MeshService.getInstance().mCallback.onHomeidFound(advNameTmp, mesh_home_id, getMeshCentralAddr(scanRecord));
        } else if (2 == g_scan_type) {
            // Type 2 matches connectable nodes of the current mesh; while a central join is
            // pending (join_state 1) the first match stops scanning, clears the join timeout,
            // moves join_state to 2, records the remote address and connects, and otherwise it is
            // reported as a connectable device.
            if (Util.isMeshConnectable(scanRecord, MeshService.getInstance().API_get_mesh_info())) {
                PlLog.d(TAG, "##device found " + device.getAddress());
                if (MeshService.join_state == 1) {// filter central for joining
                    PlLog.d(TAG, "device found, central join " + device.getAddress());
                    // Scanning is stopped before connect is called, and the stop also sets the
                    // scan type to 0 so later adverts in this join are ignored.
                    startScan(false, 0);
                    MeshService.getInstance().clear_central_join_timeout();
                    MeshService.join_state = 2;
                    MeshService.join_mode = 0;
                    MeshCommon.MeshRemoteAddr = device.getAddress();
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onMeshStatusChanged(1, device.getAddress());
                    }
                    PlLog.e(TAG, "onDeviceFound connect " + device.getAddress());
                    connect(device);
                } else {
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onConnectableDeviceFound(device, rssi);
                    }
                }
            }
        } else if (3 == g_scan_type) {
            // Type 3 reports unprovisioned nodes; a result of -1 means the advert is not
            // discoverable, and then only a 6-byte deleted-node record is reported.
            int is_discoverable = Util.is_device_discoverable(scanRecord);
            if (-1 != is_discoverable) {
                int producID = Util.getProducID(scanRecord);
                int appearance = Util.getApperance(scanRecord);
                byte[] extendedData = Util.getDiscoverableExtendedData(scanRecord);
                // An advert carrying appearance 0 falls back to a lookup by product id, split into
                // its low and high 16 bits; for example 0x00020001 is looked up as 0x0001, 0x0002.
                if (appearance == 0) {
                    if (producID != 0) {
                        appearance = AttributesManagement.getInstance().getApperance((short) producID, (short) (producID >> 16));
                    }
                }

                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onDiscoverableDeviceFound(device, rssi, Util.getProducID(scanRecord), is_discoverable, appearance, extendedData);
                }
            } else {
                byte[] deletedData = Util.isDeviceDeletedInMesh(scanRecord);
                if ((deletedData == null) || (deletedData.length != 6)) {
                    return;
                }

                if (MeshService.getInstance().mCallback != null) {
                    // The deleted-node record holds the appearance as a short at offset 0 and the
                    // product id as an int at offset 2, reported with discoverable flag -1 and no
                    // extended data.
                    MeshService.getInstance().mCallback.onDiscoverableDeviceFound(device, rssi, Util.byte2int(deletedData, 2), -1, Util.byte2short(deletedData, 0), null);
                }
            }
        } else if (4 == g_scan_type) {
            // Type 4 only accepts adverts whose home id equals the decimal form of this mesh's
            // homeid, then copies the RSSI into the first list entry with the same address.
            String mesh_home_id = get_mesh_homeid(scanRecord);

            if (mesh_home_id != null && mesh_home_id.equals("" + Util.byte2int(MeshService.homeid))) {
                for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                    DeviceBean deviceBean = MeshService.getInstance().getDeviceBeanFromList(i);
                    if (deviceBean != null
                            && device.getAddress().equals(deviceBean.btAddrStr)) {
                        deviceBean.rssi = rssi;
                        break;
                    }
                }

                if (mesh_home_id != null) {
                    MeshService.getInstance().mCallback.onHomeidDeviceFound(device.getAddress(), rssi);
                }
            }
        } else if (5 == g_scan_type) {
            // Type 5 compares against the hex of homeid followed by pwd, upper-cased so the
            // comparison ignores case.
            String mesh_home_id = (Util
                    .byte2HexStr(MeshService.homeid) + (Util.byte2HexStr(MeshService.pwd)))
                    .toUpperCase();
            String share_home_id = Util.isShareAdvFromRemoteControl(scanRecord, gIsRemoteControlSend);

            // An empty string means the advert is not a share advert; any accepted result stops
            // the share scan and the share runnable.
            if (share_home_id.length() > 0) {
                if (gIsRemoteControlSend == false) {
                    if (share_home_id.toUpperCase()
                            .equals(mesh_home_id)) {
                        MeshService.getInstance().mCallback.onHomeidShareSendResult(device.getAddress(),
                                0);
                        MeshService.getInstance().scanShareHomeIdResult(false, gIsRemoteControlSend);
                        MeshService.getInstance().stopRunableShareHomeid();
                    }
                } else {
                    MeshService.getInstance().mCallback.onHomeidShareRecv(share_home_id);
                    MeshService.getInstance().scanShareHomeIdResult(false, gIsRemoteControlSend);
                    MeshService.getInstance().stopRunableShareHomeid();
                }
            }
        } else if (6 == g_scan_type) {
            // Type 6 splits the "homeid,address,type,data" string built by parseMeshDeviceInfo,
            // and the literal "null" in the last field becomes a null byte array.
            String meshInfo = parseMeshDeviceInfo(scanRecord, device);
            if (meshInfo != null) {
                String[] meshInfoArry = meshInfo.split(",");
                if ((meshInfoArry != null) && (4 == meshInfoArry.length)) {
                    MeshService.getInstance().mCallback.onMeshDeviceFound(device, rssi, meshInfoArry[0], meshInfoArry[1],
                            Integer.parseInt(meshInfoArry[2]), meshInfoArry[3].equals("null") ? null : Util.hexStringToBytes(meshInfoArry[3]));
                }
            }
        } else if (7 == g_scan_type) {
            // Type 7 sorts nearby nodes: kind 1 is discoverable, kind 3 is a deleted-node record,
            // and anything else below nearbyRssiLimit is dropped, with kind 0 for connectable and
            // kind 2 for the 0xF18D app id.
            boolean isConnectable = Util.isMeshConnectable(scanRecord, null);
            int is_discoverable = Util.is_device_discoverable(scanRecord);
            byte[] deletedData = Util.isDeviceDeletedInMesh(scanRecord);
            if (is_discoverable != -1) {
                int producID = Util.getProducID(scanRecord);
                // Product ids are split into low and high halves; for example 0x00020001 is
                // reported as 1 and 2.
                MeshService.getInstance().mCallback.onNearByDeviceFound(device, rssi, 1, producID & 0xFFFF, (producID >> 16) & 0xFFFF);
            } else if ((deletedData == null) || (deletedData.length != 6)
                    || (MeshService.getInstance().mCallback == null)) {
                if (rssi < MeshService.nearbyRssiLimit) {
                    return;
                } else {
                    if (isConnectable || (Util.isAppIDDevice(scanRecord, (short) 0xF18D))) {
                        if (isConnectable) {
                            MeshService.getInstance().mCallback.onNearByDeviceFound(device, rssi, 0, 0, 0);
                        } else if (Util.isAppIDDevice(scanRecord, (short) 0xF18D)) {
                            MeshService.getInstance().mCallback.onNearByDeviceFound(device, rssi, 2, 0, 0);
                        }
                    }
                }
            } else {
                int producID = Util.byte2int(deletedData, 2);
                MeshService.getInstance().mCallback.onNearByDeviceFound(device, rssi, 3, producID & 0xFFFF, (producID >> 16) & 0xFFFF);
            }
        } else if (8 == g_scan_type) {
            // Type 8 only logs the advertised time against the local clock; 0 means no matching
            // advert.
            long localtime = getSyncTime(scanRecord);
            if (0 == localtime) {
                return;
            }

            PlLog.d(TAG, "adv sync time " + localtime + ", diff " + (System.currentTimeMillis() - localtime)+", system "+System.currentTimeMillis());
        }
    }

    /**
     * The argument is ignored; it resets all three counters and removes any pending check before
     * reposting, so only one watchdog is ever queued.
     */
    private void start_scan_check(boolean is_enable) {
        scanAdvCount = 0;
        scanCallbackCount = 0;
        scanFilteredCount = 0;
        mHandler.removeCallbacks(scanCheckRunnable);
        mHandler.postDelayed(scanCheckRunnable, 2000);
    }

    /**
     * Stopping an idle scan returns PL_OK without touching the radio; the stop sets the type to 0
     * before reporting, so status 0 is always reported with type 0.
     */
    public int startScan(boolean is_enable, int scanType) {
        if (mPlBleService == null) {
            return Util.PL_INTERNAL_ERR;
        }

        // stop scan
        if (!is_enable) {
            if (g_scan_type == 0) {
                return Util.PL_OK;
            }

            g_scan_type = 0;
            mPlBleService.scanDevices(false);
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onScanStatusChanged(0, g_scan_type);
            }
        } else {
            // While a scan is already running, only the type changes and status 2 is reported; the
            // radio scan and watchdog are not restarted.
            if (g_scan_type != 0) {
                // scanning
                g_scan_type = scanType;
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onScanStatusChanged(2, g_scan_type);
                }
                return Util.PL_OK;
            }

            g_scan_type = scanType;
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onScanStatusChanged(1, g_scan_type);
            }

            // A fresh start reports status 1, arms the watchdog, then returns the result of
            // starting the radio scan.
            start_scan_check(is_enable);
            return mPlBleService.scanDevices(true);
        }

        return Util.PL_OK;
    }

    public int connect(BluetoothDevice device) {
        if (mPlBleService == null) {
            return Util.PL_INTERNAL_ERR;
        }

        // Both normal and LP characteristic UUIDs are listed so either node family can link;
        // onCharFound later records which one was found.
        ArrayList<UUID> mTxFilter = new ArrayList<UUID>();
        ArrayList<UUID> mRxFilter = new ArrayList<UUID>();
        mTxFilter.clear();
        mTxFilter.add(Util.UUID_WRITE);
        mTxFilter.add(Util.UUID_WRITE_LP);
        mRxFilter.clear();
        mRxFilter.add(Util.UUID_NOTIFY);
        mRxFilter.add(Util.UUID_NOTIFY_LP);
        connectedDevice = device;
        return mPlBleService.connect(device, 214, mTxFilter, mRxFilter, null);
    }

    public int disconnect() {
        if (mPlBleService == null) {
            return Util.PL_INTERNAL_ERR;
        }

        return mPlBleService.disconnect();
    }

    /**
     * Encrypts with the connected address as hex bytes, then sends one write if the result fits
     * real_mtu, or else numbered fragments.
     */
    public void sendData(byte[] data) {
        if (connectedDevice == null) {
            return;
        }

        byte[] sendBtData = MeshCommon.getInstance().sendEncry(Util.hexStringToBytes(connectedDevice.getAddress()), data, data.length);
        if ((sendBtData == null) || (sendBtData.length == 0)) {
            return;
        }

        PlLog.d(TAG, sendBtData.length + "/" + MeshCommon.getInstance().real_mtu
                + ", sendBtDataEncry:" + Util.byte2HexStr_haspace(sendBtData));
        if (MeshCommon.getInstance().real_mtu >= sendBtData.length) {
            if (deviceType == DEVICE_TYPE_NORMAL) {
                PlBleService.getInstance().sendPacket(sendBtData, 0, true, Util.UUID_SERVICE, Util.UUID_WRITE);
            } else {
                PlBleService.getInstance().sendPacket(sendBtData, 0, true, Util.UUID_SERVICE_LP, Util.UUID_WRITE_LP);
            }
        } else {
            byte sn = 1;
            int tot = 0;
            // The fragment count is the ceiling of length over (mtu - 3); for mtu 20 and 40 bytes
            // that is 3 fragments of 17, 17 and 6 bytes.
            byte total_sn = (byte) ((sendBtData.length % (MeshCommon.getInstance().real_mtu - 3) == 0) ?
                    (sendBtData.length / (MeshCommon.getInstance().real_mtu - 3)) : (sendBtData.length / (MeshCommon.getInstance().real_mtu - 3) + 1));
            // The count sits in the high nibble and the sequence number in the low nibble, so the
            // three headers above read 0x31, 0x32 and 0x33; both fields are masked to 4 bits.
            byte ctrl = (byte) ((total_sn & 0x0F) << 4);

            while (tot < sendBtData.length) {
                // A full fragment is exactly real_mtu bytes, 3 header bytes plus mtu - 3 payload
                // bytes; the last one is trimmed to what is left plus 3.
                int packetLen = (sendBtData.length - tot >= MeshCommon.getInstance().real_mtu - 3) ? MeshCommon.getInstance().real_mtu : (sendBtData.length - tot + 3);
                byte[] packet = new byte[packetLen];
                packet[0] = 0x01;
                packet[1] = 0x21;
                packet[2] = (byte) (ctrl | (sn++ & 0x0F));
                System.arraycopy(sendBtData, tot, packet, 3, packetLen - 3);
                tot += packetLen - 3;
                if (deviceType == DEVICE_TYPE_NORMAL) {
                    PlBleService.getInstance().sendPacket(packet, 0, true, Util.UUID_SERVICE, Util.UUID_WRITE);
                } else {
                    PlBleService.getInstance().sendPacket(packet, 0, true, Util.UUID_SERVICE_LP, Util.UUID_WRITE_LP);
                }

                // Each fragment write is followed by a 15 ms sleep on the calling thread, so a
                // long message blocks its caller for a while.
                Util.sleep(15);
            }
        }
    }

    /**
     * Writes raw bytes with no encryption or fragmentation; callers must keep packets within the
     * MTU, and the data is silently dropped before init.
     */
    public void sendPacket(byte[] sendBtData) {
        if (mPlBleService != null) {
            if (deviceType == DEVICE_TYPE_NORMAL) {
                PlBleService.getInstance().sendPacket(sendBtData, 0, true, Util.UUID_SERVICE, Util.UUID_WRITE);
            } else {
                PlBleService.getInstance().sendPacket(sendBtData, 0, true, Util.UUID_SERVICE_LP, Util.UUID_WRITE_LP);
            }
        }
    }

    @Override
    public void onCharFound(ArrayList<UUID> writeUuids, ArrayList<UUID> readUuids, ArrayList<UUID> notifyUuids) {
        Log.w(TAG, "onCharFound write:" + writeUuids.toString() + ", read:" + readUuids.toString() + ", notify:" + notifyUuids.toString());
        if (writeUuids.contains(Util.UUID_WRITE)) {
            deviceType = DEVICE_TYPE_NORMAL;
        } else if (writeUuids.contains(Util.UUID_WRITE_LP)) {
            deviceType = DEVICE_TYPE_LP;
        } else {
            PlLog.e(TAG, "char err");
            deviceType = DEVICE_TYPE_NORMAL;
        }
    }

    @Override
    public void onDeviceStatusChanged(String mac, int status) {
        PlLog.d(TAG, "onDeviceStatusChanged status:" + status + ", addr:" + mac);

        if (status == 2) {
            if (MeshService.g_is_add_device) {
                PlLog.d(TAG, "start add device " + MeshService.deviceAddLevel);

                // Add level 4 sends 0x01 0x03 followed by 12 bytes of no-security set data in a
                // 14-byte packet.
                if (4 == MeshService.deviceAddLevel) {
                    byte[] addDst = null;
                    byte[] sendPacketDst = new byte[14];

                    sendPacketDst[0] = 0x01;
                    sendPacketDst[1] = 0x03;
                    addDst = MeshService.getInstance().genMeshSetDataNoSecurity();
                    System.arraycopy(addDst, 0, sendPacketDst, 2, 12);
                    sendPacket(sendPacketDst);
                } else if (1 >= MeshService.deviceAddLevel) {
                    byte[] addDst = null;
                    byte[] sendPacketDst = null;

                    addDst = MeshService.getInstance().genMeshSetData();
                    if (addDst == null) {
                        MeshService.getInstance().libExitMesh();
                        return;
                    }

                    sendPacketDst = new byte[13];
                    sendPacketDst[0] = 0x01;
                    sendPacketDst[1] = 0x22;
                    System.arraycopy(addDst, 0, sendPacketDst, 2, 11);

                    PlLog.e(TAG, "add " + mac + ", addlevel:" + MeshService.deviceAddLevel + ", add_flag:" + MeshService.g_is_add_device);
                    sendPacket(sendPacketDst);
                } else {
                    // Any other level starts provisioning with the home id before sending the
                    // three-byte 0x01 0x31 0x00 request, so provisioning state exists when the
                    // reply arrives.
                    byte[] packet = {0x01, 0x31, 0x00};

                    MeshCommon.getInstance().provisionInit(MeshService.homeid, 4);
                    sendPacket(packet);
                }
            } else {
                // The link counts as connected and the central as joined before the node answers;
                // mesh status 4 reports readiness.
                MeshService.connection_st = true;
                if (deviceSecurity) {
                    sendPacket(new byte[]{0x01, 0x20});
                } else {
                    int index = 0;
                    byte[] addDst = MeshService.getInstance().genMeshSetDataNoSecurity();
                    byte[] sendPacketDst = new byte[11];

                    sendPacketDst[index++] = 0x01;
                    sendPacketDst[index++] = 0x16;
                    sendPacketDst[index++] = 0x01;
                    System.arraycopy(addDst, 0, sendPacketDst, index, 8);

                    sendPacket(sendPacketDst);
                }
                MeshService.getInstance().g_central_joined = true;

                UtilLog.writeData(UtilLog.refFormatNowDate() + "#Central READY");
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(4, connectedDevice.getAddress());
                }
            }
        } else if (status == 0) {
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onMeshStatusChanged(3, connectedDevice.getAddress());
            }
        } else if(status == 5) {
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onMeshStatusChanged(2, connectedDevice.getAddress());
            }
        } else {
            // Statuses 3, 4 and 6 first report mesh status 12; the teardown below runs for every
            // status other than 0, 2 and 5.
            if ((status == 6)
                    || (status == 3)
                    || (status == 4)) {
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(12, connectedDevice.getAddress());
                }
            }

            MeshService.connection_st = false;
            MeshCommon.getInstance().meshExited();
            MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.LOCAL_GATT_SERVER_DISCONNECTED", "");
            PlLog.w(TAG, "Central Exited " + status);
            UtilLog.writeData(UtilLog.refFormatNowDate() + "#Central Exited");

            // MTU falls back to 20 so the next connection fragments until onMtuChanged reports a
            // new value.
            MeshCommon.getInstance().real_mtu = 20;
            // Stops group name updates and ping checks and saves fingerprint status; the device
            // list is only cleared when libClearList is set.
            GroupNameManagement.getInstance().stopGroupNameUpdate();
            StoragePingCheck.getInstance().stop();
            FingerPrint.getInstance().saveStatus();
            if (MeshService.libClearList) {
                MeshService.getInstance().API_get_list().clear();
            }

            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onMeshStatusChanged(5, "");
            }
        }
    }

    @Override
    public void onMtuChanged(int mtu) {
        // Stored for sendData, which decides on fragmenting and fragment size from this value.
        MeshCommon.getInstance().real_mtu = mtu;
    }

    @Override
    public void onDataSent() {

    }

    @Override
    public void onDataReceived(byte[] data) {
        // Received PDUs are handed on with the current device, which connect set.
        MeshCommon.getInstance().processMeshPDU(data, connectedDevice);
    }

    @Override
    public void onCharRead() {

    }

    /**
     * Reads manufacturer data (AD type 0xFF) of at least 9 bytes that matches the first four
     * header bytes; a format byte of 1 or 2 at offset 4 yields the int at offset 5 as a decimal
     * string.
     */
    private String get_mesh_homeid(byte[] scanRecord) {
        byte[] mfg = Util.tlvGetData(scanRecord, (byte) 0xFF);
        if ((mfg != null) && (mfg.length >= 9)) {
            if (Util.byte_equal(mfg, headerPrefixA, 0, 4)) {
                int i = 4;
                if (mfg[i] == 0x01 || mfg[i] == 0x02) {
                    return String.valueOf(Util.byte2int(mfg, i + 1));
                }
            }
        }
        return null;
    }

    /**
     * Compares all five header bytes, so only format-2 adverts match, and returns the reversed hex
     * of bytes from offset 9 up to 15.
     */
    private String getMeshCentralAddr(byte[] scanRecord) {
        byte[] mfg = Util.tlvGetData(scanRecord, (byte) 0xFF);
        if ((mfg != null) && (mfg.length >= 15)) {
            if (Util.byte_equal(mfg, headerPrefixA, 0, 5)) {
                return Util.byte2HexStrInv(mfg, 9, 15);
            }
        }
        return null;
    }

    /**
     * Builds "homeid,address,type,data": format 1 uses the device's own address without colons and
     * type 1, with data from offset 9 or "null" when the record is 9 or 10 bytes.
     */
    private static String parseMeshDeviceInfo(byte[] scanRecord, BluetoothDevice device) {
        byte[] mfg = Util.tlvGetData(scanRecord, (byte) 0xFF);
        if ((mfg != null) && (mfg.length >= 5)) {
            if (Util.byte_equal(mfg, headerPrefixA, 0, 4)) {
                int i = 4;
                if (0x01 == mfg[i]) {
                    i = 5;
                    if (mfg.length > 10) {
                        return Util.byte2int(mfg, i) + "," + device.getAddress().replace(":", "").toUpperCase() + ",1,"
                                + Util.byte2HexStr(mfg, 9, mfg.length);
                    } else if (mfg.length >= 9) {
                        return Util.byte2int(mfg, i) + "," + device.getAddress().replace(":", "").toUpperCase() + ",1,"
                                + "null";
                    }
                } else if ((0x02 == mfg[i]) && (mfg.length >= 17)) {
                    i = 5;
                    return Util.byte2int(mfg, i) + "," + Util.byte2HexStrInv(mfg, 9, 15).toUpperCase() + ","
                            + Util.byte2short(mfg, 15) + "," + ((mfg.length == 17) ? "null" :
                            Util.byte2HexStr(mfg, 17, mfg.length));
                }
            }
        }
        return null;
    }

    // headers of the manufacturer specific advertising data
    private static byte[] headerPrefixA = {-1, -1, -64, -1, 0x02};
    /**
     * Used only by getSyncTime, which compares all five of these bytes.
     */
    private static byte[] headerPrefixB = {-71, 0x05, -64, -1, 0x26};

    /**
     * Needs 15 bytes, a full headerPrefixB match and this mesh's homeid at offset 5; it returns
     * the int at offset 9, or 0 when nothing matches, so an advertised time of 0 cannot be told
     * apart from no match.
     */
    private long getSyncTime(byte[] scanRecord) {
        byte[] mfg = Util.tlvGetData(scanRecord, (byte) 0xFF);
        if ((mfg != null) && (mfg.length >= 15)) {
            if (Util.byte_equal(mfg, headerPrefixB, 0, 5)
                    && Util.byte_equal(MeshService.homeid, mfg, 5, 4)) {
                return Util.byte2int(mfg, 9);
            }
        }
        return 0;
    }

}
