/*
 * Builds storage write and read requests for mesh nodes and decodes the entries cached by
 * StorageManager. Entries are keyed by a sector id (sid) and a value id (vid). Sectors 0 and 1
 * hold per-device data looked up by Bluetooth MAC; sectors 2 to 6 hold data shared by the whole
 * mesh. Writes take the next version and a CRC from StorageManager and send them through
 * MeshService.storageSet; mesh-wide setters then call storeMeshAfter to ask a storage-capable node
 * for that sector's version. Getters read only the local cache, where each entry's data is a hex
 * string that is decoded before use.
 */
package com.ralrirex.connectedmesh.lib.storage;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

public class Storage {
    private static final String TAG = "Storage";
    /**
     * Result codes for onMeshStorageSetResult; storeMeshAfter reports StorageSetFail with -1, -1
     * when it finds no node to query.
     */
    public static final int StorageSetOK = 0;
    public static final int StorageSetFail = 1;
    public static final int StorageUpdate = 2;

    public static final int StorageUpdateStatusStart = 0;
    public static final int StorageUpdateStatusFinish = 1;
    public static final int StorageUpdateStatusFail = 2;

    /**
     * One named slot returned by the list getters; id is the caller-facing index, which is not
     * always the raw vid (DALI ids are vid minus 19).
     */
    public static class Name {
            public int id;
            public String name;
    }

    /**
     * Filled by getLowPowerDevices from the record layout that setLowpowerDevice builds.
     */
    public static class LowPowerDevice {
        public String mac;
        public int appId = 0;

        public int versionMajor;
        public int versionMinor;
        public int cid;
        public int pid;
        public int group;

        public String name;
    }

    /**
     * Value ids inside DEVICE_INFO_SID: unit names use 1..16, the switch group 17, the scene
     * version 18, and DALI names 19..82.
     */
    public static final byte DEVICE_NAME_VID = 0; //设备名称
    public static final byte DEVICE_UNIT_NAME_VID_START = 1; //[1 ... 16]设备每一路的名称
    public static final byte DEVICE_SWITCH_GROUP_VID = 17;//按键功能配置
    public static final byte DEVICE_SCENE_VERSION_VID = 18;//场景配置信息

    /**
     * The set types all have bit 7 set: Add is 0x80, Del 0x81 and DelAll 0x82, each stored as a
     * byte. The type is passed both to the CRC calculation and to storageSet.
     */
    public static final int STORAGE_SET_CHECK_CRC_BIT              = 7;
    public static final byte StorageSetTypeAdd                     = (byte) (1 << STORAGE_SET_CHECK_CRC_BIT);
    public static final byte StorageSetTypeDel                     = (byte) ((1 << STORAGE_SET_CHECK_CRC_BIT) + 1);
    public static final byte StorageSetTypeDelAll                  = (byte) ((1 << STORAGE_SET_CHECK_CRC_BIT) + 2);

    public static final byte DEVICE_DALI_NAME_VID_START = 19; //[19 ... 82]dali名称
    public static final byte DEVICE_INFO_SID = 0;
    public static final byte DEVICE_INFO_DETAIL_SID = 1;//开关按键配置
    public static final byte DEVICE_DETAIL_SWITCH_BTN_NAME_VID_START = 0; //[32]开关按键名称

    /**
     * Group and scene names are split between two sectors by vid: vid below 0x80 goes to the _1
     * sector and the rest to _2. The full vid byte is still sent, so vid 0x85 is stored as sid 3,
     * vid 0x85.
     */
    public static final byte GROUP_NAME_1_SID = 2;//组名称[0 ... 127]
    public static final byte GROUP_NAME_2_SID = 3;//组名称[128 ... 255]
    public static final byte SCENE_NAME_1_SID = 4;//情景名称[0 ... 127]
    public static final byte SCENE_NAME_2_SID = 5;//情景名称[128 ... 255]
    public static final byte LOWPOWER_DEVICES_THEME_SID = 6;//配置信息 [0 ... 199]低功耗设备列表, [200]主题, [240 ... 255]版本号高16位

