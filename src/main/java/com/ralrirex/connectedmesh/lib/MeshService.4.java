package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.storage.StoragePingCheck;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeshService extends Service {
    private static final String TAG;
    /**
     * 0 selects the central role and 1 the peripheral role for sends that branch on it.
     */
    public static int join_mode;
    public static long startTime;
    public static byte[] pwd;
    public static byte[] own_vAddr;
    /**
     * Compared over its first 4 bytes, and copied into 4-byte address slots of outgoing packets.
     */
    public static final byte[] broadcast_addr;
    public static final byte[] broadcast_mac_addr;
    public static boolean libClearList;
    public static boolean syncTimeGetByAdv;
    public static String test_func;
    public static int nearbyRssiLimit;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Single add, get and clear calls are synchronized, but iterating the list needs an external
     * lock on it.
     */
    private List<DeviceBean> deviceList = Collections.synchronizedList(new ArrayList<>());

    //delete node, using virtual addr
    public boolean API_CMD_remove_device(byte[] virtual_addr) {
        if (!isConnectionReady()) {
            return false;
        }
        if (null == virtual_addr || isLengthMismatch(virtual_addr, 4))
            return false;
        // layout: type, target address, command bytes, own address, password
        byte[] p = new byte[15];
        // Offsets: 0 type, 1-4 target, 5-6 command, 7-10 own address, 11-14 password. Both
        // own_vAddr and pwd must hold at least 4 bytes or arraycopy throws.
        p[0] = (byte) 3;
        System.arraycopy(virtual_addr, 0, p, 1, virtual_addr.length);
        p[5] = (byte) 17;
        p[6] = (byte) 4;
        System.arraycopy(own_vAddr, 0, p, 7, 4);
        System.arraycopy(pwd, 0, p, 11, 4);
        sendData(p);

        return true;
    }

    public boolean apiGetOwnBtAddr() {
        if (!isConnectionReady())
            return false;
        byte data[] = new byte[2];
        data[0] = 1;
        data[1] = 6;
        // Join mode 0 sends through the central role and 1 through the peripheral role. Any other
        // value sends nothing but still returns true.
        if (join_mode == 0) {
            PlMeshCentral.getInstance().sendPacket(data);
        } else if (1 == join_mode) {
            PlMeshPeripheral.getInstance().sendBtData(data);
        }
        return true;
    }

    public boolean apiGetRemoteRssi() {
        if (!isConnectionReady())
            return false;
        byte[] buffer = new byte[2];

        buffer[0] = 1;
        buffer[1] = 81;

        // Same routing by join_mode as apiGetOwnBtAddr; an unknown mode sends nothing and still
        // reports success.
        if (join_mode == 0) {
            PlMeshCentral.getInstance().sendPacket(buffer);
        } else if (1 == join_mode) {
            PlMeshPeripheral.getInstance().sendBtData(buffer);
        }

        return true;
    }

    //ping with virtual address
    public boolean API_ping(byte[] virtual_addr) {
        if (null == virtual_addr || isLengthMismatch(virtual_addr, 4)) {
            return false;
        }

        byte[] p = new byte[10];
        p[0] = 3;
        System.arraycopy(virtual_addr, 0, p, 1, virtual_addr.length);
        // The length was checked to be 4, so this writes index 5. Own address follows at 6-9,
        // filling the 10-byte packet.
        p[virtual_addr.length + 1] = -2;
        System.arraycopy(own_vAddr, 0, p, 6, 4);
        sendData(p);
        return true;
    }

    //OTA command
    public boolean API_CMD_ota_cmd(byte[] ota_cmd) {
        if (!isConnectionReady() || (null == ota_cmd))
            return false;
        // Packet is the command plus a 6-byte header; a 20-byte command gives 26 bytes. Bytes 1-4
        // hold the broadcast address, so it must be 4 bytes or it collides with the marker at
        // index 5.
        byte[] p = new byte[ota_cmd.length + 6];

        p[0] = 3;

        System.arraycopy(broadcast_addr, 0, p, 1, broadcast_addr.length);
        p[5] = -4;

        System.arraycopy(ota_cmd, 0, p, 6, ota_cmd.length);

        sendData(p);
        return true;
    }

    //OTA data
    public boolean API_CMD_ota_data(byte[] ota_data) {
        if (!isConnectionReady() || (null == ota_data))
            return false;
        // Same 6-byte header as the OTA command, with a different marker at index 5. Data starts
        // at offset 6.
        byte[] p = new byte[ota_data.length + 6];

        p[0] = 3;

        System.arraycopy(broadcast_addr, 0, p, 1, broadcast_addr.length);

        p[5] = -3;
        System.arraycopy(ota_data, 0, p, 6, ota_data.length);

        sendData(p);
        return true;
    }

    //Send user-defined data without using virtual addr
    public boolean API_send_user_defined_data_without_vaddr(byte[] adv_addr, byte vendor_id,
                                                            byte[] user_data) {
        if ((!isConnectionReady())
                || (null == adv_addr)
                || isLengthMismatch(adv_addr, 4)
                || (null == user_data)) {
            Log.e(TAG, "API_send_user_defined_data_without_vaddr fail");
            return false;
        }
        PlLog.d(TAG, "API_send no vaddr, target addr " + Util.byte2HexStr(adv_addr) + " " + vendor_id + " " + Util.byte2HexStr(user_data));

        // Layout: type, 4-byte address, vendor id, then user data. A 3-byte payload gives 9 bytes,
        // and an empty payload gives a 6-byte packet.
        byte[] data = new byte[user_data.length + 6];
        data[0] = 3;
        System.arraycopy(adv_addr, 0, data, 1, 4);
        data[5] = vendor_id;
        System.arraycopy(user_data, 0, data, 6, user_data.length);
        sendData(data);
        return true;
    }

    //Send user-defined data using virtual addr
    public boolean API_send_user_defined_data(byte[] adv_addr, byte vendor_id, byte[] user_data) {
        if ((!isConnectionReady()) || (null == adv_addr) || isLengthMismatch(adv_addr, 4)
                || (null == user_data)) {
            PlLog.e(TAG, "API_send_user_defined_data fail");
            return false;
        }
        PlLog.d(TAG, "API_send with vaddr, target addr " + Util.byte2HexStr(adv_addr) + " " + vendor_id + " " + Util.byte2HexStr(user_data));
        sendData(MeshCommon.makeDataEventLocalCmd(adv_addr, vendor_id, user_data));
        return true;
    }

    public boolean API_is_in_discoverable(byte[] mac_addr) {
        boolean ret = false;
        // Only -1 from the lookup means not discoverable; every other result counts as
        // discoverable.
        ret = (-1 == Util.is_device_discoverable(mac_addr)) ? false : true;

        return ret;
    }

    public int API_scan_homeid(boolean start_or_end) {
        PlLog.d(TAG, "API_scan_homeid:" + start_or_end);
        PlMeshCentral.getInstance().startScan(start_or_end, 1);

        return Util.PL_OK;
    }

    public int API_scan_connectable_dev(boolean start_or_end) {
        PlLog.d(TAG, "API_scan_connectable_dev " + start_or_end);
        PlMeshCentral.getInstance().startScan(start_or_end, 2);

        return Util.PL_OK;
    }

    public int API_scan_discoverable_dev(boolean start_or_end) {
        PlLog.d(TAG, "API_scan_discoverable_dev " + start_or_end);
        PlMeshCentral.getInstance().startScan(start_or_end, 3);

        return Util.PL_OK;
    }

    public int API_scan_nearby_dev(boolean start_or_end, int rssi) {
        PlLog.d(TAG, "API_scan_nearby_dev " + start_or_end + ", " + rssi);
        // Kept in a static field, so the limit stays in effect after this call until the next call
        // replaces it.
        nearbyRssiLimit = rssi;
        PlMeshCentral.getInstance().startScan(start_or_end, 7);

        return Util.PL_OK;
    }

    public int API_scan_homeid_dev(boolean start_or_end) {
        PlLog.d(TAG, "API_scan_homeid_dev " + start_or_end);
        PlMeshCentral.getInstance().startScan(start_or_end, 4);

        return Util.PL_OK;
    }

    public int apiGetSyncTimeByAdv(boolean start_or_end) {
        // The static flag follows the start/stop argument, so stopping the scan also clears it.
        syncTimeGetByAdv = start_or_end;
        PlMeshCentral.getInstance().startScan(start_or_end, 8);

        return Util.PL_OK;
    }

    public int scanShareHomeIdResult(boolean start_or_end, boolean nwkScope) {
        PlLog.d(TAG, "scanShareHomeIdResult " + start_or_end + " " + nwkScope);
        // Set on the shared central instance before the scan starts, and it stays set after the
        // scan ends.
        PlMeshCentral.getInstance().gIsRemoteControlSend = nwkScope;
        PlMeshCentral.getInstance().startScan(start_or_end, 5);

        return Util.PL_OK;
    }

    public int scanMeshDevies(boolean start_or_end) {
        PlLog.d(TAG, " scanMeshDevies " + start_or_end);
        PlMeshCentral.getInstance().startScan(start_or_end, 6);

        return Util.PL_OK;
    }

    public int API_central_connect_dev(BluetoothDevice device) {
        // Switches to the central role before connecting, so later sends that branch on join_mode
        // go through PlMeshCentral. The device must not be null, since its address is read first.
        join_mode = 0;
        MeshCommon.MeshRemoteAddr = device.getAddress();
        PlLog.e(TAG, "API_central_connect_dev " + device.getAddress());
        PlMeshCentral.getInstance().connect(device);

        return Util.PL_OK;
    }

    public boolean API_is_mesh_supported() {
        // Only the presence of an adapter is checked, not whether it is enabled.
        if (null == bluetoothAdapter) {
            return false;
        }

        return true;
    }

    public boolean API_CMD_send_pwm(byte[] virtual_addr, byte[] command) {
        if (!isConnectionReady() || null == virtual_addr || isLengthMismatch(virtual_addr, 4) || null == command
                || isLengthMismatch(command, 4))
            return false;
        // Command must be exactly 4 bytes. The vendor id is fixed at 0xA2, which is -94 as a
        // signed byte.
        byte data[] = MeshCommon.makeDataEventLocalCmd(virtual_addr, (byte)0xA2,
                command);
        sendData(data);
        return true;
    }

    public static void set_filelog_level(int g_level) {
        Util.g_filelog_level = g_level;
    }

    // composition get
    public int composGet(byte[] address, int unit_index) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Uses genUnitMask, which yields a short, unlike onoff set calls, which use the int mask
        // from genUnitMaskSupportUnits.
        short addressSize = genUnitMask(unit_index);
        MeshFunc func = MeshFunc.getInstance();
        func.sendControl(address, addressSize, false, (byte) 0);
        return Util.PL_OK;
    }

    public int composGetGroup(byte group_addr) {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc func = MeshFunc.getInstance();
        // Group addressing passes a null address and zero mask; only the group byte selects the
        // target.
        func.sendControl(null, (short) 0, true, group_addr);
        return Util.PL_OK;
    }

    // ping
    public int ping(byte[] virtual_addr) {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        if (virtual_addr == null || virtual_addr.length != 4) {
            return Util.PL_INPUT_ERR;
        }

        // Group name updates and the storage ping check are stopped before every ping variant
        // sends.
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();
        // startTime is overwritten by every ping variant, so only the most recent send time is
        // kept.
        startTime = System.currentTimeMillis();
        MeshFunc func = MeshFunc.getInstance();
        func.sendControlWithData(virtual_addr, null, false, (byte) 0);
        return Util.PL_OK;
    }

    public int pingGroup(byte group_addr) {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();
        MeshFunc func = MeshFunc.getInstance();
        func.sendControlWithData(null, null, true, group_addr);
        return Util.PL_OK;
    }

    public int pingAll() {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        // The list is cleared only when libClearList is set; otherwise earlier results remain.
        if (libClearList) {
            deviceList.clear();
        }

        startTime = System.currentTimeMillis();
        // Reads test_func from a static field through getInstance().
        TestLog.writeData(getInstance().test_func, "#  #   pingAll ");
        MeshFunc func = MeshFunc.getInstance();
        func.sendControlWithData(broadcast_addr, null, false, (byte) 0);
        return Util.PL_OK;
    }

    public int ping(byte[] virtual_addr, byte reset) {
        byte status[] = new byte[1];
        status[0] = reset;
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        if (virtual_addr == null || virtual_addr.length != 4) {
            return Util.PL_INPUT_ERR;
        }

        // Same broadcast handling as the interval variant: reset 3 marks all devices offline,
        // otherwise the list is cleared only if libClearList is set.
        if (Util.byte_equal(virtual_addr, broadcast_addr, 0, 4)) {
            if (3 == reset) {
                setAllOffLine();
            } else if (libClearList) {
                deviceList.clear();
            }
        }
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();
        MeshFunc func = MeshFunc.getInstance();
        func.sendControlWithData(virtual_addr, status, false, (byte) 0);
        return Util.PL_OK;
    }

    public int pingGroup(byte group_addr, byte reset) {
        byte status[] = new byte[1];
        status[0] = reset;
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();
        MeshFunc func = MeshFunc.getInstance();
        func.sendControlWithData(null, status, true, group_addr);
        return Util.PL_OK;
    }

    /**
     * Status is three bytes: reset first, then the interval written by short2byte starting at
     * offset 1.
     */
    public int ping(byte[] virtual_addr, byte reset, short interval) {
        byte status[] = new byte[3];
        status[0] = reset;
        status[1] = 0;
        status[2] = 0;
        Util.short2byte(interval, status, 1);
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // A broadcast target with reset 3 marks all devices offline rather than clearing the list.
        // Any other reset clears the list only when libClearList is set.
        if (Util.byte_equal(virtual_addr, broadcast_addr, 0, 4)) {
            if (3 == reset) {
                setAllOffLine();
            } else if (libClearList) {
                deviceList.clear();
            }
        }
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();
        MeshFunc func = MeshFunc.getInstance();
        func.sendControlWithData(virtual_addr, status, false, (byte) 0);
        return Util.PL_OK;
    }

    public int pingGroup(byte group_addr, byte reset, short interval) {
        byte status[] = new byte[3];
        status[0] = reset;
        status[1] = 0;
        status[2] = 0;

        Util.short2byte(interval, status, 1);
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();
        MeshFunc func = MeshFunc.getInstance();
        func.sendControlWithData(null, status, true, group_addr);
        return Util.PL_OK;
    }

    /**
     * Marks every device in the shared list offline. The list is fetched again on each pass, so if
     * an index stops being valid between the size check and get(), the exception ends the loop.
     * Entries not yet reached keep their current online flag.
     */
    public void setAllOffLine() {
        int i = 0;
        try {
            while (i < MeshService.getInstance().API_get_list().size()) {
                MeshService.getInstance().API_get_list().get(i).online = false;
                i++;
            }
        } catch (IndexOutOfBoundsException e) {
            PlLog.d(TAG, "setAllOffLine ");
        }

    }

    //low power
    public int pingLowPowerAll() {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc func = MeshFunc.getInstance();
        func.pingLowPower(broadcast_mac_addr);
        return Util.PL_OK;
    }

    public int lowPowerGoSleep(byte[] virtual_addr, int scan_count) {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc func = MeshFunc.getInstance();
        func.lowPowerGoSleep(virtual_addr, (short) scan_count);
        return Util.PL_OK;
    }

    public int testCountClear() {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        TestLog.writeData(getInstance().test_func, "##testCountClear");
        MeshFunc func = MeshFunc.getInstance();
        func.testCounterClear(broadcast_addr, false);
        return Util.PL_OK;
    }

    /**
     * Rejects values above 200. The payload is value bytes, each equal to value, so 5 gives
     * {5,5,5,5,5} and 0 sends an empty payload.
     */
    public int testCountAdd(short value) {
        int i;
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        if (value > 200) {
            return Util.PL_INPUT_ERR;
        }
        // Array length comes straight from value, and every byte holds that same value.
        byte[] counter_data = new byte[value];
        for (i = 0; i < value; i++) {
            counter_data[i] = (byte) value;
        }
        MeshFunc func = MeshFunc.getInstance();
        func.testCounterAdd(broadcast_addr, counter_data, false);
        return Util.PL_OK;
    }

    public int testCountGet() {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        TestLog.writeData(getInstance().test_func, "##testCountGet ");
        MeshFunc func = MeshFunc.getInstance();
        func.testCounterGet(broadcast_addr, false);
        return Util.PL_OK;
    }

    //debug command for test mesh code
    public void dbgClear(byte[] debug_flag) {
        MeshFunc func = MeshFunc.getInstance();
        func.dbgClear(debug_flag);
    }

    public void dbgGet(byte[] debug_flag) {
        MeshFunc func = MeshFunc.getInstance();
        func.dbgGet(debug_flag);
    }

    /**
     * Builds the unit mask passed to sendUnitControl. If bit 31 is set, the low 16 bits are taken
     * as the mask and sign-extended: 0x80000005 gives 5, but 0x8000FFFF gives -1. Otherwise, an
     * index outside units mode becomes a single bit, so index 3 gives 1 << 3 = 8, while a value in
     * units mode passes through unchanged.
     */
    public int genUnitMaskSupportUnits(int unit_index_or_unit_id) {
        int units = 0;
        // high bit set: the low 16 bits are used as the mask
        if ((unit_index_or_unit_id & 0x80000000) != 0)
            units = (short) unit_index_or_unit_id;
        else {
            if (!isUnitsMode(unit_index_or_unit_id)) {
                units = 1 << unit_index_or_unit_id;
            } else {
                units = unit_index_or_unit_id;
            }
        }
        return units;
    }

    public int onoffSet(byte[] address, int unit_index_or_unit_id,
                        boolean onoff, int transition_time, int defer_time, byte vendor_id) {
        PlLog.d(TAG, "onoffSet " + onoff + ", unitIndex " + unit_index_or_unit_id);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        int units = genUnitMaskSupportUnits(unit_index_or_unit_id);

        MeshFunc func = MeshFunc.getInstance();
        func.sendUnitControl(address, units, (byte) (onoff ? 1 : 0), transition_time, defer_time, vendor_id,
                false, false, null, null);
        return Util.PL_OK;
    }

    public int onoffSetGroup(byte group_addr, boolean onoff, int transition_time,
                             int defer_time, byte vendor_id) {
        PlLog.d(TAG, "onoffSetGroup " + group_addr + ", " + onoff);
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        List<Integer> groupList = new ArrayList<>();
        // The byte is sign-extended when widened, so group 0xFF is stored as -1 and 0x80 as -128.
        groupList.add((int) group_addr);

        MeshFunc func = MeshFunc.getInstance();
        func.sendUnitControl(null, 0, (byte) (onoff ? 1 : 0), transition_time, defer_time, vendor_id,
                false, true, groupList, null);
        return Util.PL_OK;
    }

    public int onoffSetGroups(List<Integer> groups, boolean onoff, int transition_time,
                              int defer_time, byte vendor_id) {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc func = MeshFunc.getInstance();
        func.sendUnitControl(null, 0, (byte) (onoff ? 1 : 0), transition_time, defer_time, vendor_id,
                false, true, groups, null);
        return Util.PL_OK;
    }

    public int onoffToggle(byte[] address, int unit_index_or_unit_id, byte vendor_id) {
        PlLog.d(TAG, "onoffToggle ");
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        short addressSize = genUnitMask(unit_index_or_unit_id);
        MeshFunc func = MeshFunc.getInstance();
        func.sendModeCommand(address, addressSize, vendor_id, false, (byte) 0);

        return Util.PL_OK;
    }

    public int onoffToggleGroup(byte group_addr, byte vendor_id) {
        PlLog.d(TAG, "onoffToggleGroup " + group_addr);
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc func = MeshFunc.getInstance();
        func.sendModeCommand(null, (short) 0, vendor_id, true, group_addr);
        return Util.PL_OK;
    }

    public int onoffSetWithAuto(byte[] address, int unit_index_or_unit_id,
                                boolean onoff, int transition_time, int defer_time, byte vendor_id) {
        PlLog.d(TAG, "onoffSet with auto " + onoff + ", unitIndex " + unit_index_or_unit_id);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        int units = genUnitMaskSupportUnits(unit_index_or_unit_id);

        MeshFunc func = MeshFunc.getInstance();
        // Differs from onoffSet only in the first flag after vendor_id, which is true here.
        func.sendUnitControl(address, units, (byte) (onoff ? 1 : 0), transition_time, defer_time, vendor_id,
                true, false, null, null);
        return Util.PL_OK;
    }

    public int onoffSetWithAutoGroup(byte group_addr, boolean onoff, int transition_time,
                                     int defer_time, byte vendor_id) {
        PlLog.d(TAG, "onoffSetGroup  with auto " + group_addr + ", " + onoff);
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        List<Integer> groupList = new ArrayList<>();
        // Same sign extension of the group byte as onoffSetGroup.
        groupList.add((int) group_addr);

        MeshFunc func = MeshFunc.getInstance();
        // Differs from onoffSetGroup only in the first flag after vendor_id, which is true here.
        func.sendUnitControl(null, 0, (byte) (onoff ? 1 : 0), transition_time, defer_time, vendor_id,
                true, true, groupList, null);
        return Util.PL_OK;
    }

    // lighting server
    public int lightDefaultTransitionTimeGet(byte[] address, int unit_index_or_unit_id) {
        PlLog.d(TAG, "lightDefaultTransitionTimeGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short addressSize = genUnitMask(unit_index_or_unit_id);
        MeshFunc func = MeshFunc.getInstance();
        func.sendStatusRequest(address, addressSize, false, 0);
        return Util.PL_OK;
    }

    public int lightDefaultTransitionTimeSet(byte[] address, int unit_index_or_unit_id,
                                             int default_transition_time, byte vendor_id) {
        PlLog.d(TAG, "lightDefaultTransitionTimeSet " + default_transition_time);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short addressSize = genUnitMask(unit_index_or_unit_id);
        MeshFunc func = MeshFunc.getInstance();
        func.sendIntCommand(address, addressSize, default_transition_time, vendor_id, false, 0);
        return Util.PL_OK;
    }

    public int lightDefaultTransitionTimeSetGroup(byte destination, int default_transition_time,
                                                  byte vendor_id) {
        PlLog.d(TAG, "lightDefaultTransitionTimeSetGroup " + destination + ", " + default_transition_time);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc func = MeshFunc.getInstance();
        func.sendIntCommand(null, (short) 0, default_transition_time, vendor_id, true, destination);
        return Util.PL_OK;
    }

    public int lightLevelRangeGet(byte[] address, int unit_index_or_unit_id) {
        PlLog.d(TAG, "lightLevelRangeGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        short addressSize = genUnitMask(unit_index_or_unit_id);
        MeshFunc func = MeshFunc.getInstance();
        func.sendAckRequest(address, addressSize, false, 0);

        return Util.PL_OK;
    }

    public int lightLevelRangeSet(byte[] address, int unit_index_or_unit_id, short min_level,
                                  short max_level, byte vendor_id) {
        PlLog.d(TAG, "lightLevelRangeSet " + (min_level & 0xffff) + " " + (max_level & 0xffff));
        // Both bounds are compared as unsigned 16-bit values. For example, (short) 0x8000 counts
        // as 32768, so it cannot be a minimum below a maximum of 100. This check runs before the
        // connection check, so a bad range returns PL_INPUT_ERR even when not joined.
        if ((min_level & 0xffff) >= (max_level & 0xffff)) {
            PlLog.w(TAG, "input err, min:" + (min_level & 0xffff) + ", max:" + (max_level & 0xffff));
            return Util.PL_INPUT_ERR;
        }

        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        short addressSize = genUnitMask(unit_index_or_unit_id);
        MeshFunc func = MeshFunc.getInstance();
        func.sendShortPairCommand(address, addressSize, min_level, max_level, vendor_id, false, 0);
        return Util.PL_OK;
    }

    public int lightLevelRangeSetGroup(byte destination, short min_level, short max_level,
                                       byte vendor_id) {
        PlLog.d(TAG, "lightLevelRangeSetGroup " + destination + ", " + (min_level & 0xffff) + " " + (max_level & 0xffff));
        // Same unsigned min < max rule as the unit-addressed variant, checked before the
        // connection state.
        if ((min_level & 0xffff) >= (max_level & 0xffff)) {
            PlLog.w(TAG, "input err, min:" + (min_level & 0xffff) + ", max:" + (max_level & 0xffff));
            return Util.PL_INPUT_ERR;
        }

        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        MeshFunc func = MeshFunc.getInstance();
        func.sendShortPairCommand(null, (short) 0, min_level, max_level, vendor_id, true, destination);
        return Util.PL_OK;
    }

    public int powerupStateGet(byte[] address, int unit_index_or_unit_id) {
        PlLog.d(TAG, "powerupStateGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short addressSize = genUnitMask(unit_index_or_unit_id);
        MeshFunc func = MeshFunc.getInstance();
        func.sendInfoRequest(address, addressSize, false, 0);
        return Util.PL_OK;
    }


}
