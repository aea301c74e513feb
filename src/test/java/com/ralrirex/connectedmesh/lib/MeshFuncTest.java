/*
 * Exercises MeshService's public API end to end against a MeshDevice light, and feeds hand-built
 * packets into MeshFunc.dispatchPacket, checking the MeshCallback events that result. The
 * MeshServiceCase base supplies mesh, the events list and the await and expect helpers. The
 * recorder turns each callback into one event string through log, naming the callback and listing
 * chosen arguments. The first test joins a mesh and walks through every command family. The second
 * checks outgoing frame bytes and which incoming packets are handled or dropped. The last two call
 * DeviceBean, HandleStatus and Util directly.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.HandleStatus;
import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import standin.mesh.MeshDevice;

/** MeshService calls reach the stand-in light through MeshFunc, and its statuses come back as events. */
@RunWith(RobolectricTestRunner.class)
public class MeshFuncTest extends MeshServiceCase {
    private static final byte[] HOME = {1, 2, 3, 4}, PWD = {5, 6, 7, 8}, VADDR = {0x10, 0, 0, 0};
    private static final String ADDRESS = "F0:AC:D7:00:00:01";
    private static final byte[] MAC = Util.hexStringToBytesInv(ADDRESS);

    /**
     * Byte arrays print as hex, so {7, 8} appears as 0708, and VADDR appears as 10000000.
     */
    private final MeshCallback recorder = new MeshCallback() {
        @Override public void onOnoffStatus(byte t, byte[] u, byte f, byte on, List<Integer> g) { log("onoff", t, on); }
        @Override public void onLevelStatus(byte t, byte[] u, byte on, short v) { log("level", t, v & 0xffff); }
        @Override public void onCTLStatus(byte t, byte[] u, byte d, short l, short temp, short duv) { log("ctl", temp & 0xffff); }
        @Override public void onHSLStatus(byte t, byte[] u, byte on, short h, short s, short l) { log("hsl", h, s, l); }
        @Override public void onSceneRegStoreStatus(byte t, byte[] u, byte st, byte id, byte tt) { log("sceneStore", st, id); }
        @Override public void onSceneToggleStatus(byte t, byte[] u, byte id, byte tg, int on) { log("sceneToggle", id, tg, on); }
        @Override public void onAdvancedSceneStatus(byte t, byte[] u, byte[] d) { log("advScene", d); }
        @Override public void onScheduleStatus(byte t, byte[] u, byte r) { log("schedule", r); }
        // This override and those for channels, groups and history log only the first list entry,
        // so each needs a non-empty list.
        @Override public void onScheduleList(byte t, byte[] u, int o, List<MeshFunc.ScheduleParameter> l) { log("scheduleList", l.size(), l.get(0).hour); }
        @Override public void onAstroStatus(byte t, byte[] u, byte s, byte ot, byte o, float lo, float la, byte d) { log("astro", lo, la, o, d); }
        @Override public void onDynamicStatus(byte t, byte[] u, byte f, byte m, byte r, int rep, int on, int off, int p, int b, int c) { log("dynamic", f, m, r, rep, c); }
        @Override public void onDayNightStatus(byte t, byte[] u, byte m, int a, int w, int c, int f, int cy, int s) { log("dayNight", m, a, s); }
        @Override public void onSensorRawDataReceived(byte t, byte[] u, byte[] raw) { log("condition", raw); }
        @Override public void onLightModeRunningStatus(byte t, byte[] u, byte f, byte mode, byte p) { log("lightMode", mode, p); }
        @Override public void onChannelConfigStatus(byte t, byte[] u, int n, int c, List<MeshFunc.ChannelConfigParameter> l) { log("channels", n, c, l.get(0).address); }
        @Override public void onChannelMsgReceived(String name, byte t, byte[] p) { log("channelMsg", name, p); }
        @Override public void onLightnessRangeChanged(byte t, byte[] u, byte d, short min, short max) { log("range", min & 0xffff, max & 0xffff); }
        @Override public void onClientControlTargetStatus(byte t, byte[] u, byte s, byte g, byte[] a) { log("client", s, g, a); }
        @Override public void onGroupStatus(byte t, byte[] u, byte d, byte m, DeviceBean b) { log("group", m, b.unitInfoList.get(0).groupList); }
        @Override public void onGroupNameChanged(byte t, byte[] u, byte d, int i, String n) { log("groupName", i, n); }
        // For the counters, only whether received and sent are positive is checked.
        @Override public void onDbgInfo(MeshFunc.DbgInfo i) { log("dbg", i.addr, i.flag, i.received > 0, i.sent > 0); }
        @Override public void onStatusChangeHistory(byte t, byte[] u, List<MeshFunc.StatusChangeRecord> h) { log("history", h.get(0).opcode); }
        @Override public void onBatteryCacheStatus(byte t, byte[] u, byte[] p) { log("battery", p); }
        @Override public void onIpSetStatus(byte t, byte[] u, byte ok) { log("ipSet", ok); }
        @Override public void onIpCurrentGet(byte t, byte[] u, byte[] ip) { log("ip", ip); }
        @Override public void onBeaconConfig(byte[] a, int r) { log("beaconConfig", a, r); }
        @Override public void onBeaconCheck(byte[] a, int major, int minor, int rssi, byte[] d) { log("beacon", a, major, minor, d); }
        @Override public void onDeviceDeleted(byte t, byte[] u, byte d) { log("deleted", t, u); }
        @Override public void onDeviceExited(byte t, byte[] u, byte d) { log("exited", t, u); }
        @Override public void onDeviceMeshChanged(byte t, byte[] u, byte d) { log("meshChanged", t, u); }
        @Override public void onVendorDataReceived(byte t, byte[] a, short op, byte[] p, List<Integer> g) { log("vendor", t, a, op, p, g); }
        @Override public void cmdToDeviceChangeStatus(String a, short unit, short op, byte[] d) { log("toDevice", a, op); }
        @Override public void cmdToGroupsChangeStatus(List<Integer> g, short op, byte[] d) { log("toGroups", g, op); }
        // With BLE transmission off, generated frames arrive here as out events.
        @Override public void onDataGenerated(byte[] data) { log("out", data); }
    };