    /**
     * Slot 200 of sector 6 holds the 3-byte theme record written by setTheme.
     */
    public static final byte THEME_VID = (byte) 200; // 主题

    public static final byte OUTPUT_TYPE_DATA = 0;
    public static final byte OUTPUT_TYPE_VER = 1;

    /**
     * Created eagerly, so every caller shares one instance and its enable flag.
     */
    private static Storage instance = new Storage();
    public static Storage getInstance() {return instance;}

    private boolean enable = false;
    /**
     * StorageManager is initialised only when storage is enabled, with user passed before dir;
     * turning storage off only clears the flag.
     */
    public void setEnable(boolean enable, String dir, String user) {
        this.enable = enable;

        if (enable) {
            StorageManager.getInstance().init(user, dir);
        }
    }
    public boolean getEnable() {return enable;}

    public void clearDevice(String mac) {
        StorageManager.getInstance().clear(mac);
    }

    public void clearAll() {
        StorageManager.getInstance().clear();
    }

    public void save() {
        StorageManager.getInstance().storageSave();
    }

    /**
     * Each of the named device writers targets sector 0 with type Add and save set to true, so
     * each write is also queued for resending.
     */
    public void storeDeviceName(byte[] vAddr, String btMac, byte[] name) {
        storeDevice(vAddr, btMac, DEVICE_INFO_SID, DEVICE_NAME_VID, StorageSetTypeAdd, name, true);
    }

    public void storeUnitName(byte[] vAddr, String btMac, byte unitId, byte[] name) {
        // The unit index is offset from vid 1, so unit 0 is stored at vid 1 and unit 15 at vid 16,
        // the range getUnitName reads back.
        storeDevice(vAddr, btMac, DEVICE_INFO_SID, DEVICE_UNIT_NAME_VID_START + unitId, StorageSetTypeAdd, name, true);
    }

    public void storeSwitchGroup(byte[] vAddr, String btMac, byte[] groups) {
        storeDevice(vAddr, btMac, DEVICE_INFO_SID, DEVICE_SWITCH_GROUP_VID, StorageSetTypeAdd, groups, true);
    }

    public void storeSceneVersion(byte[] vAddr, String btMac, byte[] data) {
        storeDevice(vAddr, btMac, DEVICE_INFO_SID, DEVICE_SCENE_VERSION_VID, StorageSetTypeAdd, data, true);
    }

    public void storeDaliName(byte[] vAddr, String btMac, byte id, byte[] name) {
        storeDevice(vAddr, btMac, DEVICE_INFO_SID, DEVICE_DALI_NAME_VID_START + id, StorageSetTypeAdd, name, true);
    }

    /**
     * Button names go to sector 1 with vid equal to id, because the start constant is 0.
     */
    public void storeSwitchBtnName(byte[] vAddr, String btMac, int id, byte[] name) {
        storeDevice(vAddr, btMac, DEVICE_INFO_DETAIL_SID, id, StorageSetTypeAdd, name, true);
    }

    /**
     * Takes the version and CRC before sending. The CRC uses vid masked to 0..255, and the version
     * is cut to a short for storageSet. With save set, a DeviceCommand with resendCount 0 is
     * registered through StorageResend, holding the address and data as hex strings. The final
     * argument to storageSet is 2 here, where storeMesh passes its output_type.
     */
    public void storeDevice(byte[] vAddr, String mac, int sid, int vid, byte type, byte[] data, boolean save) {
        int ver = StorageManager.getInstance().getDeviceNextVer(mac, sid);
        int crc = StorageManager.getInstance().getDeviceCrc(mac, sid, type, 0xff & vid, data);

        if (save) {
            StorageResend.DeviceCommand cmd = new StorageResend.DeviceCommand();
            cmd.mac = mac;
            cmd.sectorId = sid;
            cmd.vaddrHex = Util.byte2HexStr(vAddr);
            cmd.index = 0xff & vid;
            cmd.resendCount = 0;
            cmd.flags = type;
            cmd.data = Util.byte2HexStr(data);
            StorageResend.getInstance().updateDevCmd(true, cmd);
        }
        MeshService.getInstance().storageSet(vAddr, (byte) sid, (byte) vid, type, (short) ver, crc, data, (byte) 2);
    }

