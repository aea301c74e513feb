/*
 * Decodes storage frames received from mesh devices and from the phone, and routes their contents
 * to Storage, StoragePingCheck, StorageResend, StorageManager and the MeshService callback. Every
 * handler is static and returns at once while Storage.getInstance().getEnable() is false. The
 * device handlers identify the sender by a DeviceBean, or, when that is absent, by a non-empty
 * Bluetooth address string whose bytes from hexStringToBytesInv serve as its virtual address. In
 * the device handlers, sector ids 0 and 1 are per-device data and 2 through 6 are mesh data; other
 * ids are dropped or only logged.
 */
package com.ralrirex.connectedmesh.lib.storage;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

public final class StorageReceiver {

    private static final String TAG = "StorageRx";

    /**
     * Created eagerly when the class loads; the handlers are static and read no instance state.
     */
    private static StorageReceiver sInstance = new StorageReceiver();

    public static StorageReceiver getInstance() {
        return sInstance;
    }


    /**
     * Splits a ping-check report into 3-byte records, each a sector id byte followed by a 2-byte
     * version read by Util.byte2short. Device sectors go to devCheck and mesh sectors to
     * meshCheck. A null payload, or one with no sector 0 or 1 record, clears the sender's stored
     * device data; in the second case the checks still run with an empty device list. btAddr must
     * be non-null because its length is read unconditionally.
     */
    public static void handlePingCheck(DeviceBean deviceBean, byte[] payload, String btAddr) {
        List<StoragePingCheck.SectorInfo> device = new ArrayList<>();
        List<StoragePingCheck.SectorInfo> mesh = new ArrayList<>();

        if (!Storage.getInstance().getEnable()) {
            return;
        }

        // An empty btAddr leaves the DeviceBean as the only identity, so the DeviceBean must be
        // present.
        if (btAddr.length() == 0) {
            if (deviceBean == null) {
                PlLog.w(TAG, "null dev");
                return;
            }
        }


        if (payload == null) {
            PlLog.w(TAG, "ping clear device dev " + (btAddr.length() != 0 ? btAddr : deviceBean.btAddrStr));
            Storage.getInstance().clearDevice(btAddr.length() != 0 ? btAddr : deviceBean.btAddrStr);
            return;
        }

        // A trailing partial record rejects the whole report; for example, 7 bytes fails, while 6
        // bytes holds two records.
        if (payload.length % 3 != 0) {
            PlLog.w(TAG, "length err " + payload.length);
            return;
        }

        for (int i = 0; i < payload.length; i += 3) {
            StoragePingCheck.SectorInfo sector = new StoragePingCheck.SectorInfo();

            sector.sectorId = payload[i] & 255;
            sector.version = Util.byte2short(payload, i + 1);

            // Routing uses the signed byte, so ids 128 and up become negative and match neither
            // branch; for example, records starting 0x01 and 0x03 put sector 1 in device and
            // sector 3 in mesh.
            int type = payload[i];

            if (type == 0 || 1 == type) {
                device.add(sector);
            } else if (2 <= type && 6 >= type) {
                mesh.add(sector);
            }
        }
        if (device.size() == 0) {
            PlLog.w(TAG, "ping clear device dev " + (btAddr.length() != 0 ? btAddr : deviceBean.btAddrStr));
            Storage.getInstance().clearDevice(btAddr.length() != 0 ? btAddr : deviceBean.btAddrStr);
        }

        // With an address string, the virtual address passed on is that string run through
        // hexStringToBytesInv; remote and mesh checks run only for DeviceBean senders.
        if (btAddr.length() != 0) {
            StoragePingCheck.getInstance().devCheck(btAddr, Util.byte2HexStr(Util.hexStringToBytesInv(btAddr)), device);
        } else {
            StoragePingCheck.getInstance().devCheck(deviceBean.btAddrStr, Util.byte2HexStr(deviceBean.vAddr), device);
            // remoteCheck runs only when the reporting node's virtual address equals MeshService's
            // parent virtual address, and it runs before meshCheck.
            if (Util.byte2int(deviceBean.vAddr) == MeshService.getInstance().getParentVaddr()) {
                StoragePingCheck.getInstance().remoteCheck(mesh);
            }
            StoragePingCheck.getInstance().meshCheck(deviceBean.btAddrStr, Util.byte2HexStr(deviceBean.vAddr), mesh);
        }
    }