    @Override
    protected MeshCallback recorder() {
        return recorder;
    }

    @Test
    public void everyFamilyRoundTripsThroughTheStandInLight() throws Exception {
        MeshDevice light = new MeshDevice(ADDRESS, HOME, PWD, VADDR);
        // The light was built with the same HOME and PWD that are set here as the mesh info.
        mesh.API_set_mesh_info(HOME, PWD, (byte) 0);
        light.advertise();
        // The join call must be accepted at once; the connection itself is awaited next.
        assertEquals(Util.PL_OK, mesh.API_central_join_mesh());
        await(() -> MeshService.connection_st && MeshService.own_vAddr[0] == 0x12);
        // pingAll puts the light in the device list. composGet then sets its unit count, and the
        // commands below address unit 0.
        mesh.pingAll();
        await(() -> mesh.API_get_device_by_vaddr(VADDR) != null);
        mesh.composGet(VADDR, 0);
        await(() -> mesh.API_get_device_by_vaddr(VADDR).unitNum == 1);

        // Each row holds a label, the call, and the event its status must produce. Rows run in
        // order and share the light's state, so the delta row's 266 is the HSL lightness of 300
        // minus 34, not the level row's 1234 minus 34.
        Object[][] families = {
                {"on/off", (Runnable) () -> mesh.onoffSet(VADDR, 0, true, 0, 0, (byte) 0), "onoff 2 1"},
                {"level", (Runnable) () -> mesh.levelSet(VADDR, 0, (short) 1234, 0, 0, (byte) 0), "level 2 1234"},
                {"CTL", (Runnable) () -> mesh.ctlTemperatureSet(VADDR, 0, 3000, 0, 0, (byte) 0), "ctl 3000"},
                {"HSL", (Runnable) () -> mesh.hslSet(VADDR, 0, (short) 100, (short) 200, (short) 300, (byte) 0), "hsl 100 200 300"},
                {"delta", (Runnable) () -> mesh.levelDeltaSet(VADDR, 0, -34, (byte) 0), "level 2 266"},
                {"toggle", (Runnable) () -> mesh.onoffToggle(VADDR, 0, (byte) 0), "onoff 2 0"},
                {"scene", (Runnable) () -> mesh.sceneAdd(VADDR, 0, (byte) 5, 0, (short) 0, (byte) 0), "sceneStore 0 5"},
                {"scene toggle", (Runnable) () -> mesh.sceneToggle(VADDR, 0, (byte) 0, 5, 0, (byte) 0), "sceneToggle 5 1 0"},
                {"advanced scene", (Runnable) () -> mesh.advancedSceneControl(VADDR, new byte[]{7, 8}), "advScene 0708"},
                {"schedule", (Runnable) () -> mesh.scheduleSet(VADDR, 0, (byte) 1, (byte) 18, (byte) 30, (byte) 1, (byte) 1,
                        (byte) 0, (byte) 0, new byte[]{1}, (byte) 1, (byte) 0, (byte) 0, (byte) 0), "schedule 0"},
                {"schedule list", (Runnable) () -> mesh.scheduleGet(VADDR, 0), "scheduleList 1 18"},
                {"astro", (Runnable) () -> mesh.astroSet(VADDR, 0, true, (byte) 1, (byte) 1, 114.5f, 22.25f, (byte) 10, (byte) -10),
                        "astro 114.5 22.25 10 -10"},
                {"dynamic", (Runnable) () -> mesh.dynamicSet(VADDR, 0, true, (byte) 2, (byte) 3, 4, 5, 6, 7, 8, 9, (byte) 0),
                        "dynamic 1 2 3 4 9"},
                {"day/night", (Runnable) () -> mesh.dynamicDayNightSet(VADDR, 0, 2700, 50, 4000, 100, 6500, 10, (byte) 1),
                        "dayNight 1 2700 10"},
                {"condition", (Runnable) () -> {
                    // The value 300 appears in the expected raw data as 2c01, low byte first,
                    // between index 1 and type 2 at the start and the action byte 09 at the end.
                    MeshFunc.ConditionParameter c = new MeshFunc.ConditionParameter();
                    c.index = 1;
                    c.type = 2;
                    c.value = 300;
                    c.action = new byte[]{9};
                    mesh.conditionSet(VADDR, 0, c, (byte) 0);
                }, "condition 01022c01000009"},
                {"light mode", (Runnable) () -> mesh.lightModeControl(VADDR, (byte) 3, (byte) 1, (byte) 1), "lightMode 3 1"},
                {"channels", (Runnable) () -> mesh.channelSet(VADDR, 0, (short) 7, new byte[]{1, 0, 0x22, 0x11}, (byte) 0),
                        "channels 1 7 4386"},
                {"channel message", (Runnable) () -> mesh.channelOnoffSet((byte) 2, (byte) 1, VADDR), "channelMsg " + ADDRESS + " 010201"},
                {"lightness range", (Runnable) () -> mesh.configLightnessRangeSet(VADDR, 0, (short) 100, (short) 60000, (byte) 0),
                        "range 100 60000"},
                {"client control", (Runnable) () -> mesh.clientControlTargetSet(VADDR, 0, (byte) 1, new byte[]{0x20, 0}, (byte) 4),
                        "client 0 4 2000"},
                {"groups", (Runnable) () -> mesh.addGroups(VADDR, 0, 5, (byte) 0), "group 32 [5]"},
                {"group name", (Runnable) () -> mesh.groupNameSet(VADDR, (byte) 5, (short) 2, Util.toUtf8("Hall"), (byte) 0),
                        "groupName 5 Hall"},
                {"debug info", (Runnable) () -> mesh.dbgGet(new byte[]{1}), "dbg 10000000 01 true true"},
                {"history", (Runnable) () -> mesh.getStatusChangeHistory(VADDR), "history 833"},
                {"battery", (Runnable) () -> mesh.getBatterCache(VADDR), "battery 5ab80b"},
                {"IP set", (Runnable) () -> mesh.setIpStatic(VADDR, new byte[]{(byte) 192, (byte) 168, 1, 9}, (byte) 1), "ipSet 1"},
                {"IP info", (Runnable) () -> mesh.getIpInfo(VADDR), "ip c0a80109"},
                {"beacon config", (Runnable) () -> mesh.setMeshBeacon(VADDR, (byte) 1, (short) 0x1234, (byte) 2, new byte[]{9, 9},
                        new byte[]{1, 2, 3, 4}, (byte) 1), "beaconConfig 10000000 0"},
                {"beacon check", (Runnable) () -> mesh.getMeshBeacon(new byte[]{9, 9}), "beacon 10000000 2 4660 0909"},
                {"change mesh", (Runnable) () -> mesh.changeMesh(VADDR, (byte) 0, 77, PWD, (byte) 0, (byte) 0), "meshChanged 1 10000000"},
                {"delete (by MAC)", (Runnable) () -> mesh.deleteDevice(MAC, 0, (byte) 0), "deleted 1 10000000"},
                {"exit", (Runnable) () -> mesh.exitDevice(VADDR), "exited 1 10000000"},
        };
        // Other worked values: channels logs address 4386, which is 0x1122 from the bytes 0x22,
        // 0x11 read low byte first. Beacon check logs 4660, the 0x1234 given to setMeshBeacon. IP
        // info logs c0a80109, the bytes 192, 168, 1, 9 set by the row before.
        for (Object[] family : families) {
            // The frame count is taken before each call, so the wait below needs a frame from this
            // call and not one left over from an earlier row.
            int sent = light.frames.size();
            ((Runnable) family[1]).run();
            await(() -> light.frames.size() > sent);
            expect((String) family[2]);
        }
        // the statuses of light control also reach UploadStatus
        assertTrue(events.contains("toDevice " + ADDRESS + " 836"));
    }