    /**
     * Sends to the broadcast address, then asks a storage node for the sector version.
     */
    public void setGroupName(byte type, byte vid, byte[] data) {
        int sid = ((0xff & vid) < 0x80) ? GROUP_NAME_1_SID : GROUP_NAME_2_SID;

        storeMesh(MeshService.broadcast_addr, sid, vid, type, data, Storage.OUTPUT_TYPE_DATA);
        storeMeshAfter(sid);
    }

    public void setSceneName(byte type, byte vid, byte[] data) {
        int sid = ((0xff & vid) < 0x80) ? SCENE_NAME_1_SID : SCENE_NAME_2_SID;

        storeMesh(MeshService.broadcast_addr, sid, vid, type, data, Storage.OUTPUT_TYPE_DATA);
        storeMeshAfter(sid);
    }

    /**
     * The record is built as MAC bytes 0-5, appGroup 6-7, main version 8, minor version 9, cid
     * 10-11, pid 12-13, sGroup 14 and the name from 15 on. A 4-byte name gives 19 bytes. A null or
     * empty name logs an error and sends nothing, although the next vid has already been fetched.
     */
    public void setLowpowerDevice(byte type, String mac, short appGroup, byte moduleMainVer, byte moduleMinorVer,
                                          short cid, short pid, byte sGroup, byte[] name) {
        int vid = StorageManager.getInstance().getLowpowerDeviesNextVid(mac, LOWPOWER_DEVICES_THEME_SID);
        if (name == null || 0 == name.length) {
            PlLog.e(TAG, "setLowpowerDevice name null");
            return;
        }
        byte[] data = new byte[15 + name.length];
        System.arraycopy(Util.hexStringToBytesInv(mac), 0, data, 0, 6);
        Util.short2byte(appGroup, data, 6);
        data[8] = moduleMainVer;
        data[9] = moduleMinorVer;
        Util.short2byte(cid, data, 10);
        Util.short2byte(pid, data, 12);
        data[14] = sGroup;
        System.arraycopy(name, 0, data, 15, name.length);

        storeMesh(MeshService.broadcast_addr, LOWPOWER_DEVICES_THEME_SID, vid, type, data, Storage.OUTPUT_TYPE_DATA);
        storeMeshAfter(LOWPOWER_DEVICES_THEME_SID);
    }

    /**
     * The theme record is the short theme in bytes 0-1 followed by the other byte. getTheme reads
     * bytes 0-1 and getMeshType reads byte 2.
     */
    public void setTheme(byte type, short theme, byte other) {
        byte[] b_theme = new byte[3];
        Util.short2byte(theme, b_theme, 0);
        b_theme[2] = other;

        storeMesh(MeshService.broadcast_addr, LOWPOWER_DEVICES_THEME_SID, THEME_VID, type, b_theme, Storage.OUTPUT_TYPE_DATA);
        storeMeshAfter(LOWPOWER_DEVICES_THEME_SID);
    }

    /**
     * Stored at vid 0xf0 + vid, so vid 0 maps to slot 240; the sector comment reserves 240..255,
     * which gives vid 0..15. The type is always Add.
     */
    public void setVersionHigh16(int vid, short version) {
        byte[] b_ver = new byte[2];
        PlLog.w(TAG, "setVersionHigh16 " + vid + ", " + version);
        Util.short2byte(version, b_ver, 0);

        storeMesh(MeshService.broadcast_addr, LOWPOWER_DEVICES_THEME_SID, 0xf0 + vid, StorageSetTypeAdd, b_ver, Storage.OUTPUT_TYPE_DATA);
        storeMeshAfter(LOWPOWER_DEVICES_THEME_SID);
    }