    /**
     * Handles the reply to a store request: payload[0] is the outcome (0 means success),
     * payload[1] is the id that is compared against 1 and used to look up the pending
     * StorageResend command, and payload[2] is the sector id reported back in callbacks. Payloads
     * shorter than 15 bytes are ignored. The callback code is 0 when a pending command was
     * confirmed, 2 when data arrived without one, and 1 when a retried command failed again.
     */
    public static void handleStoreResult(DeviceBean deviceBean, byte[] payload, String addr) {
        int status = 0;
        int sectorId = 0;
        int dataType = 0;
        String key = "";
        byte[] vAddr = null;
        StorageResend.DeviceCommand cmd = null;

        if (payload == null || 15 > payload.length || (deviceBean == null && addr.length() == 0)) {
            return;
        }

        if (!Storage.getInstance().getEnable()) {
            return;
        }

        if (deviceBean != null) {
            key = deviceBean.btAddrStr;
            vAddr = new byte[4];
            // Copies only the first 4 bytes; vAddr is read only when a failed store triggers
            // getSidData.
            System.arraycopy(deviceBean.vAddr, 0, vAddr, 0, 4);
        } else {
            key = addr;
            vAddr = Util.hexStringToBytesInv(key);
        }


        status = payload[1] & 255;
        sectorId = payload[2] & 255;
        if (1 >= status) {

            cmd = StorageResend.getInstance().getDeviceCmd(key, status);

            if (payload[0] == 0) {
                PlLog.w(TAG, "store device ok:" + key + ", sid:" + status + ", resend " + (cmd == null ? "" : "dev"));

                // A success matching a pending command closes it through updateDevCmd(false) and
                // persists storage before notifying.
                if (cmd != null) {
                    StorageResend.getInstance().updateDevCmd(false, cmd);
                    StorageManager.getInstance().storageSave();

                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onDeviceStorageSetResult(0, key, status, sectorId);
                    }
                } else {
                    // Without a pending command, the reply itself carries the stored content: an
                    // unsigned 16-bit type at offset 4, a 4-byte version at offset 6, and data
                    // from offset 14 to the end.
                    String data = Util.byte2HexStr(payload, 14, payload.length);
                    dataType = Util.byte2short(payload, 4) & 0x0000FFFF;
                    int version = Util.byte2int(payload, 6);

                    StorageManager.getInstance().deviceDataGot(key, status, sectorId, data);
                    StorageManager.getInstance().deviceVerGot(key, status, dataType, version);
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onDeviceStorageSetResult(2, key, status, sectorId);
                    }
                }
            } else if (cmd != null) {
                // The first failure bumps resendCount and reads the sector back with getSidData; a
                // later failure drops the command and reports code 1. A failure with no pending
                // command is ignored.
                if (cmd.resendCount == 0) {
                    PlLog.w(TAG, "store device fail, try get:" + key + ", data:" + status);
                    cmd.resendCount++;

                    Storage.getInstance().getSidData(vAddr, key, status);
                } else {

                    StorageResend.getInstance().updateDevCmd(false, cmd);
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onDeviceStorageSetResult(1, key, status, sectorId);
                    }
                }
            }
        }
    }

    /**
     * Parses a data report whose payload[0] selects the form: 0 carries a list of typed data
     * entries for the sector in payload[1], and 1 carries that sector's type and version. Entries
     * for sectors 0 and 1 go to the device store and entries for sectors 2 to 6 to the mesh store;
     * any other sector is only logged. Payloads under 2 bytes are ignored.
     */
    public static void handleDataReport(DeviceBean deviceBean, byte[] payload, String btAddr) {
        int sectorId = 0;
        int dataLen = 0;
        int dataType = 0;
        int offset = 0;
        String addr = "";
        byte[] vAddr = null;

        if (!Storage.getInstance().getEnable()) {
            return;
        }

        if (deviceBean == null && btAddr.length() == 0) {
            return;
        }

        if (payload == null || 2 > payload.length) {
            return;
        }

        if (deviceBean != null) {
            addr = deviceBean.btAddrStr;
            vAddr = new byte[4];
            System.arraycopy(deviceBean.vAddr, 0, vAddr, 0, 4);
        } else {
            addr = btAddr;
            vAddr = Util.hexStringToBytesInv(addr);
        }

        sectorId = payload[1] & 255;

        PlLog.w(TAG, "dataHandler addr:" + addr + ", data:" + Util.byte2HexStr(payload));

        if (payload[0] == 0) {
            // Notifies StoragePingCheck.handler for this address and sector before any entry is
            // parsed, even if parsing later stops early.
            StoragePingCheck.getInstance().handler(addr, sectorId, false);

            // Each entry: length byte, type byte, then (length - 1) data bytes
            offset = 2;
            // For example, {0,1,4,5,'a','b','c'} reads length 4 and type 5 at offsets 2 and 3,
            // takes the 3 bytes at offsets 4 to 6, moves offset to 7, and stops because fewer than
            // 3 bytes remain.
            while (payload.length - offset >= 3) {
                dataLen = payload[offset] & 255;
                offset++;

                dataType = payload[offset] & 255;
                offset++;

                // A length under 2, which leaves no data bytes, or an entry running past the end,
                // abandons the rest of the report while keeping the entries already stored.
                if (2 > dataLen) {
                    return;
                }

                if (offset + dataLen - 1 > payload.length) {
                    PlLog.w(TAG, "length err " + dataLen);
                    return;
                }

                // Type 17 in sector 0 is logged as hex and other entries are decoded as UTF-8, for
                // the log only; the stored values are always hex.
                if (17 == dataType && sectorId == 0) {
                    PlLog.w(TAG, "[" + sectorId + "] [" + dataType + "] " + Util.byte2HexStr(payload, offset, offset + dataLen - 1));
                } else {
                    PlLog.w(TAG, "[" + sectorId + "] [" + dataType + "] " + Util.FromUtf8(payload, offset, offset + dataLen - 1));
                }

                if (1 >= sectorId) {
                    StorageManager.getInstance().deviceDataGot(addr, sectorId, dataType, Util.byte2HexStr(payload, offset, offset + dataLen - 1));
                } else {
                    if (6 >= sectorId) {
                        StorageManager.getInstance().meshDataGot(addr, Storage.StorageSetTypeAdd, sectorId, dataType, Util.byte2HexStr(payload, offset, offset + dataLen - 1));
                    }
                }

                offset += dataLen - 1;
            }
        } else {
            if (payload[0] == 1) {

                // The version form needs at least 12 bytes; it reads the unsigned 16-bit value at
                // offset 2 and the 4-byte value at offset 4.
                if (12 <= payload.length) {
                    if (1 >= sectorId) {
                        StorageManager.getInstance().deviceVerGot(addr, sectorId, 65535 & Util.byte2short(payload, 2), Util.byte2int(payload, 4));
                    } else if (6 >= sectorId) {
                        // For mesh sectors, the 16-bit value fills the slot that
                        // handleMeshPhoneData uses for its checksum, the data type slot gets -1,
                        // and the final flag is always true.
                        StorageManager.getInstance().meshVerGot(addr, vAddr, sectorId, -1, Util.byte2short(payload, 2) & 0x0000FFFF, Util.byte2int(payload, 4), true);
                    }

                }
            }
        }
    }


    /**
     * Stores a mesh sector pushed from the phone under the key "phone" with no virtual address.
     * The header holds the sector id, data type, attribute byte, a 2-byte checksum at offset 3 and
     * a 4-byte version at offset 5. The data is hex-encoded from offset 13, so a 13-byte payload
     * carries empty data.
     */
    public static void handleMeshPhoneData(byte[] payload) {

        if (!Storage.getInstance().getEnable()) {
            return;
        }

        if (payload == null || 13 > payload.length) {
            return;
        }

        int sectorId = payload[0] & 255;
        int dataType = payload[1] & 255;
        byte attr = payload[2];
        int checksum = Util.byte2short2int(payload, 3);
        int version = Util.byte2int(payload, 5);


        // The data call always gets the attribute with the CRC-check bit set, while the version
        // call gets whether the phone had set that bit itself.
        StorageManager.getInstance().meshDataGot("phone", (byte) Util.setBit(attr, Storage.STORAGE_SET_CHECK_CRC_BIT), sectorId, dataType,
                Util.byte2HexStr(payload, 13, payload.length));
        StorageManager.getInstance().meshVerGot("phone", null, sectorId, dataType, checksum,
                version, Util.isBitSet(attr, Storage.STORAGE_SET_CHECK_CRC_BIT));
    }

}