    /** One data event as MeshCommon hands it on: {3, address[4], channel, frame...}. */
    private static byte[] event(int channel, byte[] address, int... frame) {
        // Six header bytes come before the frame, and each int of the frame is cut to a byte.
        byte[] data = new byte[6 + frame.length];
        data[0] = 3;
        System.arraycopy(address, 0, data, 1, 4);
        data[5] = (byte) channel;
        for (int i = 0; i < frame.length; i++) {
            data[6 + i] = (byte) frame[i];
        }
        return data;
    }

    /** Hands a data event to MeshFunc as MeshCommon does. */
    private static void in(byte[] data) {
        // Channel 0x14 is dispatched with type 1 and every other channel with 0. The last argument
        // is true when the four address bytes equal the broadcast address.
        MeshFunc.getInstance().dispatchPacket((byte) (data[5] == 0x14 ? 1 : 0), data, (short) data.length,
                Util.byte_equal(MeshService.broadcast_addr, data, 1, 4));
    }

    @Test
    public void framesGoOutAndComeInByTheLayout() {
        // A known device with unit 0 in group 5, so that group traffic and frames addressed to its
        // MAC can find it.
        DeviceBean bean = new DeviceBean();
        bean.btAddrStr = ADDRESS;
        bean.vAddr = VADDR;
        bean.unitInfoList.add(new DeviceBean.UnitInfo());
        bean.unitInfoList.get(0).groupList.add(5);
        mesh.API_get_list().add(bean);
        // Frames whose source is this address count as this phone's own, which the mirrored case
        // below relies on.
        MeshService.own_vAddr = new byte[]{0x10, 0, 0, 1};
        MeshFunc func = MeshFunc.getInstance();
        byte[] bcast = MeshService.broadcast_addr;

        // out: to one device acknowledged (833), to a group unacknowledged (834) and mirrored at once,
        // to a MAC on channel 0x14
        mesh.setDataTransmitByBLE(false);
        mesh.onoffSet(VADDR, 0, true, 0, 0, (byte) 0);
        mesh.onoffSetGroup((byte) 5, false, 0, 0, (byte) 0);
        mesh.onoffToggle(MAC, 0, (byte) 0);
        mesh.conditionSetGroup((byte) 5, new MeshFunc.ConditionParameter(), (byte) 0);
        // Only the group command is echoed right away, as a local onoff and a toGroups event; the
        // acknowledged device command produces only its frame.
        assertEquals(Arrays.asList(
                "out 031000000020030001000110000001410301000000000000000000",
                "out 03ffffffff200400000001100000010105420300000000000000000000",
                "onoff 1 0", "toGroups [5] 834",
                "out 03ffffffff14010000d7acf020030001000110000001450300",
                "out 03ffffffff2004000000011000000101050205000000000000"), events);
        events.clear();

        // in: another controller's command to the device's MAC updates its cache
        in(new byte[]{3, -1, -1, -1, -1, 0x14, 1, 0, 0, -41, -84, -16, 0x20, 3, 0, 1, 0, 1, 0x20, 0, 0, 0, 0x41, 3, 1});
        // Unit 0 of the known device is now on.
        assertTrue(bean.unitInfoList.get(0).onoff);
        // one to group 5 too; one of this phone's own frames is mirrored as local control
        in(event(0x20, bcast, 4, 0, 0, 0, 1, 0x20, 0, 0, 0, 1, 5, 0x41, 3, 0));
        in(event(0x20, VADDR, 3, 0, 1, 0, 1, 0x10, 0, 0, 1, 0x45, 3));
        // statuses: a vendor opcode (bit 15), and a device not in the list reports straight to the event
        in(event(0x20, bcast, 5, 0, 1, 0, 1, 0x10, 0, 0, 0, 1, 0x80, 1, 2));
        in(event(0x20, bcast, 5, 0, 1, 0, 1, 0x30, 0, 0, 0, 0x44, 3, 1));
        // Events follow the input order. The MAC command gives onoff plus toDevice, the group
        // command gives onoff plus toGroups, and the own frame gives onoff plus toDevice. Then
        // come the vendor status, whose group list is null, and the unknown device's onoff.
        assertEquals(Arrays.asList("onoff 2 1", "toDevice " + ADDRESS + " 833", "onoff 1 0", "toGroups [5] 833",
                "onoff 2 0", "toDevice " + ADDRESS + " 837", "vendor 1 10000000 1 0102 null", "onoff 1 1"), events);
        events.clear();

        // dropped: a length beyond the data, a frame too short, an unknown address type, an unknown
        // kind, a group command without its group count
        func.dispatchPacket((byte) 0, event(0x20, bcast, 5, 0, 1, 0, 1, 0x10, 0, 0, 0, 0x44, 3, 1), (short) 40, false);
        func.dispatchPacket((byte) 0, event(0x20, bcast, 5, 0, 1, 0, 1, 0x10, 0, 0, 0, 0x44), (short) 16, false);
        // The address type byte is 7, where the valid frames above use 1.
        func.dispatchPacket((byte) 0, event(0x20, bcast, 5, 0, 1, 0, 7, 0x10, 0, 0, 0, 0x44, 3, 1), (short) 20, false);
        // The kind byte is 9, where the frames above use 3, 4 or 5.
        func.dispatchPacket((byte) 0, event(0x20, bcast, 9, 0, 1, 0, 1, 0x10, 0, 0, 0, 0x44, 3, 1), (short) 20, false);
        // A group command (kind 4) that ends right after its address, 15 bytes in all, so its
        // group count is missing.
        func.dispatchPacket((byte) 0, event(0x20, bcast, 4, 0, 1, 0, 1, 0x20, 0, 0, 0), (short) 15, false);
        // None of the malformed packets raises a callback.
        assertEquals(Collections.emptyList(), events);
    }