    /**
     * Prefers the parent node, whose vaddr is turned into 4 bytes for the lookup. If the parent
     * exists but has no storage support, the first listed device that supports storage is queried
     * instead. If the parent lookup itself fails, the method reports failure at once without
     * scanning the list.
     */
    public void storeMeshAfter(int sid) {
        int parentVaddr = MeshService.getInstance().getParentVaddr();
        byte[] parent = new byte[4];
        Util.int2byte(parentVaddr, parent, 0);
        DeviceBean parentDev = MeshService.getInstance().getDeviceBean(parent);
        if (null == parentDev) {
            PlLog.e(TAG, "get parent err");
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onMeshStorageSetResult(StorageSetFail, -1, -1);
            }
            return;
        }
        if (parentDev.supportStorage) {
            getVersion(parent, parentDev.btAddrStr, sid);
            return;
        } else {
            List<DeviceBean> list = MeshService.getInstance().API_get_list();
            for (int i = 0; i < list.size(); ++i) {
                if (list.get(i).supportStorage) {
                    getVersion(list.get(i).vAddr, list.get(i).btAddrStr, sid);
                    return;
                }
            }
        }
        PlLog.e(TAG, "get supportStorage err");
        if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onMeshStorageSetResult(StorageSetFail, -1, -1);
        }
    }

    /**
     * A current version of 0xffff or more cannot grow within 16 bits, so the write goes to
     * reSendMeshVersionExceed instead of being sent. Otherwise nextVer is cut to a short: 40000
     * becomes a negative short with the same 16 bits.
     */
    public void storeMesh(byte[] vaddr, int sid, int vid, byte type, byte[] data, byte output_type) {
        int currentVer = StorageManager.getInstance().getMeshCurrentVer(sid);
        if (0xffff <= currentVer) {
            PlLog.e(TAG, "ver exceed, need reset " + sid + ", " + StorageManager.getInstance().getMeshCurrentVer(sid));
            StorageResend.getInstance().reSendMeshVersionExceed(sid, vid, type, data);
            return;
        }

        int nextVer = StorageManager.getInstance().getMeshNextVer(sid);
        int crc = StorageManager.getInstance().getMeshCrc(sid, type, 0xff & vid, data);

        PlLog.d(TAG, "storeMesh " + sid + ", " + (0xff & vid) + ", " + type + ", " + nextVer);

        MeshService.getInstance().storageSet(vaddr, (byte) sid, (byte) vid, type, (short) nextVer, crc, data, output_type);
    }

    /**
     * Records the target in the shared StorageResend.meshCmd, which each call overwrites, then
     * requests the sector with a mode byte of 0. getSidData uses 1 for that byte.
     */
    public void getVersion(byte[] vAddr, String mac, int sid) {
        StorageResend.getInstance().meshCmd.mac = mac;
        StorageResend.getInstance().meshCmd.sectorId = sid;
        StorageResend.getInstance().meshCmd.vaddrHex = Util.byte2HexStr(vAddr);

        MeshService.getInstance().storageGet(vAddr, (byte) sid, (byte) 0, (byte) 10);
    }

    /**
     * Clears the cached sector before the request. Sids 0 and 1 are per-device and cleared by MAC;
     * higher sids are mesh-wide.
     */
    public void getSidData(byte[] vAddr, String mac, int sid) {
        if (DEVICE_INFO_DETAIL_SID >= sid) {
            StorageManager.getInstance().clearDevice(mac, sid);
        } else {
            StorageManager.getInstance().clearMesh(sid);
        }

        MeshService.getInstance().storageGet(vAddr, (byte) sid, (byte) 1, (byte) 10);
    }

    /**
     * A missing entry returns an empty string, not null.
     */
    public String getDeviceName(String mac) {
        return storageData2Utf8(StorageManager.getInstance().getDeviceStorageData(mac, DEVICE_INFO_SID, DEVICE_NAME_VID));
    }

    /**
     * Scans vids 1..16 and reports ids 0..15, matching the unitId given to storeUnitName.
     */
    public List<Name> getUnitName(String mac) {
        List<Name> ret = new ArrayList<Name>();

        for (int i = 0; i < 16; ++i) {
            StorageManager.StorageData sData = StorageManager.getInstance().getDeviceStorageData(mac, DEVICE_INFO_SID, DEVICE_UNIT_NAME_VID_START + i);
            if (null == sData) {
                continue;
            }
            Name item = new Name();
            item.id = i;
            item.name = Util.FromUtf8(Util.hexStringToBytes(sData.data));
            ret.add(item);
        }

        return ret;
    }

    /**
     * Returns null when no switch group is stored.
     */
    public byte[] getSwGroups(String mac) {
        StorageManager.StorageData data = StorageManager.getInstance().getDeviceStorageData(mac, DEVICE_INFO_SID, DEVICE_SWITCH_GROUP_VID);
        if (null == data) {
            return null;
        }

        return Util.hexStringToBytes(data.data);
    }

    public byte[] getSceneVersion(String mac) {
        StorageManager.StorageData sData = StorageManager.getInstance().getDeviceStorageData(mac, DEVICE_INFO_SID, DEVICE_SCENE_VERSION_VID);
        if (null == sData) {
            return null;
        }

        return Util.hexStringToBytes(sData.data);
    }

    /**
     * Scans 32 vids in sector 1; each id equals its vid.
     */
    public List<Name> getSwBtnName(String mac) {
        List<Name> ret = new ArrayList<Name>();

        for (int i = DEVICE_DETAIL_SWITCH_BTN_NAME_VID_START; i < DEVICE_DETAIL_SWITCH_BTN_NAME_VID_START + 32; ++i) {
            StorageManager.StorageData sData = StorageManager.getInstance().getDeviceStorageData(mac, DEVICE_INFO_DETAIL_SID, i);
            if (null == sData) {
                continue;
            }

            Name item = new Name();
            item.id = i;
            item.name = Util.FromUtf8(Util.hexStringToBytes(sData.data));
            ret.add(item);
        }

        return ret;
    }

    /**
     * Scans vids 19..82 and reports ids 0..63.
     */
    public List<Name> getDaliName(String mac) {
        List<Name> list = new ArrayList<Name>();

        for (int i = DEVICE_DALI_NAME_VID_START; i < DEVICE_DALI_NAME_VID_START + 64; ++i) {
            StorageManager.StorageData sData = StorageManager.getInstance().getDeviceStorageData(mac, DEVICE_INFO_SID, i);
            if (null == sData) {
                continue;
            }
            Name item = new Name();
            item.id = i - DEVICE_DALI_NAME_VID_START;
            item.name = Util.FromUtf8(Util.hexStringToBytes(sData.data));
            list.add(item);
        }

        return list;
    }

    /**
     * Picks the sector with the same 0x80 split as setGroupName, so ids 0..255 map one-to-one onto
     * stored slots.
     */
    public List<Name> getGroupNames() {
        List<Name> list = new ArrayList<Name>();

        for (int i = 0; i < 256; ++i) {
            int sid = (i >= 0x80) ? GROUP_NAME_2_SID : GROUP_NAME_1_SID;
            StorageManager.StorageData sData = StorageManager.getInstance().getMeshStorageData(sid, i);
            if (null == sData) {
                continue;
            }
            Name item = new Name();
            item.id = i;
            item.name = Util.FromUtf8(Util.hexStringToBytes(sData.data));
            list.add(item);
        }

        return list;
    }

    public List<Name> getSceneNames() {
        List<Name> list = new ArrayList<Name>();

        for (int i = 0; i < 256; ++i) {
            int sid = (i >= 0x80) ? SCENE_NAME_2_SID : SCENE_NAME_1_SID;

            StorageManager.StorageData sData = StorageManager.getInstance().getMeshStorageData(sid, i);
            if (null == sData) {
                continue;
            }
            Name item = new Name();
            item.id = i;
            item.name = Util.FromUtf8(Util.hexStringToBytes(sData.data));
            list.add(item);
        }

        return list;
    }

    /**
     * Scans vids 0..199. A decoded entry shorter than 16 bytes (the 15-byte header and at least
     * one name byte) ends the whole scan with break, rather than skipping that slot. appId, cid
     * and pid are masked to 0..65535. The versions and group are widened as signed bytes, so 0xFF
     * reads as -1.
     */
    public List<LowPowerDevice> getLowPowerDevices() {
        List<LowPowerDevice> list = new ArrayList<LowPowerDevice>();

        for (int i = 0; i < 200; ++i) {
            StorageManager.StorageData stData = StorageManager.getInstance().getMeshStorageData(LOWPOWER_DEVICES_THEME_SID, i);
            if (null == stData) {
                continue;
            }

            LowPowerDevice item = new LowPowerDevice();
            byte[] data = Util.hexStringToBytes(stData.data);
            if (16 > data.length) {
                break;
            }
            item.mac = Util.byte2BtAddr(data, 0, 6);
            item.appId = 0xffff & Util.byte2short(data, 6);
            item.versionMajor = data[8];
            item.versionMinor = data[9];
            item.cid = 0xffff & Util.byte2short(data, 10);
            item.pid = 0xffff & Util.byte2short(data, 12);
            item.group = data[14];
            item.name = Util.FromUtf8(data, 15, data.length);

            list.add(item);
        }

        return list;
    }

    /**
     * The length check counts hex characters, so 4 means 2 bytes. A missing or shorter record
     * returns -1, and a stored short with its top bit set also comes back negative.
     */
    public int getTheme() {
        StorageManager.StorageData stData = StorageManager.getInstance().getMeshStorageData(LOWPOWER_DEVICES_THEME_SID, THEME_VID);
        if (null == stData || 4 > stData.data.length()) {
            PlLog.e(TAG, ((null == stData) ? "null": stData.data.length()) + "");
            return -1;
        }
        byte[] data = Util.hexStringToBytes(stData.data);
        return Util.byte2short(data, 0);
    }

    /**
     * Returns 0 when the slot is missing or holds fewer than 2 bytes.
     */
    public short getVersionH16(int vid) {
        StorageManager.StorageData stData = StorageManager.getInstance().getMeshStorageData(LOWPOWER_DEVICES_THEME_SID, 0xf0 + vid);
        if (null == stData || 4 > stData.data.length()) {
            return 0;
        }
        byte[] data = Util.hexStringToBytes(stData.data);
        return Util.byte2short(data, 0);
    }

    /**
     * Needs 6 hex characters (3 bytes) and returns byte 2 as a signed value, or -1 when the record
     * is missing or too short.
     */
    public int getMeshType() {
        StorageManager.StorageData stData = StorageManager.getInstance().getMeshStorageData(LOWPOWER_DEVICES_THEME_SID, THEME_VID);
        if (null == stData || 6 > stData.data.length()) {
            PlLog.e(TAG, ((null == stData) ? "null": stData.data.length()) + "");
            return -1;
        }
        byte[] data = Util.hexStringToBytes(stData.data);
        return data[2];
    }

    /**
     * Turns a missing entry into an empty string; otherwise decodes the hex data as UTF-8.
     */
    private String storageData2Utf8(StorageManager.StorageData data) {
        if (null == data) {
            return "";
        }
        return Util.FromUtf8(Util.hexStringToBytes(data.data));
    }
}
