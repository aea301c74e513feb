package com.ralrirex.connectedmesh.lib;

import com.ralrirex.connectedmesh.lib.storage.StorageReceiver;
import com.ralrirex.connectedmesh.lib.util.AttributesManagement;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.HandleStatus;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.UploadStatus;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The command side of the mesh: each call builds one profile frame and sends it through
 * MeshService's send path (central or peripheral as joined); dispatchPacket takes the frames that
 * come back on data-event channels 0x20 and 0x14 (MeshCommon) and hands them to HandleStatus,
 * UploadStatus and the MeshCallback status events.
 *
 * <h2>Packet layout</h2>
 * A frame rides in a data event, {3, vaddr[4], channel, frame...}: channel 0x20 (CHANNEL_0)
 * addressed by a 4-byte virtual address (broadcast ff ff ff ff for everyone and for groups), or
 * channel 0x14 (CHANNEL_MAC), {3, ff ff ff ff, 0x14, mac[6], 0x20, frame...}, addressed by a 6-byte
 * MAC (least significant byte first). dispatchPacket gets the whole event: its first argument is 1
 * for the MAC channel (the frame starts at 13) and 0 otherwise (at 6). The frame, little-endian:
 * <pre>
 *  0      kind     3 command, 4 command to groups, 5 status from a device
 *  1      rep      repeat count the mesh relays with it (countToSend, rep)
 *  2-3    units    unit mask: the units addressed, or the units a status reports
 *  4      srcType  1: a 4-byte virtual address follows, 2: a 6-byte MAC
 *  5..    src      the sender (own_vAddr for this phone)
 *  kind 4 only:    group count, then that many group ids, one byte each
 *  then   opcode   2 bytes; bit 15 set marks a vendor opcode (the app's opcode | 0x8000)
 *  then   params
 * </pre>
 * A command set to one device goes with its acknowledged opcode N, and the device answers with a
 * status; to groups or to everyone it goes as N + 1, which nobody answers, so this side mirrors
 * it into its cache at once (HandleStatus.localControl, UploadStatus.localControl). Requests
 * (Get) are answered wherever they go. A status names its sender, whose address type and address
 * are the first two arguments of every status event (1 and the virtual address, as
 * MeshService.getDeviceBeanByType reads them), and deviceId is the lowest unit of its unit mask.
 *
 * <h2>Opcodes</h2>
 * Commands are acknowledged opcode / unacknowledged opcode, params in frame order. Light control
 * keeps the numbers HandleStatus and UploadStatus read; its statuses carry state only and go
 * through HandleStatus.singleControlHandler (or straight to the event when the device is not
 * listed or libCaclStatus is off). Other statuses open with a result byte (0 ok) and then carry
 * the record of their family's Set: a Get answers with the stored record, a Set with the new one
 * (the scene get status starts with its time type instead).
 * <pre>
 * on/off      0x341/342 set [onoff, transition int, delay int, vendor, unitIds..],
 *             0x348/349 the same with auto-on, 0x345/346 toggle [vendor]
 *             -> 0x344 [onoff]: onOnoffStatus
 * level       0x360 get, 0x361/362 set [level short, transition int, delay int, type, unitIds..],
 *             0x365/366 delta [int], 0x368/369 toggle [step short], 0x36E/36F level only [short]
 *             -> 0x364 [level short]: onLevelStatus
 * CTL         0x390 get, 0x391/392 set [lightness, temperature, deltaUV shorts, transition int,
 *             param int], 0x39B/39C temperature [short, time int, param int], 0x39E/39F
 *             temperature delta [int], 0x3A7/3A8 temperature toggle [short]
 *             -> 0x394 [lightness, temperature, deltaUV]: onCTLStatus
 * HSL         0x3D1/3D2 set [lightness, hue, saturation shorts], 0x3D5/3D6 hue delta [int],
 *             0x3D8/3D9 hue toggle [short], 0x3DB/3DC saturation delta, 0x3DE/3DF saturation
 *             toggle -> 0x3D4 [lightness, hue, saturation]: onHSLStatus
 * scene       0x30B/30C recall, 0x30F/310 recall with auto-on, 0x317/318 toggle
 *             [sceneId, level int, delay, unitIds..] -> 0x30E [sceneId, toggled, onoff]:
 *             onSceneRecallStatus, onSceneToggleStatus
 * scene reg.  0x430 get -> 0x434 [result, current, n, ids..]: onSceneRegStatus;
 *             0x435/436 store [sceneId, transition int, param short] -> 0x438 [result, sceneId,
 *             transition]: onSceneRegStoreStatus; 0x439/43A delete [sceneId] -> 0x43C:
 *             onSceneRegDeleteStatus; 0x440 get [index] -> 0x444 [timeType, transition int,
 *             delay int, state short, data..]: onSceneGetStatus; 0x445/446 store with parameters
 *             [sceneId, param short, group int (the delay in the group form), unitMask short,
 *             data..] -> 0x448: as 0x438
 * adv. scene  0x450 get, 0x451/452 control [data] -> 0x454: onAdvancedSceneStatus;
 *             0x458 changed get -> 0x45C [result, sceneId, data..]: onAdvancedSceneChanged
 * light mode  0x460 get, 0x461/462 config [modeId, type, repeat, n, points(func, wait short,
 *             transition short, value[3])..], 0x465/466 mixed [modeId, type, repeat, data..],
 *             0x469/46A delete [modeId, isBright]; 0x470 running get, 0x471/472 start/stop
 *             [modeId, repeat, isBright], 0x475/476 preview [0, repeat, isBright, n, points..],
 *             0x479/47A mixed preview [0, repeat, isBright, data..]
 *             -> status (set + 3, get + 4) [result, modeId, second byte]: onLightModeRunningStatus
 * others      Get at a family's base B, Set at B+1 answered by B+4 (and B+5, B+9 by B+8, B+C):
 *  0x400 default transition [time int, vendor]       onLightDefaultTransitionTimeChanged
 *  0x410 lightness range [min short, max short]       onLightnessRangeChanged
 *  0x420 power-up state [type, param..]               onPowerupStateChanged
 *  0x480 time: 0x481 [valid, sec, min, hour, date, month, year short, week, offset],
 *        0x485 sync [tz, hour, minute short, second, weekday, prop, type]     onTimeStatus
 *  0x4B0 astro [enable, onoffType, onoff, longitude float, latitude float, sunrise, sunset]
 *                                                     onAstroStatus
 *  0x4C0 astro register (get [index]) [bitflag, n, clocks(funcId, index, offset short,
 *        funcPara[6])..]                              onAstroRegStatus
 *  0x4D0 dynamic [enable, type, runCount, tr, a1, t1, th, a2, t2 ints, pt], 0x4D5 fast [enable]
 *                                                     onDynamicStatus
 *  0x4E0 day/night [type, 6 ints]                     onDayNightStatus
 *  0x4F0 client control [ttatime, bitflag, target..]  onClientControlTargetStatus
 *  0x500 condition [index, type, value int, action..] onSensorRawDataReceived
 *  0x510 channel config: 0x511 [creator short, entries(channel, config, address short)..],
 *        0x515 add/delete [channel, add, config, address short]   onChannelConfigStatus
 *  0x520 channel message: 0x521 [kind (1 on/off, 2 level delta, 3 temperature delta,
 *        4 scene), channel or select type, value] -> 0x524  onChannelMsgReceived
 *  0x530 groups (get [index]): 0x531 [mask[32]], 0x535 [group, add]
 *        -> 0x534 [result, index, mask[32]]           onGroupStatus (the unit's groups updated)
 *  0x540 mesh name, 0x550 device name [op, name..]    onMeshNameChanged, onDeviceNameChanged
 *  0x560 unit name (get [unit]) [unit, op, name..]    onUnitNameChanged
 *  0x570 group name (get [group]) [group, version short, op, name..]
 *                                                     onGroupNameChanged, GroupNameManagement
 *  0x580 device: 0x581 exit, 0x585 delete [device, noExit], 0x589 reboot
 *                                                     onDeviceExited, onDeviceDeleted, onDeviceRebooted
 *  0x583 device config changed [data..] (to all, heard from others)   onDeviceConfigChanged
 *  0x590 change mesh: 0x591 [netkey, meshId int, growth, name/password..]  onDeviceMeshChanged
 *  0x5A0 debug info [flag length, flag..] (to everyone), 0x5A1 clear -> 0x5A4 [result, flag
 *        length, flag, frames received int, statuses sent int]   onDbgInfo
 *  0x5B0 test counter get, 0x5B1 clear, 0x5B5 add [data..]   (no status)
 *  0x5C0 history -> 0x5C4 [result, n, records(time int, opcode short, length, value)..]
 *                                                     onStatusChangeHistory
 *  0x5D0 battery -> 0x5D4 [result, data..]            onBatteryCacheStatus
 *  0x5E0 IP setting get -> 0x5E4 [result, dhcp, ip[4], server]   onIpSettingGet; 0x5E5 DHCP
 *        [dhcp], 0x5E9 static [ip[4], server] -> 0x5E8 [result, success]   onIpSetStatus;
 *        0x5F0 current -> 0x5F4 [result, ip..]        onIpCurrentGet
 *  0x600 third-party address [type, mac[6]]           on3rdBtAddrStatus
 *  0x610 composition -> 0x614 [result, appId, companyId, productId shorts, profileVer,
 *        storage, unitNum, functionId per unit]       onComposDataStatus (the device's bean,
 *                                                     learned by AttributesManagement)
 *  0x620 ping [type, interval short] -> answered on channel 0xFF (MeshCommon.GetPingResponse),
 *        the storage sectors the device holds after its 20 bytes, [sector, version short]..
 *        (StorageReceiver.handlePingCheck)
 *  0x630 low-power ping, 0x631 sleep [scan count short], 0x641 phone in mesh [param int]
 *  0x650 storage get [what (0 version, 1 entries), sector, size] -> 0x654
 *        (StorageReceiver.handleDataReport): entries [0, sector, (length, id, data..)..] followed
 *        by the version [1, sector, version short, crc int, time int];
 *        0x651 set [sector, id, type, version short, crc int, time int, data..] -> 0x658 [result,
 *        the set's params] (StorageReceiver.handleStoreResult); a set to everyone (0x652) heard
 *        from another phone: StorageReceiver.handleMeshPhoneData
 *  0x660 sensor setting (get [property]) [property, setting (1 on/off and value, 2 on/off,
 *        3 value, 4 calibration), on or enable, value short (4: the period), 4 only: fa, fb,
 *        fc, fd, fe shorts]                           onSensorSettingChanged
 *  0x670 motion active limit: 0x671 [add, unit, limit short, token length, token, on hour,
 *        on minute, off hour, off minute, type] -> 0x674 [result, n, limits..]
 *                                                     onSensorMotionActiveLimit
 *  0x680 motion steps [index, type, stepMode, 8 range shorts]   onSensorMotionStepSettingChanged
 *  0x690 lux [flag, type, min short, max short]       onSensorLuxTargetChanged
 *  0x6A0 sensor data (get [bitmap]), 0x6A1 [data..] -> 0x6A4 [bit flags, data..]
 *                                                     onSensorDataReceived
 *  0x490 schedule get -> 0x494 [result, offset, n, entries(index, pattern, add params..)]
 *        onScheduleList; 0x495/496 add [day, hour, minute, cmd, cmdlen, app, tag, first, next,
 *        type, payload length, payload], 0x498/499 on/off [index, pattern, eid], 0x49B/49C
 *        delete [index, type] -> 0x49E [result]       onScheduleStatus
 *  0x078 reconfigure keeping settings -> 0x07B        onReconfigKeepSettingStatus
 * </pre>
 * Beacons go as remote commands on channel 0x11, {sub, own_vAddr[4], params}: 67 config [val,
 * factory code short, mode, withId, id length, id, password], 68 start [mode, interval short,
 * id], 69 check [id] to everyone; MeshCommon reads their answers on channel 0x12.
 */
public class MeshFunc {
    private static final String TAG = "MeshFunc";

    private static MeshFunc instance = new MeshFunc();

    public static MeshFunc getInstance() {
        return instance;
    }

    private static final byte FRAME_COMMAND = 3;
    private static final byte FRAME_GROUP_COMMAND = 4;
    private static final byte FRAME_STATUS = 5;

    private static final byte ADDR_VADDR = 1;
    private static final byte ADDR_MAC = 2;

    private static final int VENDOR_OPCODE = 0x8000;

    /* light control, as HandleStatus and UploadStatus number it */
    private static final int ONOFF_SET = 0x341, ONOFF_STATUS = 0x344, ONOFF_TOGGLE = 0x345, ONOFF_AUTO_SET = 0x348;
    private static final int LEVEL_GET = 0x360, LEVEL_SET = 0x361, LEVEL_STATUS = 0x364, LEVEL_DELTA = 0x365,
            LEVEL_TOGGLE = 0x368, LEVEL_ONLY_SET = 0x36E;
    private static final int CTL_GET = 0x390, CTL_SET = 0x391, CTL_STATUS = 0x394, CTL_TEMP_SET = 0x39B,
            CTL_TEMP_DELTA = 0x39E, CTL_TEMP_TOGGLE = 0x3A7;
    private static final int HSL_SET = 0x3D1, HSL_STATUS = 0x3D4, HUE_DELTA = 0x3D5, HUE_TOGGLE = 0x3D8,
            SAT_DELTA = 0x3DB, SAT_TOGGLE = 0x3DE;
    private static final int SCENE_RECALL = 0x30B, SCENE_STATUS = 0x30E, SCENE_RECALL_AUTO = 0x30F, SCENE_TOGGLE = 0x317;

    /* the other families: Get at the base, Set at base + 1 */
    private static final int TRANSITION = 0x400, LIGHTNESS_RANGE = 0x410, POWERUP = 0x420;
    private static final int SCENE_REG_GET = 0x430, SCENE_REG_STATUS = 0x434, SCENE_STORE = 0x435, SCENE_STORE_STATUS = 0x438,
            SCENE_DELETE = 0x439, SCENE_DELETE_STATUS = 0x43C, SCENE_GET = 0x440, SCENE_GET_STATUS = 0x444,
            SCENE_STORE_PARAM = 0x445, SCENE_STORE_PARAM_STATUS = 0x448;
    private static final int ADV_SCENE = 0x450, ADV_SCENE_CHANGED_GET = 0x458, ADV_SCENE_CHANGED = 0x45C;
    private static final int LIGHT_MODE = 0x460, LIGHT_MODE_DATA = 0x465, LIGHT_MODE_DELETE = 0x469;
    private static final int LIGHT_MODE_RUN = 0x470, LIGHT_MODE_PREVIEW = 0x475, LIGHT_MODE_DATA_PREVIEW = 0x479;
    private static final int TIME = 0x480, TIME_SYNC = 0x485;
    private static final int SCHEDULE_GET = 0x490, SCHEDULE_LIST = 0x494, SCHEDULE_ADD = 0x495, SCHEDULE_ONOFF = 0x498,
            SCHEDULE_DELETE = 0x49B, SCHEDULE_STATUS = 0x49E;
    private static final int ASTRO = 0x4B0, ASTRO_REG = 0x4C0, DYNAMIC = 0x4D0, DYNAMIC_FAST = 0x4D5, DAY_NIGHT = 0x4E0,
            CLIENT_CONTROL = 0x4F0, CONDITION = 0x500, CHANNEL_CONFIG = 0x510, CHANNEL_ADD_DEL = 0x515, CHANNEL_MSG = 0x520;
    private static final int GROUPS = 0x530, GROUP_ADD_DEL = 0x535;
    private static final int MESH_NAME = 0x540, DEVICE_NAME = 0x550, UNIT_NAME = 0x560, GROUP_NAME = 0x570;
    private static final int DEVICE_EXIT = 0x581, DEVICE_CONFIG_CHANGED = 0x583, DEVICE_DELETE = 0x585, DEVICE_REBOOT = 0x589,
            CHANGE_MESH = 0x591;
    private static final int DEBUG = 0x5A0, TEST_COUNTER = 0x5B0, TEST_COUNTER_ADD = 0x5B5, HISTORY = 0x5C0, BATTERY = 0x5D0;
    private static final int IP_SETTING = 0x5E0, IP_DHCP = 0x5E5, IP_SET_STATUS = 0x5E8, IP_STATIC = 0x5E9, IP_CURRENT = 0x5F0;
    private static final int THIRD_ADDR = 0x600, COMPOSITION = 0x610, PING = 0x620, LOW_POWER_PING = 0x630,
            LOW_POWER_SLEEP = 0x631, PHONE_IN_MESH = 0x641;
    private static final int STORAGE_GET = 0x650, STORAGE_SET = 0x651, STORAGE_DATA = 0x654, STORAGE_RESULT = 0x658;
    private static final int SENSOR_SETTING = 0x660, MOTION_LIMIT = 0x670, MOTION_STEP = 0x680, LUX = 0x690, SENSOR_DATA = 0x6A0;
    private static final int RECONFIG_KEEP_SETTING = 0x78;

    /* remote commands on channel 0x11 that MeshCommon answers on channel 0x12 */
    private static final byte BEACON_CONFIG = MeshService.MESH_COMMAND_BEACON_CONFIG;
    private static final byte BEACON_START = MeshService.MESH_COMMAND_BEACON_START;
    private static final byte BEACON_CHECK = MeshService.MESH_COMMAND_BEACON_CHECK;

    /** Stands in for a missing callback, so status handling needs no null checks. */
    private static final MeshCallback NO_CALLBACK = new MeshCallback() {};

    public static class DbgInfo {
        public byte[] addr;
        public byte[] flag;
        public int received;
        public int sent;
    }

    public static class ChannelConfigParameter {
        public byte channel;
        public byte config;
        public short address;
    }

    public static class ScheduleParameter {
        public byte index;
        public byte pattern;
        public byte day;
        public byte hour;
        public byte minute;
        public byte cmd;
        public byte cmdLen;
        public byte app;
        public byte tag;
        public byte first;
        public byte next;
        public byte type;
        public byte[] payload;
    }

    public static class MotionActiveLimit {
        public byte unit;
        public short limit;
        public byte[] token;
        public byte onHour;
        public byte onMinute;
        public byte offHour;
        public byte offMinute;
    }

    public static class StatusChangeRecord {
        public int time;
        public short opcode;
        public byte[] value;
    }

    public static class ConditionParameter {
        public byte index;
        public byte type;
        public int value;
        public byte[] action;
    }

    /*---------------------------------------------- sending -----------------------------------------------*/

    /**
     * Little-endian in the order given: Byte and Boolean 1 byte, Short 2, Integer 4, Float 4, a
     * byte[] as it is; null adds nothing.
     */
    private static byte[] pack(Object... fields) {
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        for (Object f : fields) {
            if (f instanceof Byte) b.put((Byte) f);
            else if (f instanceof Boolean) b.put((byte) ((Boolean) f ? 1 : 0));
            else if (f instanceof Short) b.putShort((Short) f);
            else if (f instanceof Integer) b.putInt((Integer) f);
            else if (f instanceof Float) b.putFloat((Float) f);
            else if (f instanceof byte[]) b.put((byte[]) f);
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    private static List<Integer> groupList(boolean isGroup, int group) {
        return isGroup ? Collections.singletonList(group) : null;
    }

    private static boolean isBroadcast(byte[] dst) {
        return dst != null && ((dst.length == 4 && Util.byte_equal(dst, MeshService.broadcast_addr, 0, 4))
                || (dst.length == 6 && Util.byte_equal(dst, MeshService.broadcast_mac_addr, 0, 6)));
    }

    /** A Set: acknowledged to one device, unacknowledged (opcode + 1) and mirrored locally otherwise. */
    private void command(byte[] dst, int units, byte rep, int opcode, byte[] params, boolean isGroup, List<Integer> groups) {
        boolean ack = !isGroup && !isBroadcast(dst);
        int op = (ack || (opcode & VENDOR_OPCODE) != 0) ? opcode : opcode + 1;
        boolean sent = send(dst, units, rep, op, params, isGroup, groups);
        if (ack) {
            return;
        }
        byte status = (byte) (sent ? 0 : 1);
        if (isGroup && groups != null) {
            for (Integer g : groups) {
                mirror(null, units, (short) op, params, status, true, g.byteValue());
            }
        } else if (!isGroup) {
            mirror(dst, units, (short) op, params, status, false, (byte) 0);
        }
    }

    private void mirror(byte[] addr, int units, short op, byte[] params, byte status, boolean isGroup, byte group) {
        if (MeshService.libCaclStatus) {
            HandleStatus.getInstance().localControl(addr, units, op, params, status, isGroup, group);
        }
        UploadStatus.getInstance().localControl(addr, units, op, params, status, isGroup, group);
    }

    /** A Get, sent as it is: answered wherever it goes. */
    private void request(byte[] dst, int units, int opcode, byte[] params, boolean isGroup, int group) {
        send(dst, units, (byte) 0, opcode, params, isGroup, groupList(isGroup, group));
    }

    private boolean send(byte[] dst, int units, byte rep, int opcode, byte[] params, boolean isGroup, List<Integer> groups) {
        MeshService service = MeshService.getInstance();
        if (isGroup && (groups == null || groups.isEmpty())) {
            PlLog.e(TAG, "no group to send " + Integer.toHexString(opcode));
            return false;
        }
        byte[] groupIds = new byte[isGroup ? groups.size() + 1 : 0];
        if (isGroup) {
            groupIds[0] = (byte) groups.size();
            for (int i = 0; i < groups.size(); i++) {
                groupIds[i + 1] = groups.get(i).byteValue();
            }
        }
        byte[] frame = pack(isGroup ? FRAME_GROUP_COMMAND : FRAME_COMMAND, rep, (short) units, ADDR_VADDR,
                MeshService.own_vAddr, groupIds, (short) opcode, params);
        PlLog.d(TAG, "send " + Integer.toHexString(opcode & 0xffff) + " " + Util.byte2HexStr(frame));
        if (isGroup) {
            return service.API_send_profile_data(MeshService.broadcast_addr, frame, (short) frame.length, MeshService.CHANNEL_0);
        }
        if (dst != null && dst.length == 6) {
            return service.API_send_btmac_profile_data(dst, frame, (short) frame.length, MeshService.CHANNEL_0);
        }
        return service.API_send_profile_data(dst, frame, (short) frame.length, MeshService.CHANNEL_0);
    }

    /** A remote command on channel 0x11: {sub, own_vAddr[4], params}, to everyone when dst is null. */
    private void remote(byte[] dst, byte sub, byte[] params) {
        byte[] frame = pack(sub, MeshService.own_vAddr, params);
        if (dst != null && dst.length == 6) {
            MeshService.getInstance().API_send_btmac_profile_data(dst, frame, (short) frame.length, MeshService.DATA_CHANNEL_REMOTE_CMD);
        } else {
            MeshService.getInstance().API_send_profile_data(dst == null ? MeshService.broadcast_addr : dst, frame,
                    (short) frame.length, MeshService.DATA_CHANNEL_REMOTE_CMD);
        }
    }

    /*------------------------------------------ on/off and level ------------------------------------------*/

    public void sendUnitControl(byte[] dst, int units, byte onoff, int transition, int delay, byte vendorId, boolean auto,
                                boolean isGroup, List<Integer> groups, byte[] unitIds) {
        command(dst, units, (byte) 0, auto ? ONOFF_AUTO_SET : ONOFF_SET, pack(onoff, transition, delay, vendorId, unitIds),
                isGroup, groups);
    }

    public void onoffToggle(byte[] dst, short units, byte vendorId, boolean isGroup, byte group) {
        command(dst, units, (byte) 0, ONOFF_TOGGLE, pack(vendorId), isGroup, groupList(isGroup, group));
    }

    public void levelGet(byte[] dst, short units, boolean isGroup, byte group) {
        request(dst, units, LEVEL_GET, null, isGroup, group);
    }

    public void levelSet(byte[] dst, int units, short level, int transition, int param, byte rep, boolean isGroup, byte group,
                         byte[] unitIds) {
        command(dst, units, rep, LEVEL_SET, pack(level, transition, param, (byte) 0, unitIds), isGroup, groupList(isGroup, group));
    }

    public void levelSetWithType(byte[] dst, int units, short lightness, int transition, int delay, byte type,
                                      boolean isGroup, byte group, byte[] unitIds) {
        command(dst, units, (byte) 0, LEVEL_SET, pack(lightness, transition, delay, type, unitIds), isGroup, groupList(isGroup, group));
    }

    public void levelOnlySet(byte[] dst, short units, short level, byte rep, boolean isGroup, byte group) {
        command(dst, units, rep, LEVEL_ONLY_SET, pack(level), isGroup, groupList(isGroup, group));
    }

    public void levelDeltaSet(byte[] dst, short units, int delta, byte rep, boolean isGroup, List<Integer> groups) {
        command(dst, units, rep, LEVEL_DELTA, pack(delta), isGroup, groups);
    }

    public void levelToggle(byte[] dst, short units, int step, byte rep, boolean isGroup, byte group) {
        command(dst, units, rep, LEVEL_TOGGLE, pack((short) step), isGroup, groupList(isGroup, group));
    }

    /*---------------------------------------------- CTL and HSL ---------------------------------------------*/

    public void ctlGet(byte[] dst, short units, boolean isGroup, byte group) {
        request(dst, units, CTL_GET, null, isGroup, group);
    }

    public void ctlSet(byte[] dst, short units, short lightness, short temperature, short deltaUV, int transition, int param,
                       byte rep, boolean isGroup, byte group) {
        command(dst, units, rep, CTL_SET, pack(lightness, temperature, deltaUV, transition, param), isGroup, groupList(isGroup, group));
    }

    public void ctlTemperatureSet(byte[] dst, short units, short temperature, int time, int param, byte rep, boolean isGroup,
                                  byte group) {
        command(dst, units, rep, CTL_TEMP_SET, pack(temperature, time, param), isGroup, groupList(isGroup, group));
    }

    public void ctlTemperatureDeltaSet(byte[] dst, short units, int delta, byte rep, boolean isGroup, List<Integer> groups) {
        command(dst, units, rep, CTL_TEMP_DELTA, pack(delta), isGroup, groups);
    }

    public void ctlTemperatureToggle(byte[] dst, short units, short step, byte rep, boolean isGroup, List<Integer> groups) {
        command(dst, units, rep, CTL_TEMP_TOGGLE, pack(step), isGroup, groups);
    }

    public void hslSet(byte[] dst, short units, short hue, short sat, short lightness, byte rep, boolean isGroup, byte group) {
        command(dst, units, rep, HSL_SET, pack(lightness, hue, sat), isGroup, groupList(isGroup, group));
    }

    public void hslHueDeltaSet(byte[] dst, short units, int delta, byte rep, boolean isGroup, byte group) {
        command(dst, units, rep, HUE_DELTA, pack(delta), isGroup, groupList(isGroup, group));
    }

    public void hslHueToggleSet(byte[] dst, short units, short step, byte rep, boolean isGroup, byte group) {
        command(dst, units, rep, HUE_TOGGLE, pack(step), isGroup, groupList(isGroup, group));
    }

    public void hslSaturationDeltaSet(byte[] dst, short units, int delta, byte rep, boolean isGroup, byte group) {
        command(dst, units, rep, SAT_DELTA, pack(delta), isGroup, groupList(isGroup, group));
    }

    public void hslSaturationToggleSet(byte[] dst, short units, short step, byte rep, boolean isGroup, byte group) {
        command(dst, units, rep, SAT_TOGGLE, pack(step), isGroup, groupList(isGroup, group));
    }

    /*------------------------------------ transition, range, power-up ------------------------------------*/

    public void lightDefaultTransitionTimeGet(byte[] dst, short units, boolean isGroup, int group) {
        request(dst, units, TRANSITION, null, isGroup, group);
    }

    public void lightDefaultTransitionTimeSet(byte[] dst, short units, int time, byte vendorId, boolean isGroup, int group) {
        command(dst, units, (byte) 0, TRANSITION + 1, pack(time, vendorId), isGroup, groupList(isGroup, group));
    }

    public void lightLevelRangeGet(byte[] dst, short units, boolean isGroup, int group) {
        request(dst, units, LIGHTNESS_RANGE, null, isGroup, group);
    }

    public void configLightnessRangeGet(byte[] dst, short units, boolean isGroup, int group) {
        request(dst, units, LIGHTNESS_RANGE, null, isGroup, group);
    }

    public void lightLevelRangeSet(byte[] dst, short units, short min, short max, byte vendorId, boolean isGroup, int group) {
        command(dst, units, (byte) 0, LIGHTNESS_RANGE + 1, pack(min, max, vendorId), isGroup, groupList(isGroup, group));
    }

    public void configLightnessRangeSet(byte[] dst, short units, short min, short max, byte rep, boolean isGroup, int group) {
        command(dst, units, rep, LIGHTNESS_RANGE + 1, pack(min, max), isGroup, groupList(isGroup, group));
    }

    public void powerupStateGet(byte[] dst, short units, boolean isGroup, int group) {
        request(dst, units, POWERUP, null, isGroup, group);
    }

    public void powerupStateSet(byte[] dst, short units, byte[] state, byte rep, boolean isGroup, int group) {
        command(dst, units, rep, POWERUP + 1, state, isGroup, groupList(isGroup, group));
    }

    /*------------------------------------------------ scenes ------------------------------------------------*/

    public void sendSceneRecall(byte[] dst, short units, byte rep, int sceneId, int level, boolean auto, byte delay,
                                boolean isGroup, List<Integer> groups, byte[] unitIds) {
        command(dst, units, rep, auto ? SCENE_RECALL_AUTO : SCENE_RECALL, pack((byte) sceneId, level, delay, unitIds), isGroup, groups);
    }

    public void sceneToggle(byte[] dst, short units, byte rep, int sceneId, int level, boolean toggle, byte delay,
                                     boolean isGroup, byte group) {
        command(dst, units, rep, toggle ? SCENE_TOGGLE : SCENE_RECALL, pack((byte) sceneId, level, delay), isGroup,
                groupList(isGroup, group));
    }

    public void sceneAddDel(byte[] dst, short units, byte sceneId, int transition, short param, boolean add, byte rep,
                            boolean isGroup, int group) {
        command(dst, units, rep, add ? SCENE_STORE : SCENE_DELETE, add ? pack(sceneId, transition, param) : pack(sceneId),
                isGroup, groupList(isGroup, group));
    }

    public void sceneAddWithParameter(byte[] dst, short units, byte sceneId, short param, byte[] data, int group, short unitMask,
                                      byte rep, boolean isGroup, int groupAddr) {
        command(dst, units, rep, SCENE_STORE_PARAM, pack(sceneId, param, group, unitMask, data), isGroup, groupList(isGroup, groupAddr));
    }

    public void sendSceneStoreWithParameterGroup(byte[] dst, short units, byte rep, short destUnit, byte[] mask, int sceneId,
                                                 short transition, byte delay, boolean isGroup, int group) {
        command(dst, units, rep, SCENE_STORE_PARAM, pack((byte) sceneId, transition, (int) delay, destUnit, mask), isGroup,
                groupList(isGroup, group));
    }

    public void sendSceneRegGet(byte[] dst, short units, boolean isGroup, int group) {
        request(dst, units, SCENE_REG_GET, null, isGroup, group);
    }

    public void sceneStatusGet(byte[] dst, short units, int sceneIndex, boolean isGroup, int group) {
        request(dst, units, SCENE_GET, pack((byte) sceneIndex), isGroup, group);
    }

    public void advancedSceneGet(byte[] dst) {
        request(dst, 0, ADV_SCENE, null, false, 0);
    }

    public void advancedSceneControl(byte[] dst, byte[] data) {
        command(dst, 0, (byte) 0, ADV_SCENE + 1, data, false, null);
    }

    public void advancedSceneGetChanged(byte[] dst) {
        request(dst, 0, ADV_SCENE_CHANGED_GET, null, false, 0);
    }

    /*---------------------------------------------- light modes ---------------------------------------------*/

    private static byte[] points(List<DeviceBean.LightModePoint> points) {
        int n = points == null ? 0 : points.size();
        byte[] out = new byte[1 + n * 8];
        out[0] = (byte) n;
        for (int i = 0; i < n; i++) {
            DeviceBean.LightModePoint p = points.get(i);
            System.arraycopy(pack(p.func, p.waitTime, p.transitionTime, Arrays.copyOf(p.value, 3)), 0, out, 1 + i * 8, 8);
        }
        return out;
    }

    public void lightModeConfigGet(byte[] dst) {
        request(dst, 0, LIGHT_MODE, null, false, 0);
    }

    public void sendLightModeConfig(byte[] dst, byte modeId, byte type, List<DeviceBean.LightModePoint> lightModePoints,
                                    byte repeat, boolean isGroup, byte group) {
        command(dst, 0, (byte) 0, LIGHT_MODE + 1, pack(modeId, type, repeat, points(lightModePoints)), isGroup, groupList(isGroup, group));
    }

    public void sendLightModeData(byte[] dst, byte modeId, byte type, byte[] modePoints, byte repeat, boolean isGroup, byte group) {
        command(dst, 0, (byte) 0, LIGHT_MODE_DATA, pack(modeId, type, repeat, modePoints), isGroup, groupList(isGroup, group));
    }

    public void sendLightModeSwitch(byte[] dst, byte modeId, byte isBright, boolean isGroup, byte group) {
        command(dst, 0, (byte) 0, LIGHT_MODE_DELETE, pack(modeId, isBright), isGroup, groupList(isGroup, group));
    }

    public void lightModeStatusGet(byte[] dst) {
        request(dst, 0, LIGHT_MODE_RUN, null, false, 0);
    }

    public void sendLightModeSync(byte[] dst, byte modeId, byte repeat, byte isBright, boolean isGroup, byte group) {
        command(dst, 0, (byte) 0, LIGHT_MODE_RUN + 1, pack(modeId, repeat, isBright), isGroup, groupList(isGroup, group));
    }

    public void sendLightModePointsSync(byte[] dst, byte repeat, List<DeviceBean.LightModePoint> lightModePoints, byte isBright,
                                        boolean isGroup, byte group) {
        command(dst, 0, (byte) 0, LIGHT_MODE_PREVIEW, pack((byte) 0, repeat, isBright, points(lightModePoints)), isGroup,
                groupList(isGroup, group));
    }

    public void sendLightModeDataSync(byte[] dst, byte repeat, byte[] lightModePoints, byte isBright, boolean isGroup, byte group) {
        command(dst, 0, (byte) 0, LIGHT_MODE_DATA_PREVIEW, pack((byte) 0, repeat, isBright, lightModePoints), isGroup,
                groupList(isGroup, group));
    }

    /*------------------------------------ time, schedules, astro, dynamic ------------------------------------*/

    public void timeGet(byte[] dst, short units, boolean isGroup, byte group) {
        request(dst, units, TIME, null, isGroup, group);
    }

    public void setTimeValue(byte[] dst, short units, short year, byte month, byte day, byte hour, byte minute, byte second,
                             byte week, byte flag, byte type, boolean isGroup, int group) {
        command(dst, units, (byte) 0, TIME + 1, pack(flag, second, minute, hour, day, month, year, week, type), isGroup,
                groupList(isGroup, group));
    }

    public void setTimeSync(byte[] dst, short units, byte tz, byte hour, short minute, byte second, byte weekday, byte prop,
                            byte type, boolean isGroup, byte group) {
        command(dst, units, (byte) 0, TIME_SYNC, pack(tz, hour, minute, second, weekday, prop, type), isGroup, groupList(isGroup, group));
    }

    public void scheduleGet(byte[] dst, short units, boolean isGroup, byte group) {
        request(dst, units, SCHEDULE_GET, null, isGroup, group);
    }

    public void setScheduleAdd(byte[] dst, short units, byte day, byte hour, byte minute, byte cmd, byte cmdLen, byte app, byte tag,
                               byte[] payload, byte payloadLen, byte first, byte next, byte type, boolean isGroup, byte group) {
        byte[] data = payload == null ? new byte[0] : Arrays.copyOf(payload, Math.min(payload.length, payloadLen & 0xff));
        command(dst, units, (byte) 0, SCHEDULE_ADD, pack(day, hour, minute, cmd, cmdLen, app, tag, first, next, type,
                (byte) data.length, data), isGroup, groupList(isGroup, group));
    }

    public void setScheduleOnoff(byte[] dst, short units, byte index, byte pattern, byte eid, boolean isGroup, byte group) {
        command(dst, units, (byte) 0, SCHEDULE_ONOFF, pack(index, pattern, eid), isGroup, groupList(isGroup, group));
    }

    public void scheduleDelete(byte[] dst, short units, byte index, byte type, boolean isGroup, byte group) {
        command(dst, units, (byte) 0, SCHEDULE_DELETE, pack(index, type), isGroup, groupList(isGroup, group));
    }

    public void setAstro(byte[] dst, short units, boolean enable, byte onoffType, byte onoff, float longitude, float latitude,
                         byte sunriseOffset, byte sunsetOffset, boolean isGroup, byte group) {
        command(dst, units, (byte) 0, ASTRO + 1, pack(enable, onoffType, onoff, longitude, latitude, sunriseOffset, sunsetOffset),
                isGroup, groupList(isGroup, group));
    }

    public void astroGet(byte[] dst, short units) {
        request(dst, units, ASTRO, null, false, 0);
    }

    public void setAstroRegister(byte[] dst, short units, List<DeviceBean.AstroClock> times, byte bitflag, boolean isGroup, byte group) {
        int n = times == null ? 0 : times.size();
        byte[] clocks = new byte[n * 10];
        for (int i = 0; i < n; i++) {
            DeviceBean.AstroClock c = times.get(i);
            System.arraycopy(pack((byte) c.funcId, (byte) c.index, (short) c.offsetMinute, Arrays.copyOf(c.funcPara, 6)), 0,
                    clocks, i * 10, 10);
        }
        command(dst, units, (byte) 0, ASTRO_REG + 1, pack(bitflag, (byte) n, clocks), isGroup, groupList(isGroup, group));
    }

    public void astroRegGet(byte[] dst, short units, byte index, boolean isGroup, byte group) {
        request(dst, units, ASTRO_REG, pack(index), isGroup, group);
    }

    public void setDynamic(byte[] dst, short units, boolean enable, byte type, byte runCount, int tr, int a1, int t1, int th,
                           int a2, int t2, byte pt, boolean isGroup, byte group) {
        command(dst, units, (byte) 0, DYNAMIC + 1, pack(enable, type, runCount, tr, a1, t1, th, a2, t2, pt), isGroup,
                groupList(isGroup, group));
    }

    public void dynamicGet(byte[] dst, short units) {
        request(dst, units, DYNAMIC, null, false, 0);
    }

    public void setDynamicFast(byte[] dst, short units, byte enable, boolean isGroup, byte group) {
        command(dst, units, (byte) 0, DYNAMIC_FAST, pack(enable), isGroup, groupList(isGroup, group));
    }

    public void setDynamicDayNight(byte[] dst, short units, int range1Cct, int range1Lightness, int range2Cct, int range2Lightness,
                                   int range3Cct, int range3Lightness, byte type, boolean isGroup, byte group) {
        command(dst, units, (byte) 0, DAY_NIGHT + 1, pack(type, range1Cct, range1Lightness, range2Cct, range2Lightness, range3Cct,
                range3Lightness), isGroup, groupList(isGroup, group));
    }

    public void dynamicDayNightGet(byte[] dst, short units) {
        request(dst, units, DAY_NIGHT, null, false, 0);
    }

    public void setClientControlTarget(byte[] dst, short units, byte ttatime, byte[] target, byte bitflag, boolean isGroup, byte group) {
        command(dst, units, (byte) 0, CLIENT_CONTROL + 1, pack(ttatime, bitflag, target), isGroup, groupList(isGroup, group));
    }

    public void clientControlGet(byte[] dst, short units, boolean isGroup, byte group) {
        request(dst, units, CLIENT_CONTROL, null, isGroup, group);
    }

    public void setCondition(byte[] dst, short units, ConditionParameter para, byte rep, boolean isGroup, int group) {
        command(dst, units, rep, CONDITION + 1, pack(para.index, para.type, para.value, para.action), isGroup, groupList(isGroup, group));
    }

    public void conditionGet(byte[] dst, short units, boolean isGroup, int group) {
        request(dst, units, CONDITION, null, isGroup, group);
    }

    /*------------------------------------------------ channels ----------------------------------------------*/

    public void channelGet(byte[] dst, short units, boolean isGroup, byte group) {
        request(dst, units, CHANNEL_CONFIG, null, isGroup, group);
    }

    public void channelSet(byte[] dst, short units, short creatorAddr, byte[] channelSet, byte rep, boolean isGroup, byte group) {
        command(dst, units, rep, CHANNEL_CONFIG + 1, pack(creatorAddr, channelSet), isGroup, groupList(isGroup, group));
    }

    public void channelAddDel(byte[] dst, short units, byte channel, byte[] entry, boolean add, byte rep, boolean isGroup, byte group) {
        command(dst, units, rep, CHANNEL_ADD_DEL, pack(channel, add, entry), isGroup, groupList(isGroup, group));
    }

    public void channelOnoffSet(byte channel, byte value, byte[] dst) {
        command(dst, 0, (byte) 0, CHANNEL_MSG + 1, pack((byte) 1, channel, value), false, null);
    }

    public void channelLevelDeltaSet(int selectType, byte value, byte[] dst) {
        command(dst, 0, (byte) 0, CHANNEL_MSG + 1, pack((byte) 2, (byte) selectType, value), false, null);
    }

    public void channelTemperatureDeltaSet(int selectType, byte value, byte[] dst) {
        command(dst, 0, (byte) 0, CHANNEL_MSG + 1, pack((byte) 3, (byte) selectType, value), false, null);
    }

    public void channelSceneRecall(byte channel, byte value, byte[] dst) {
        command(dst, 0, (byte) 0, CHANNEL_MSG + 1, pack((byte) 4, channel, value), false, null);
    }

    public void sendChannelControl(byte model, short opcode, byte[] data, int len, byte[] dst) {
        send(dst, 0, (byte) 0, opcode, pack(model, data == null ? null : Arrays.copyOf(data, len)), false, null);
    }

    public void sendControlPacket(byte[] dst, int units, short opcode, byte[] data, int len, boolean isGroup, int group) {
        send(dst, units, (byte) 0, opcode, data == null ? null : Arrays.copyOf(data, len), isGroup, groupList(isGroup, group));
    }

    /*------------------------------------------- groups and names -------------------------------------------*/

    public void sendGroupSet(byte[] dst, short units, byte[] mask, byte rep) {
        command(dst, units, rep, GROUPS + 1, mask, false, null);
    }

    public void sendGroupAddOrDelete(byte[] dst, short units, byte group, boolean add, byte rep) {
        command(dst, units, rep, GROUP_ADD_DEL, pack(group, add), false, null);
    }

    public void groupGet(byte[] dst, byte index) {
        request(dst, 0, GROUPS, pack(index), false, 0);
    }

    public void meshNameGet(byte[] dst) {
        request(dst, 0, MESH_NAME, null, false, 0);
    }

    public void sendMeshNameSet(byte[] dst, byte[] name, byte op, boolean isGroup, int group) {
        command(dst, 0, (byte) 0, MESH_NAME + 1, pack(op, name), isGroup, groupList(isGroup, group));
    }

    public void deviceNameGet(byte[] dst) {
        request(dst, 0, DEVICE_NAME, null, false, 0);
    }

    public void sendDeviceNameSet(byte[] dst, byte[] name, byte op, boolean isGroup, int group) {
        command(dst, 0, (byte) 0, DEVICE_NAME + 1, pack(op, name), isGroup, groupList(isGroup, group));
    }

    public void unitNameGet(byte[] dst, byte unit) {
        request(dst, 0, UNIT_NAME, pack(unit), false, 0);
    }

    public void sendUnitNameSet(byte[] dst, int unit, byte[] name, byte op, boolean isGroup, byte group) {
        command(dst, 0, (byte) 0, UNIT_NAME + 1, pack((byte) unit, op, name), isGroup, groupList(isGroup, group));
    }

    public void groupNameGet(byte[] dst, byte group) {
        request(dst, 0, GROUP_NAME, pack(group), false, 0);
    }

    public void sendGroupNameSet(byte[] dst, byte group, short version, byte[] name, byte op) {
        command(dst, 0, (byte) 0, GROUP_NAME + 1, pack(group, version, op, name), false, null);
    }

    /*------------------------------------------- device management ------------------------------------------*/

    public void exitDevice(byte[] dst) {
        command(dst, 0, (byte) 0, DEVICE_EXIT, null, false, null);
    }

    public void deleteDevice(byte[] dst, byte device, boolean noExit, byte rep) {
        command(dst, 0, rep, DEVICE_DELETE, pack(device, noExit), false, null);
    }

    public void rebootDevice(byte[] dst) {
        command(dst, 0, (byte) 0, DEVICE_REBOOT, null, false, null);
    }

    public void changeMesh(byte[] dst, byte netkeyIdx, int meshId, byte[] namePass, byte growth, byte rep, boolean isGroup, byte group) {
        command(dst, 0, rep, CHANGE_MESH, pack(netkeyIdx, meshId, growth, namePass), isGroup, groupList(isGroup, group));
    }

    public void composGet(byte[] dst, short units, boolean isGroup, byte group) {
        request(dst, units, COMPOSITION, null, isGroup, group);
    }

    public void ping(byte[] dst, byte[] params, boolean isGroup, byte group) {
        request(dst, 0, PING, params, isGroup, group);
    }

    public void pingLowPower(byte[] dst) {
        request(dst, 0, LOW_POWER_PING, null, false, 0);
    }

    public void lowPowerGoSleep(byte[] dst, short scanCount) {
        command(dst, 0, (byte) 0, LOW_POWER_SLEEP, pack(scanCount), false, null);
    }

    public void phoneInMesh(byte[] dst, short units, int param, boolean isGroup, byte group) {
        command(dst, units, (byte) 0, PHONE_IN_MESH, pack(param), isGroup, groupList(isGroup, group));
    }

    /*------------------------------------------------ diagnostics -------------------------------------------*/

    public void dbgGet(byte[] flag) {
        request(MeshService.broadcast_addr, 0, DEBUG, pack((byte) (flag == null ? 0 : flag.length), flag), false, 0);
    }

    public void dbgClear(byte[] flag) {
        command(MeshService.broadcast_addr, 0, (byte) 0, DEBUG + 1, pack((byte) (flag == null ? 0 : flag.length), flag), false, null);
    }

    public void testCounterGet(byte[] dst, boolean isGroup) {
        request(dst, 0, TEST_COUNTER, null, false, 0);
    }

    public void testCounterClear(byte[] dst, boolean isGroup) {
        command(dst, 0, (byte) 0, TEST_COUNTER + 1, null, false, null);
    }

    public void testCounterAdd(byte[] dst, byte[] data, boolean isGroup) {
        command(dst, 0, (byte) 0, TEST_COUNTER_ADD, data, false, null);
    }

    public void getStatusChangeHistory(byte[] dst, boolean isGroup, byte group) {
        request(dst, 0, HISTORY, null, isGroup, group);
    }

    public void getBatterCache(byte[] dst, boolean isGroup, byte group) {
        request(dst, 0, BATTERY, null, isGroup, group);
    }

    public void getIpSetting(byte[] dst) {
        request(dst, 0, IP_SETTING, null, false, 0);
    }

    public void getIpInfo(byte[] dst) {
        request(dst, 0, IP_CURRENT, null, false, 0);
    }

    public void setIpDHCP(byte[] dst, byte dhcp) {
        command(dst, 0, (byte) 0, IP_DHCP, pack(dhcp), false, null);
    }

    public void setIpStatic(byte[] dst, byte[] ip, byte serverIp) {
        command(dst, 0, (byte) 0, IP_STATIC, pack(Arrays.copyOf(ip, 4), serverIp), false, null);
    }

    public void get3rdBtaddr(byte[] dst, boolean isGroup, byte group) {
        request(dst, 0, THIRD_ADDR, null, isGroup, group);
    }

    public void set3rdBtaddr(byte[] dst, byte[] addr, byte type, boolean isGroup, byte group) {
        command(dst, 0, (byte) 0, THIRD_ADDR + 1, pack(type, Arrays.copyOf(addr, 6)), isGroup, groupList(isGroup, group));
    }

    /*------------------------------------------------- beacons ----------------------------------------------*/

    public void beaconConfig(byte[] dst, byte val, short factoryCode, byte mode, byte[] meshId, byte[] password, byte withId,
                              boolean isGroup, byte group) {
        byte[] id = meshId == null ? new byte[0] : meshId;
        remote(dst, BEACON_CONFIG, pack(val, factoryCode, mode, withId, (byte) id.length, id, password));
    }

    public void beaconStart(byte[] dst, byte mode, short interval, byte[] meshId) {
        remote(dst, BEACON_START, pack(mode, interval, meshId));
    }

    public void getMeshBeacon(byte[] meshId, boolean isGroup, byte group) {
        remote(null, BEACON_CHECK, meshId);
    }

    /*------------------------------------------------ storage -----------------------------------------------*/

    public void storageGet(byte[] dst, byte[] data, boolean isGroup, byte group) {
        request(dst, 0, STORAGE_GET, data, isGroup, group);
    }

    public void storageSet(byte[] dst, byte[] data, byte outputType, boolean isGroup, byte group) {
        command(dst, 0, outputType, STORAGE_SET, data, isGroup, groupList(isGroup, group));
    }

    /*------------------------------------------------ sensors -----------------------------------------------*/

    public void sensorSettingSet(byte[] dst, short units, byte property, boolean on, short value, byte rep, boolean isGroup, int group) {
        command(dst, units, rep, SENSOR_SETTING + 1, pack(property, (byte) 1, on, value), isGroup, groupList(isGroup, group));
    }

    public void sensorSettingOnoffSet(byte[] dst, short units, byte property, boolean on, byte rep, boolean isGroup, int group) {
        command(dst, units, rep, SENSOR_SETTING + 1, pack(property, (byte) 2, on, (short) 0), isGroup, groupList(isGroup, group));
    }

    public void sensorSettingSensitivitySet(byte[] dst, short units, byte property, short value, byte rep, boolean isGroup, int group) {
        command(dst, units, rep, SENSOR_SETTING + 1, pack(property, (byte) 3, (byte) 0, value), isGroup, groupList(isGroup, group));
    }

    public void sensorSettingCadenceSet(byte[] dst, short units, byte property, int enable, short freq, short fa, short fb, short fc, short fd,
                               short fe, byte rep, boolean isGroup, int group) {
        command(dst, units, rep, SENSOR_SETTING + 1, pack(property, (byte) 4, (byte) enable, freq, fa, fb, fc, fd, fe), isGroup,
                groupList(isGroup, group));
    }

    public void sensorSettingGet(byte[] dst, short units, byte property, boolean isGroup, int group) {
        request(dst, units, SENSOR_SETTING, pack(property), isGroup, group);
    }

    public void motionActiveLimitSet(byte[] dst, short units, boolean add, byte unit, short limit, byte[] token, byte onHour,
                               byte onMinute, byte offHour, byte offMinute, byte type, boolean isGroup, int group) {
        byte[] t = token == null ? new byte[0] : token;
        command(dst, units, (byte) 0, MOTION_LIMIT + 1, pack(add, unit, limit, (byte) t.length, t, onHour, onMinute, offHour,
                offMinute, type), isGroup, groupList(isGroup, group));
    }

    public void motionActiveLimitGet(byte[] dst, short units, boolean isGroup, int group) {
        request(dst, units, MOTION_LIMIT, null, isGroup, group);
    }

    public void motionStepSet(byte[] dst, short units, byte index, short stepMode, short range1Mode, short range1Time,
                             short range2Mode, short range2Time, short range3Mode, short range3Time, short range4Mode,
                             short range4Time, byte type, boolean isGroup, int group) {
        command(dst, units, (byte) 0, MOTION_STEP + 1, pack(index, type, stepMode, range1Mode, range1Time, range2Mode, range2Time,
                range3Mode, range3Time, range4Mode, range4Time), isGroup, groupList(isGroup, group));
    }

    public void motionStepGet(byte[] dst, short units, boolean isGroup, int group) {
        request(dst, units, MOTION_STEP, null, isGroup, group);
    }

    public void luxSettingSet(byte[] dst, short units, byte flag, short min, short max, byte type, boolean isGroup, int group) {
        command(dst, units, (byte) 0, LUX + 1, pack(flag, type, min, max), isGroup, groupList(isGroup, group));
    }

    public void luxSettingGet(byte[] dst, short units, boolean isGroup, int group) {
        request(dst, units, LUX, null, isGroup, group);
    }

    public void sensorDataGet(byte[] dst, short units, byte bitMap, boolean isGroup, int group) {
        request(dst, units, SENSOR_DATA, pack(bitMap), isGroup, group);
    }

    public void sensorDataSet(byte[] dst, short units, byte[] data, boolean isGroup, int group) {
        command(dst, units, (byte) 0, SENSOR_DATA + 1, data, isGroup, groupList(isGroup, group));
    }

    /*------------------------------------------------ vendor ------------------------------------------------*/

    public void vendorSend(byte[] dst, short units, short opcode, byte[] data, boolean isGroup, List<Integer> groups) {
        command(dst, units, (byte) 0, (opcode | VENDOR_OPCODE) & 0xffff, data, isGroup, groups);
    }

    /*----------------------------------------------- receiving ----------------------------------------------*/

    /**
     * Takes one data event (see the class comment): macChannel 1 when it came on CHANNEL_MAC,
     * len the bytes of data that count, toAll when its address is the broadcast one. A frame
     * that is too short, of an unknown kind or with an unknown address type is dropped.
     */
    public void dispatchPacket(byte macChannel, byte[] data, short len, boolean toAll) {
        int p = (macChannel == 1) ? 13 : 6;
        if (data == null || len > data.length || len < p + 5) {
            PlLog.e(TAG, "dispatchPacket len err " + len);
            return;
        }
        byte kind = data[p];
        short units = Util.byte2short(data, p + 2);
        byte srcType = data[p + 4];
        int addrLen = (srcType == ADDR_VADDR) ? 4 : (srcType == ADDR_MAC) ? 6 : -1;
        if (addrLen < 0) {
            PlLog.e(TAG, "dispatchPacket address type err " + srcType);
            return;
        }
        p += 5;
        int groupCount = 0;
        if (kind == FRAME_GROUP_COMMAND) {
            // a missing count byte makes the length check below fail
            groupCount = (len > p + addrLen) ? (data[p + addrLen] & 0xff) + 1 : len;
        }
        if (len < p + addrLen + groupCount + 2) {
            PlLog.e(TAG, "dispatchPacket len err " + len);
            return;
        }
        byte[] src = Arrays.copyOfRange(data, p, p + addrLen);
        p += addrLen;
        List<Integer> groups = new ArrayList<>();
        for (int i = 1; i < groupCount; i++) {
            groups.add(data[p + i] & 0xff);
        }
        p += groupCount;
        short opcode = Util.byte2short(data, p);
        byte[] params = Arrays.copyOfRange(data, p + 2, len);

        switch (kind) {
            case FRAME_COMMAND:
            case FRAME_GROUP_COMMAND: {
                byte[] target = (macChannel == 1) ? Arrays.copyOfRange(data, 6, 12) : Arrays.copyOfRange(data, 1, 5);
                // on the MAC channel the event's address is always the broadcast one: the MAC decides
                boolean all = isBroadcast(target) || (toAll && macChannel != 1);
                commandHeard(kind == FRAME_GROUP_COMMAND, target, all, srcType, src, units, opcode, params, groups);
                break;
            }
            case FRAME_STATUS:
                status(srcType, src, units, opcode, params);
                break;
            default:
                PlLog.e(TAG, "dispatchPacket unknown frame " + kind);
                break;
        }
    }

    /**
     * A command this phone sent (its own address as the sender) is mirrored as local control;
     * one heard from another controller updates the cache as theirs.
     */
    private void commandHeard(boolean toGroups, byte[] target, boolean toAll, byte srcType, byte[] src, short units, short opcode,
                              byte[] params, List<Integer> groups) {
        MeshService service = MeshService.getInstance();
        MeshCallback cb = service.mCallback != null ? service.mCallback : NO_CALLBACK;
        if (srcType == ADDR_VADDR && Util.byte_equal(src, MeshService.own_vAddr, 0, 4)) {
            if (toGroups) {
                for (Integer g : groups) {
                    mirror(null, units, opcode, params, (byte) 0, true, g.byteValue());
                }
            } else {
                mirror(target, units, opcode, params, (byte) 0, false, (byte) 0);
            }
            return;
        }
        if ((opcode & VENDOR_OPCODE) != 0) {
            cb.onVendorDataReceived(srcType, src, (short) (opcode & 0x7fff), params, toGroups ? groups : null);
            return;
        }
        if (opcode == DEVICE_CONFIG_CHANGED) {
            cb.onDeviceConfigChanged(params);
            return;
        }
        if (opcode == STORAGE_SET + 1) {
            // mesh storage another phone sets for everyone, kept as the phone's
            StorageReceiver.handleMeshPhoneData(params);
            return;
        }
        if (toGroups) {
            if (MeshService.libCaclStatus) {
                HandleStatus.getInstance().recvGroupCmdFromOtherDevice(groups, opcode, params);
            }
            UploadStatus.getInstance().recvGroupCmdFromOtherDevice(groups, opcode, params);
            return;
        }
        DeviceBean bean = service.getDeviceBean(target);
        String btAddr = (target.length == 6) ? Util.byte2BtAddr(target, 0, 6) : (bean != null ? bean.btAddrStr : null);
        if (MeshService.libCaclStatus) {
            HandleStatus.getInstance().recvNoGroupCmdFromOtherDevice(btAddr, units, toAll, opcode, params);
        }
        UploadStatus.getInstance().recvNoGroupCmdFromOtherDevice(btAddr, units, toAll, opcode, params);
    }

    private static int unitIndex(short units) {
        return (units & 0xffff) == 0 ? 0 : Integer.numberOfTrailingZeros(units & 0xffff);
    }

    /** Reads a status's fields in order; past its end a field reads 0 and the rest is empty. */
    private static class Fields {
        private final byte[] d;
        private int p;

        Fields(byte[] d) { this.d = d; }

        byte b() { return p < d.length ? d[p++] : 0; }

        short s() { return (short) ((b() & 0xff) | (b() << 8)); }

        int i() { return (s() & 0xffff) | (s() << 16); }

        float f() { return Float.intBitsToFloat(i()); }

        byte[] bytes(int n) {
            byte[] r = Arrays.copyOfRange(d, Math.min(p, d.length), Math.min(p + n, d.length));
            p += n;
            return r;
        }

        byte[] rest() { return bytes(Math.max(0, d.length - p)); }

        String text() { return Util.FromUtf8(rest()); }
    }

    private void status(byte srcType, byte[] src, short units, short opcode, byte[] params) {
        MeshService service = MeshService.getInstance();
        MeshCallback cb = service.mCallback != null ? service.mCallback : NO_CALLBACK;
        DeviceBean bean = service.getDeviceBeanByType(srcType, src);
        String btAddr = bean != null ? bean.btAddrStr : (srcType == ADDR_MAC ? Util.byte2BtAddr(src, 0, 6) : null);
        if (btAddr != null) {
            UploadStatus.getInstance().recvNoGroupCmdFromOtherDevice(btAddr, units, false, opcode, params);
        }
        if ((opcode & VENDOR_OPCODE) != 0) {
            cb.onVendorDataReceived(srcType, src, (short) (opcode & 0x7fff), params, null);
            return;
        }
        Fields f = new Fields(params);
        byte deviceId = (byte) unitIndex(units);
        boolean cached = MeshService.libCaclStatus && bean != null;
        int op = opcode & 0xffff;
        switch (op) {
            case ONOFF_STATUS:
                if (cached) HandleStatus.getInstance().singleControlHandler(btAddr, units, HandleStatus.MULTI_CONTROL_TYPE_ONOFF, params);
                else cb.onOnoffStatus(srcType, src, (byte) 0, f.b(), null);
                break;
            case LEVEL_STATUS:
                if (cached) HandleStatus.getInstance().singleControlHandler(btAddr, units, HandleStatus.MULTI_CONTROL_TYPE_LEVEL, params);
                else cb.onLevelStatus(srcType, src, (byte) 0, f.s());
                break;
            case CTL_STATUS:
                if (cached) HandleStatus.getInstance().singleControlHandler(btAddr, units, HandleStatus.MULTI_CONTROL_TYPE_CTL, params);
                else cb.onCTLStatus(srcType, src, (byte) 0, f.s(), f.s(), f.s());
                break;
            case HSL_STATUS:
                if (cached) {
                    HandleStatus.getInstance().singleControlHandler(btAddr, units, HandleStatus.MULTI_CONTROL_TYPE_HSL, params);
                } else {
                    short lightness = f.s(), hue = f.s();
                    cb.onHSLStatus(srcType, src, (byte) 0, hue, f.s(), lightness);
                }
                break;
            case SCENE_STATUS: {
                byte sceneId = f.b(), toggled = f.b(), onoff = f.b();
                if (toggled != 0) {
                    cb.onSceneToggleStatus(srcType, src, sceneId, toggled, onoff);
                } else if (cached) {
                    HandleStatus.getInstance().singleControlHandler(btAddr, units, HandleStatus.MULTI_CONTROL_TYPE_SCENE_RECALL, params);
                } else {
                    cb.onSceneRecallStatus(srcType, src, sceneId, toggled, onoff);
                }
                break;
            }
            case TRANSITION + 4: {
                f.b();
                int steps = f.i();
                cb.onLightDefaultTransitionTimeChanged(srcType, src, f.b(), steps);
                break;
            }
            case LIGHTNESS_RANGE + 4:
                f.b();
                cb.onLightnessRangeChanged(srcType, src, deviceId, f.s(), f.s());
                break;
            case POWERUP + 4:
                f.b();
                cb.onPowerupStateChanged(srcType, src, f.b(), f.rest());
                break;
            case SCENE_REG_STATUS: {
                byte result = f.b();
                byte current = f.b();
                List<Integer> scenes = new ArrayList<>();
                for (int n = f.b() & 0xff; n > 0; n--) {
                    scenes.add(f.b() & 0xff);
                }
                cb.onSceneRegStatus(srcType, src, result, current, scenes);
                break;
            }
            case SCENE_STORE_STATUS:
            case SCENE_STORE_PARAM_STATUS:
                cb.onSceneRegStoreStatus(srcType, src, f.b(), f.b(), f.b());
                break;
            case SCENE_DELETE_STATUS:
                cb.onSceneRegDeleteStatus(srcType, src, f.b(), f.b(), f.b());
                break;
            case SCENE_GET_STATUS:
                cb.onSceneGetStatus(srcType, src, f.b(), f.i(), f.i(), f.s(), f.rest());
                break;
            case ADV_SCENE + 4:
                f.b();
                cb.onAdvancedSceneStatus(srcType, src, f.rest());
                break;
            case ADV_SCENE_CHANGED:
                f.b();
                cb.onAdvancedSceneChanged(f.b(), f.rest());
                break;
            case LIGHT_MODE + 4:
            case LIGHT_MODE_DATA + 3:
            case LIGHT_MODE_DELETE + 3:
            case LIGHT_MODE_RUN + 4:
            case LIGHT_MODE_PREVIEW + 3:
            case LIGHT_MODE_DATA_PREVIEW + 3:
                cb.onLightModeRunningStatus(srcType, src, f.b(), f.b(), f.b());
                break;
            case TIME + 4:
                f.b();
                cb.onTimeStatus(srcType, src, f.b(), f.b(), f.b(), f.b(), f.b(), f.b(), f.s(), f.b(), f.b(), f.b());
                break;
            case TIME_SYNC + 3: {
                f.b();
                byte tz = f.b(), hour = f.b();
                short minute = f.s();
                byte second = f.b(), weekday = f.b(), prop = f.b(), type = f.b();
                cb.onTimeStatus(srcType, src, prop, second, minute, hour, 0, 0, 0, weekday, tz, type);
                break;
            }
            case SCHEDULE_LIST: {
                f.b();
                int offset = f.b() & 0xff;
                List<ScheduleParameter> list = new ArrayList<>();
                for (int n = f.b() & 0xff; n > 0; n--) {
                    ScheduleParameter s = new ScheduleParameter();
                    s.index = f.b(); s.pattern = f.b(); s.day = f.b(); s.hour = f.b(); s.minute = f.b(); s.cmd = f.b();
                    s.cmdLen = f.b(); s.app = f.b(); s.tag = f.b(); s.first = f.b(); s.next = f.b(); s.type = f.b();
                    s.payload = f.bytes(f.b() & 0xff);
                    list.add(s);
                }
                cb.onScheduleList(srcType, src, offset, list);
                break;
            }
            case SCHEDULE_STATUS:
                cb.onScheduleStatus(srcType, src, f.b());
                break;
            case ASTRO + 4: {
                byte result = f.b();
                f.b();
                byte offsetType = f.b();
                f.b();
                float longitude = f.f(), latitude = f.f();
                byte sunrise = f.b();
                cb.onAstroStatus(srcType, src, result, offsetType, sunrise, longitude, latitude, f.b());
                break;
            }
            case ASTRO_REG + 4: {
                byte result = f.b();
                f.b();
                List<DeviceBean.AstroClock> clocks = new ArrayList<>();
                for (int n = f.b() & 0xff; n > 0; n--) {
                    DeviceBean.AstroClock c = new DeviceBean.AstroClock();
                    c.funcId = f.b() & 0xff;
                    c.index = f.b() & 0xff;
                    c.offsetMinute = f.s();
                    c.funcPara = f.bytes(6);
                    clocks.add(c);
                }
                cb.onAstroRegStatus(srcType, src, result, clocks);
                break;
            }
            case DYNAMIC + 4:
                f.b();
                cb.onDynamicStatus(srcType, src, f.b(), f.b(), f.b(), f.i(), f.i(), f.i(), f.i(), f.i(), f.i());
                break;
            case DAY_NIGHT + 4:
                f.b();
                cb.onDayNightStatus(srcType, src, f.b(), f.i(), f.i(), f.i(), f.i(), f.i(), f.i());
                break;
            case CLIENT_CONTROL + 4: {
                byte result = f.b();
                f.b();
                cb.onClientControlTargetStatus(srcType, src, result, f.b(), f.rest());
                break;
            }
            case CONDITION + 4:
                f.b();
                cb.onSensorRawDataReceived(srcType, src, f.rest());
                break;
            case CHANNEL_CONFIG + 4: {
                f.b();
                short creator = f.s();
                List<ChannelConfigParameter> list = new ArrayList<>();
                while (f.p + 4 <= params.length) {
                    ChannelConfigParameter c = new ChannelConfigParameter();
                    c.channel = f.b();
                    c.config = f.b();
                    c.address = f.s();
                    list.add(c);
                }
                cb.onChannelConfigStatus(srcType, src, list.size(), creator, list);
                break;
            }
            case CHANNEL_MSG + 4:
                f.b();
                cb.onChannelMsgReceived(btAddr != null ? btAddr : Util.byte2HexStr(src), srcType, f.rest());
                break;
            case GROUPS + 4: {
                f.b();
                int index = f.b() & 0x1f;
                byte[] mask = f.bytes(32);
                if (bean != null) {
                    while (bean.unitInfoList.size() <= deviceId) {
                        bean.unitInfoList.add(new DeviceBean.UnitInfo());
                    }
                    List<Integer> groupList = bean.unitInfoList.get(deviceId).groupList;
                    groupList.clear();
                    for (int g = 0; g < mask.length * 8; g++) {
                        if ((mask[g / 8] & (1 << (g % 8))) != 0) groupList.add(g);
                    }
                }
                cb.onGroupStatus(srcType, src, deviceId, index < mask.length ? mask[index] : 0, bean);
                break;
            }
            case MESH_NAME + 4:
                f.bytes(2);
                cb.onMeshNameChanged(srcType, src, deviceId, f.text());
                break;
            case DEVICE_NAME + 4:
                f.bytes(2);
                cb.onDeviceNameChanged(srcType, src, deviceId, f.text());
                break;
            case UNIT_NAME + 4: {
                f.b();
                int unit = f.b() & 0xff;
                f.b();
                cb.onUnitNameChanged(srcType, src, deviceId, unit, f.text());
                break;
            }
            case GROUP_NAME + 4: {
                f.b();
                int group = f.b() & 0xff;
                int version = f.s() & 0xffff;
                f.b();
                String name = f.text();
                GroupNameManagement.getInstance().onGroupNameChanged(group, version, name);
                cb.onGroupNameChanged(srcType, src, deviceId, group, name);
                break;
            }
            case DEVICE_EXIT + 3:
                cb.onDeviceExited(srcType, src, deviceId);
                break;
            case DEVICE_DELETE + 3:
                cb.onDeviceDeleted(srcType, src, deviceId);
                break;
            case DEVICE_REBOOT + 3:
                cb.onDeviceRebooted(srcType, src, deviceId);
                break;
            case CHANGE_MESH + 3:
                cb.onDeviceMeshChanged(srcType, src, deviceId);
                break;
            case DEBUG + 4: {
                f.b();
                DbgInfo info = new DbgInfo();
                info.addr = src;
                info.flag = f.bytes(f.b() & 0xff);
                info.received = f.i();
                info.sent = f.i();
                cb.onDbgInfo(info);
                break;
            }
            case HISTORY + 4: {
                f.b();
                List<StatusChangeRecord> history = new ArrayList<>();
                for (int n = f.b() & 0xff; n > 0; n--) {
                    StatusChangeRecord r = new StatusChangeRecord();
                    r.time = f.i();
                    r.opcode = f.s();
                    r.value = f.bytes(f.b() & 0xff);
                    history.add(r);
                }
                cb.onStatusChangeHistory(srcType, src, history);
                break;
            }
            case BATTERY + 4:
                f.b();
                cb.onBatteryCacheStatus(srcType, src, f.rest());
                break;
            case IP_SETTING + 4:
                f.b();
                cb.onIpSettingGet(srcType, src, f.rest());
                break;
            case IP_SET_STATUS:
                f.b();
                cb.onIpSetStatus(srcType, src, f.b());
                break;
            case IP_CURRENT + 4:
                f.b();
                cb.onIpCurrentGet(srcType, src, f.rest());
                break;
            case THIRD_ADDR + 4:
                f.b();
                cb.on3rdBtAddrStatus(srcType, src, f.b(), f.rest());
                break;
            case COMPOSITION + 4:
                f.b();
                if (bean != null) {
                    bean.appId = f.s();
                    bean.companyId = f.s();
                    bean.productId = f.s();
                    bean.profileVer = f.b();
                    bean.supportStorage = f.b() != 0;
                    bean.unitNum = f.b();
                    while (bean.unitInfoList.size() < bean.unitNum) {
                        bean.unitInfoList.add(new DeviceBean.UnitInfo());
                    }
                    for (int u = 0; u < bean.unitNum; u++) {
                        DeviceBean.UnitInfo unit = bean.unitInfoList.get(u);
                        unit.functionId = f.b();
                        if (!unit.functionList.contains(unit.functionId)) {
                            unit.functionList.add(unit.functionId);
                        }
                    }
                    // a product the attribute table does not know yet is learned from it
                    AttributesManagement.getInstance().add(bean);
                }
                cb.onComposDataStatus(srcType, src, bean);
                break;
            case STORAGE_DATA:
                StorageReceiver.handleDataReport(bean, params, btAddr == null ? "" : btAddr);
                break;
            case STORAGE_RESULT:
                StorageReceiver.handleStoreResult(bean, params, btAddr == null ? "" : btAddr);
                break;
            case SENSOR_SETTING + 4: {
                f.b();
                byte property = f.b(), setting = f.b(), access = f.b();
                short value = f.s();
                DeviceBean.SensorCadence cadence = null;
                if (params.length >= 16) {
                    cadence = new DeviceBean.SensorCadence();
                    cadence.publishPeriod = value & 0xffff;
                    cadence.minInterval = f.s();
                    cadence.fastLow = f.s();
                    cadence.fastHigh = f.s();
                    cadence.deltaDown = f.s();
                    cadence.deltaUp = f.s();
                }
                cb.onSensorSettingChanged(srcType, src, property, setting, access, value, cadence);
                break;
            }
            case MOTION_LIMIT + 4: {
                byte result = f.b();
                List<MotionActiveLimit> limits = new ArrayList<>();
                for (int n = f.b() & 0xff; n > 0; n--) {
                    MotionActiveLimit l = new MotionActiveLimit();
                    l.unit = f.b();
                    l.limit = f.s();
                    l.token = f.bytes(f.b() & 0xff);
                    l.onHour = f.b();
                    l.onMinute = f.b();
                    l.offHour = f.b();
                    l.offMinute = f.b();
                    limits.add(l);
                }
                cb.onSensorMotionActiveLimit(srcType, src, result, limits);
                break;
            }
            case MOTION_STEP + 4: {
                byte presetId = f.b();
                byte setId = f.b(), propertyId = f.b();
                cb.onSensorMotionStepSettingChanged(srcType, src, propertyId, setId, presetId, f.s(), f.s(), f.s(), f.s(), f.s(),
                        f.s(), f.s(), f.s(), f.s());
                break;
            }
            case LUX + 4: {
                f.b();
                byte presetId = f.b();
                byte propertyId = f.b();
                cb.onSensorLuxTargetChanged(srcType, src, propertyId, presetId, f.s() & 0xffff, f.s() & 0xffff);
                break;
            }
            case SENSOR_DATA + 4:
                cb.onSensorDataReceived(srcType, src, f.b(), f.rest());
                break;
            case RECONFIG_KEEP_SETTING + 3:
                cb.onReconfigKeepSettingStatus(srcType, src);
                break;
            default:
                PlLog.d(TAG, "status unhandled " + Integer.toHexString(op) + " " + Util.byte2HexStr(params));
                break;
        }
    }
}