    /** A device's sensor settings and level deltas keep to the unit asked; a delta to 0 leaves a new-profile unit at 1. */
    @Test
    public void sensorSettingsAndLevelDeltasKeepToTheirUnit() {
        DeviceBean bean = new DeviceBean();
        for (int u = 0; u < 2; u++) {
            DeviceBean.SensorSetting sensor = new DeviceBean.SensorSetting();
            sensor.property = 7;
            bean.unitInfoList.add(new DeviceBean.UnitInfo());
            bean.unitInfoList.get(u).sensorList.add(sensor);
        }
        // Sensor property 7 is set on unit 1 only, so unit 0 keeps the defaults false and 0.
        bean.setSensorOnoff((byte) 7, 1, true);
        bean.setSensorSensitivity((byte) 7, 1, 40);
        assertEquals(Arrays.asList(false, 0, true, 40), Arrays.asList(bean.getSensorOnoff((byte) 7, 0),
                bean.getSensorSensitivity((byte) 7, 0), bean.getSensorOnoff((byte) 7, 1), bean.getSensorSensitivity((byte) 7, 1)));

        bean.profileVer = 1;
        bean.unitInfoList.get(0).onoff = true;
        bean.unitInfoList.get(0).level = 300;
        mesh.API_get_list().add(bean);
        int index = mesh.API_get_list().indexOf(bean);
        // 300 - 300 would give 0, but the call returns 1 for this unit, which is on.
        assertEquals(1, HandleStatus.getInstance().deviceLevelDeltaLocalHanlder(index, 0, -300));
        // an off unit stays off
        assertEquals(0, HandleStatus.getInstance().deviceLevelDeltaLocalHanlder(index, 1, 0));
    }

    /** The time zone's hour offset, whatever the default zone's short name. */
    @Test
    public void theTimeZoneIsReadFromAnyDefaultZone() {
        TimeZone before = TimeZone.getDefault();
        try {
            // Kolkata's +5:30 reads as 5, so the half hour is dropped. New York reads -5 at any
            // date, so daylight saving does not shift the value.
            for (String[] zone : new String[][]{{"UTC", "0"}, {"America/New_York", "-5"}, {"Asia/Kolkata", "5"}, {"GMT+08:00", "8"}}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone[0]));
                // The zone id is the assertion message, so a failure names its zone.
                assertEquals(zone[0], Integer.parseInt(zone[1]), Util.getTimeZone());
            }
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(before);
        }
    }
}
