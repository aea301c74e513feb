/*
 * Robolectric tests that drive MeshService through its public calls the way an app does, with
 * MeshDevice lights that advertise, join the phone's GATT server, answer pings and keep the frames
 * they receive. Each test sets the home and password, starts a join, scan, add or send, and then
 * checks the event strings that the recorder callback passes to log, using expect, await and
 * events from MeshServiceCase. Service state is also read directly: static fields such as
 * connection_st, device_num and join_mode, and PlMeshPeripheral's private GATT server, command
 * queue and permit through reflection. Storage is a singleton, so the After method switches it off
 * and a test that enables it cannot leave it on for the next one.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.storage.Storage;
import com.ralrirex.connectedmesh.lib.util.AttributesManagement;
import com.ralrirex.connectedmesh.lib.util.BluetoothCommand;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import standin.mesh.MeshDevice;

/** MeshService's calls as an app makes them, against the stand-in light. */
@RunWith(RobolectricTestRunner.class)
public class MeshServiceCallsTest extends MeshServiceCase {
    /**
     * Home id, password and the light's virtual address, four bytes each. VADDR prints as 10000000
     * in the vendor event checked below.
     */
    private static final byte[] HOME = {1, 2, 3, 4}, PWD = {5, 6, 7, 8}, VADDR = {0x10, 0, 0, 0};
    private static final String ADDRESS = "F0:AC:D7:00:00:01", OTHER = "F0:AC:D7:00:00:02";
    /**
     * Byte form of ADDRESS as returned by Util.hexStringToBytesInv, which is the form
     * getDeviceBean and discoverableControl take.
     */
    private static final byte[] MAC = Util.hexStringToBytesInv(ADDRESS);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each callback logs its name and only the arguments the tests check. A test can therefore
     * match a whole event as one string, such as "status 7" or "added F0:AC:D7:00:00:01 0".
     */
    private final MeshCallback recorder = new MeshCallback() {
        @Override public void onMeshStatusChanged(int status, String message) { log("status", status); }
        @Override public void onJoinMethodAutoSelect(int state, int value) { log("joinMethod", state, value); }
        @Override public void onDiscoverableDeviceFound(BluetoothDevice d, int rssi, int product, int level, int appearance, byte[] raw) {
            log("discoverable", d.getAddress(), level, appearance);
        }
        @Override public void onNearByDeviceFound(BluetoothDevice d, int rssi, int kind, int cid, int pid) { log("nearby", d.getAddress(), kind); }
        @Override public void onMeshDeviceFound(BluetoothDevice d, int rssi, String home, String mac, int type, byte[] raw) { log("meshDevice", home, mac); }
        @Override public void onHomeidFound(String name, String homeId, String address) { log("homeid", name, homeId); }
        @Override public void onHomeidShareSendResult(String address, int result) { log("shared", address, result); }
        @Override public void onProvisionDeviceCapbility(int elements, int algorithms, int keyType) { log("capabilities", elements, algorithms, keyType); }
        @Override public void onDeviceAddStatus(String address, int result) { log("added", address, result); }
        @Override public void onSettingRssiGot(String address, int rssi) { log("rssi", address, rssi); }
        @Override public void onVendorDataReceived(byte t, byte[] a, short op, byte[] p, List<Integer> g) { log("vendor", a, op, p); }
        // The mask makes the channel print as an unsigned number, so DATA_CHANNEL_UART0 appears as
        // 160 in the test below rather than as a negative byte.
        @Override public void onDataReceived(byte channel, byte[] data, boolean all) { log("data", channel & 0xff, data, all); }
        @Override public void onDeviceStorageSetResult(int result, String address, int sector, int id) { log("deviceStored", result, sector); }
        @Override public void onMeshStorageSetResult(int result, int sector, int code) { log("meshStored", result, sector); }
        @Override public void onStorageUpdate(int event) { log("storageUpdate", event); }
        @Override public void onLogLevelGet(byte[] address, byte level) { log("logLevel", level); }
        @Override public void onLogDataFinish() { log("logFinish"); }
    };

    @Override
    protected MeshCallback recorder() {
        return recorder;
    }

    /**
     * Two tests enable the Storage singleton with a directory and home. Without this reset, later
     * tests would store into the light as well.
     */
    @After
    public void disableStorage() {
        Storage.getInstance().setEnable(false, null, null);
    }

    /**
     * Moves the main looper forward 100 ms at a time for seconds × 10 steps, so main-thread timers
     * that are due within that span run. The 2 ms real sleep in each step lets the service's other
     * threads catch up. For example, pass(6) takes 60 steps: 6 s of looper time and about 120 ms
     * of real time.
     */
    private void pass(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
    }

    /** The light of the home, joined as central and pinged into the list. */
    private MeshDevice joined(MeshDevice light) throws InterruptedException {
        // Joins as central and waits for one connected device. It then pings every device and
        // waits until the light can be found by VADDR. It returns the same light so that callers
        // can change its fields, such as storageFull, after the join.
        mesh.API_set_mesh_info(HOME, PWD, (byte) 0);
        light.advertise();
        assertEquals(Util.PL_OK, mesh.API_central_join_mesh());
        await(() -> MeshService.connection_st && MeshService.device_num == 1);
        mesh.pingAll();
        await(() -> mesh.API_get_device_by_vaddr(VADDR) != null);
        return light;
    }

    /** Central join and exit; the fingerprint saves the rejoin its ping until it is cleared. */
    @Test
    public void centralJoinRejoinsQuicklyByTheFingerprint() throws Exception {
        MeshDevice light = new MeshDevice(ADDRESS, HOME, PWD, VADDR);
        mesh.API_set_mesh_info(HOME, PWD, (byte) 0);
        mesh.apiSetFingerPrintEnable(true);
        // Round 0 meets an unknown mesh and saves the fingerprint. Round 1 loads the list from
        // that fingerprint with no ping, and then clears it. Round 2 therefore sees the mesh as
        // unknown again and pings it.
        for (int round = 0; round < 3; round++) {
            events.clear();
            light.advertise();
            assertEquals(Util.PL_OK, mesh.API_central_join_mesh());
            // an unknown mesh (7) is pinged whole and its list saved with the fingerprint; a known one is loaded (8)
            expect(round == 1 ? "status 8" : "status 7");
            if (round != 1) {
                mesh.pingAll();
                await(() -> mesh.getFingerPrintState == MeshService.FINGER_PRINT_STATE_FINISH);
            }
            // Exit empties the list, so in round 1 this entry can only have come from the
            // fingerprint.
            assertEquals(ADDRESS, mesh.API_get_list().get(0).btAddrStr);
            // A second join while still connected is refused with PL_BT_ALREADY_CONNECTED and does
            // not start a new join.
            assertEquals(Util.PL_BT_ALREADY_CONNECTED, mesh.API_central_join_mesh());
            mesh.API_exit_mesh();
            expect("status 5");
            assertTrue(mesh.API_get_list().isEmpty());
            if (round == 1) {
                mesh.apiClearFingerPrint(Util.byte2HexStr(HOME));
            }
        }
    }

    /** Detection: a light connecting to the phone's GATT server and answering its ping makes the join peripheral. */
    @Test
    public void detectionChoosesPeripheralAndTheAutomaticJoinUsesIt() throws Exception {
        MeshDevice light = new MeshDevice(ADDRESS, HOME, PWD, VADDR);
        mesh.API_set_mesh_info(HOME, PWD, (byte) 0);
        assertEquals(Util.PL_OK, mesh.API_join_mesh_method_detect());
        // joinPhone is retried until it succeeds, that is, until the phone's GATT server is up and
        // accepts the light.
        await(light::joinPhone);
        expect("status 6");
        // Waits until the light has received a frame that has 0xfe at index 5.
        await(() -> light.frames.stream().anyMatch(f -> f.length > 5 && f[5] == (byte) 0xfe));
        // Six seconds of looper time let the detection's timers finish, so that it reports state 2
        // with value 0.
        pass(6);
        expect("joinMethod 2 0");
        // The detection result is stored under "mesh_join_method" in the "mesh_lib" preferences,
        // and that stored value is what API_auto_join_mesh reads later.
        assertEquals(MeshJoinMethod.JOIN_METHOD_PERIPHERAL,
                app.getSharedPreferences("mesh_lib", Context.MODE_PRIVATE).getInt("mesh_join_method", 0));
        mesh.API_exit_mesh();
        expect("status 5");

        events.clear();
        assertEquals(Util.PL_OK, mesh.API_auto_join_mesh());
        await(light::joinPhone);
        expect("status 6");
        assertEquals(1, MeshService.join_mode);
        assertEquals(0x12, MeshService.own_vAddr[0]);
    }

    /** Detection without a light fails three times and settles on central, which the automatic join then uses. */
    @Test
    public void detectionWithoutALightSettlesOnCentral() throws Exception {
        mesh.API_set_mesh_info(HOME, PWD, (byte) 0);
        mesh.API_join_mesh_method_detect();
        // Thirty-five seconds of looper time are enough for all three failed attempts. The
        // join-method events below must arrive in exactly this order, ending with state 3 and
        // value 3.
        pass(35);
        List<String> detection = new ArrayList<>();
        events.stream().filter(e -> e.startsWith("joinMethod")).forEach(detection::add);
        assertEquals(Arrays.asList("joinMethod 1 5", "joinMethod 1 35", "joinMethod 1 65", "joinMethod 1 100", "joinMethod 3 3"),
                detection);
        events.clear();
        mesh.API_auto_join_mesh();
        // The automatic join now runs as central. With no light advertising, it reports only
        // status 13 and then status 0, and leaves the central scan type set to connectable.
        assertEquals(Arrays.asList("status 13", "status 0"), events);
        assertEquals(Util.PL_BLE_SCAN_TYPE_CONNECTABLE, PlMeshCentral.getInstance().g_scan_type);
    }

    /** A light of another password is refused in both roles. */
    @Test
    public void aWrongPasswordIsRefusedInBothRoles() throws Exception {
        // Same home, but the password is 9,9,9,9 against the phone's 5,6,7,8.
        MeshDevice light = new MeshDevice(ADDRESS, HOME, new byte[]{9, 9, 9, 9}, VADDR);
        mesh.API_set_mesh_info(HOME, PWD, (byte) 0);
        light.advertise();
        mesh.API_central_join_mesh();
        expect("status " + MeshService.MeshStatusWrongPwd);
        mesh.API_exit_mesh();
        expect("status 5");

        events.clear();
        // Reset by hand, so the final assertFalse reflects only the peripheral attempt and not
        // what the central attempt left behind.
        MeshService.connection_st = false;
        assertEquals(Util.PL_OK, mesh.API_peripheral_join_mesh());
        assertTrue(light.joinPhone());
        expect("status " + MeshService.MeshStatusWrongPwd);
        assertFalse(MeshService.connection_st);
    }

    /**
     * Peripheral role: a backup device's write is answered; notifications that cannot go out (to a
     * device gone from the radio, to none) let the next one go; the light's disconnect empties the queue.
     */
    @Test
    public void thePeripheralQueueMovesOnAndIsEmptiedByADisconnect() throws Exception {
        MeshDevice light = new MeshDevice(ADDRESS, HOME, PWD, VADDR);
        mesh.API_set_mesh_info(HOME, PWD, (byte) 0);
        assertEquals(Util.PL_OK, mesh.API_peripheral_join_mesh());
        await(light::joinPhone);
        expect("status 6");
        PlMeshPeripheral peripheral = PlMeshPeripheral.getInstance();
        // gattServer is a private static field. Its shadow lets the test inject connections, write
        // requests and disconnections as if they came from other devices.
        BluetoothGattServer server = ReflectionHelpers.getStaticField(PlMeshPeripheral.class, "gattServer");
        ShadowBluetoothGattServer phone = shadowOf(server);
        BluetoothGattCharacteristic write = server.getService(Util.UUID_SERVICE_LP).getCharacteristic(Util.UUID_WRITE_LP);

        // a second device is a backup: its welcome request gets its write response, and the welcome
        // notification to it fails, as it has left the radio
        BluetoothDevice backup = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(OTHER);
        phone.notifyConnection(backup);
        // Clearing the responses first means the count below covers only the answer to this one
        // write.
        phone.clearResponses();
        // The arguments are device, request id 1, the write characteristic, not a prepared write,
        // response needed, offset 0, and the value.
        phone.notifyOnCharacteristicWriteRequest(backup, 1, write, false, true, 0, new byte[]{1, 1});
        assertEquals(1, phone.getResponses().size());
        // a notification for no device
        peripheral.queueCommand(notifyCommand(new byte[]{1, 0x77}, null, server));
        peripheral.sendBtData(new byte[]{1, 0x78}, light.device);
        // The 0x78 frame can reach the light only if the queue moved past both the failed welcome
        // notification to the backup and the notification with no device.
        await(() -> light.frames.stream().anyMatch(f -> Arrays.equals(f, new byte[]{1, 0x78})));
        phone.notifyDisconnection(backup);

        // a notification is out, its sent callback not yet come, and two wait behind it when the light disconnects
        Semaphore permit = ReflectionHelpers.getField(peripheral, "commandPermit");
        LinkedList<BluetoothCommand> queue = ReflectionHelpers.getField(peripheral, "commandQueue");
        permit.acquire();
        queue.add(notifyCommand(new byte[]{1, 0x7b}, light.device, server));
        peripheral.sendBtData(new byte[]{1, 0x79}, light.device);
        peripheral.sendBtData(new byte[]{1, 0x7a}, light.device);
        phone.notifyDisconnection(light.device);
        expect("status 5");
        // Waits up to 100 × 20 ms = 2 s for the disconnect to empty the queue, then waits 100 ms
        // more so that any late step has run before the checks.
        for (int i = 0; i < 100 && !queue.isEmpty(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        assertTrue(queue.isEmpty());
        // One permit is available again even though the test took one by hand, so the disconnect
        // released the permit that was held for the notification.
        assertEquals(1, permit.availablePermits());
    }

    /**
     * Builds a NotifyCommand by reflection from data, target device (null is passed above),
     * server, the notify characteristic and a final int of 0, so the test can queue it itself.
     */
    private static BluetoothCommand notifyCommand(byte[] data, BluetoothDevice device, BluetoothGattServer server)
            throws ClassNotFoundException {
        return ReflectionHelpers.callConstructor(
                Class.forName("com.ralrirex.connectedmesh.lib.peripheral.NotifyCommand").asSubclass(BluetoothCommand.class),
                ReflectionHelpers.ClassParameter.from(byte[].class, data),
                ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, device),
                ReflectionHelpers.ClassParameter.from(BluetoothGattServer.class, server),
                ReflectionHelpers.ClassParameter.from(BluetoothGattCharacteristic.class, PlMeshPeripheral.mesh_char_notify),
                ReflectionHelpers.ClassParameter.from(int.class, 0));
    }

    /** A new light found by the discoverable scan is provisioned with its OOB, pinged into the list and looked up. */
    @Test
    public void aNewLightIsFoundProvisionedAndListed() throws Exception {
        // A light built without home or password, so it can only be found by the discoverable scan
        // and has to be provisioned.
        MeshDevice fresh = new MeshDevice(ADDRESS, VADDR);
        fresh.oob = new byte[]{4, 2, 4, 2};
        fresh.advertise();
        mesh.API_set_mesh_info(HOME, PWD, (byte) 0);
        mesh.API_scan_discoverable_dev(true);
        // level 1, appearance 1984 (a light) from the attribute table by its company and product
        expect("discoverable " + ADDRESS + " 1 1984");
        mesh.API_scan_discoverable_dev(false);

        // Level 2 asks for authentication. The service reports the light's capabilities first, and
        // then waits for apiChooseOob.
        mesh.API_add_device(ADDRESS, Util.PL_ADD_DEVICE_LEVEL_2);
        expect("capabilities 1 1 0");
        mesh.apiChooseOob(Util.PL_AUTH_OUTPUT_OOB, 4, Util.PL_OUT_OOB_ACTION_BLINK, null);
        // The OOB given matches the light's own 4,2,4,2, so the add succeeds with result 0 and the
        // phone is welcomed into the mesh.
        mesh.apiSetOob(new byte[]{4, 2, 4, 2});
        expect("added " + ADDRESS + " 0");
        expect("status " + MeshService.MeshStatusWelcome);

        mesh.pingAll();
        await(() -> mesh.API_get_list().size() == 1);
        DeviceBean bean = mesh.API_get_list().get(0);
        // The three lookups return the same bean: by virtual address, by MAC bytes, and by the MAC
        // string in lower case.
        assertSame(bean, mesh.API_get_device_by_vaddr(VADDR));
        assertSame(bean, mesh.getDeviceBean(MAC));
        assertSame(bean, mesh.getDeviceByMac(ADDRESS.toLowerCase()));
        assertEquals(1, mesh.API_get_dev_num());
        // a light whose ping answers is online, a new entry and a listed one after reset 3 set all offline
        assertEquals(1, mesh.getOnlineNum());
        assertEquals(Util.PL_OK, mesh.ping(MeshService.broadcast_addr, (byte) 3));
        await(() -> mesh.getOnlineNum() == 1);
        assertSame(bean, mesh.API_get_list().get(0));
        // Sets the light's RSSI to -70 and reads it back. The value returns through
        // onSettingRssiGot with the light's address.
        assertTrue(mesh.API_set_rssi(VADDR, (byte) -70));
        assertTrue(mesh.API_get_rssi(VADDR));
        expect("rssi " + ADDRESS + " -70");
    }

    /** A wrong OOB fails the provisioning; the plain add needs none; lookups take 4 or 6 bytes and the MAC's 17 characters. */
    @Test
    public void aWrongOobFailsTheAddAndLookupsKeepTheirForms() throws Exception {
        MeshDevice fresh = new MeshDevice(ADDRESS, VADDR);
        fresh.oob = new byte[]{4, 2, 4, 2};
        mesh.API_set_mesh_info(HOME, PWD, (byte) 0);
        mesh.API_add_device(ADDRESS, Util.PL_ADD_DEVICE_LEVEL_2);
        expect("capabilities 1 1 0");
        // A static OOB of 1,1,1,1 does not match the light's 4,2,4,2, so the add reports result 4
        // and the phone stays unconnected.
        mesh.apiChooseOob(Util.PL_AUTH_STATIC_OOB, 4, 0, new byte[]{1, 1, 1, 1});
        expect("added " + ADDRESS + " 4");
        assertFalse(MeshService.connection_st);

        // Level 1 skips authentication, so the same light is added without any OOB.
        mesh.API_add_device(ADDRESS, Util.PL_ADD_DEVICE_LEVEL_1);
        expect("added " + ADDRESS + " 0");
        expect("status " + MeshService.MeshStatusWelcome);
        mesh.pingAll();
        await(() -> mesh.API_get_list().size() == 1);
        // Wrong lengths give null or a failure: 5 bytes in place of 6, 3 bytes in place of 4, and
        // the MAC string without colons (12 characters in place of 17).
        assertNull(mesh.getDeviceBean(new byte[5]));
        assertNull(mesh.API_get_device_by_mac(new byte[]{1, 2, 3}));
        assertNull(mesh.getDeviceByMac(ADDRESS.replace(":", "")));
        assertFalse(mesh.API_ping(new byte[3]));
        assertEquals(Util.PL_INPUT_ERR, mesh.ping(new byte[3]));
    }

    /** Discoverable control numbers its adverts from 0 to 0xFE and then starts again at 0. */
    @Test
    public void discoverableControlNumbersItsAdvertsRound() {
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        // The loop runs 0x101 times, i from 0 to 256. The expected sequence is i % 0xff: i = 254
        // gives 0xFE, i = 255 gives 0, and i = 256 gives 1.
        for (int i = 0; i <= 0x100; i++) {
            mesh.discoverableControl(MAC, (short) 10, new byte[]{1});
            // manufacturer data: flags, 0xff, type 0x23, the MAC, then the sequence
            assertEquals(i % 0xff, shadowOf(advertiser).getLastAdvertisingData().getManufacturerSpecificData().get(0)[9] & 0xff);
        }
    }

    /** The scans report what lights advertise; a shared home is taken by a light, an unanswered share gives up. */
    @Test
    public void scansReportWhatLightsAdvertise() throws Exception {
        MeshDevice light = new MeshDevice(ADDRESS, HOME, PWD, VADDR);
        light.advertise();
        mesh.API_set_mesh_info(HOME, PWD, (byte) 0);
        // The home id as the decimal int that Util.byte2int makes of HOME, which is how the homeid
        // and meshDevice events print it.
        String home = String.valueOf(Util.byte2int(HOME));
        // Each row pairs a call that starts one kind of scan with the first event that kind must
        // report for the advertising light.
        Object[][] scans = {
                {(Runnable) () -> mesh.API_scan_homeid(true), "homeid  " + home}, // it advertises no name
                {(Runnable) () -> mesh.scanMeshDevies(true), "meshDevice " + home + " F0ACD7000001"},
                {(Runnable) () -> mesh.API_scan_nearby_dev(true, -60), "nearby " + ADDRESS + " 0"},
        };
        for (Object[] scan : scans) {
            ((Runnable) scan[0]).run();
            expect((String) scan[1]);
            // Every kind of scan is followed by this call before the next row starts.
            mesh.API_scan_homeid(false);
        }
        events.clear();
        // With -40 in place of -60, the same light gives no nearby event during one second of
        // scanning.
        mesh.API_scan_nearby_dev(true, -40);
        pass(1);
        mesh.API_scan_nearby_dev(false, -40);
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("nearby")));

        // No device takes this share, so after six seconds the result is reported as 1 with an
        // empty address.
        mesh.API_adv_homeid(HOME, PWD);
        pass(6);
        expect("shared  1");
        MeshDevice remote = new MeshDevice(OTHER, new byte[]{0x20, 0, 0, 0});
        mesh.API_adv_homeid(HOME, PWD);
        // receiveShare makes the second device take the share, which is reported as result 0 with
        // that device's address.
        assertTrue(remote.receiveShare());
        expect("shared " + OTHER + " 0");
    }

    /** Vendor data, data on a UART channel and a PWM command reach the light, and its answers come back. */
    @Test
    public void vendorUserDataAndPwmRoundTrip() throws Exception {
        joined(new MeshDevice(ADDRESS, HOME, PWD, VADDR));
        assertEquals(Util.PL_OK, mesh.vendorSend(VADDR, 0, 0x12, new byte[]{1, 2, 3}));
        // The vendor event prints the address and payload in hex and the opcode 0x12 as 18.
        expect("vendor 10000000 18 010203");
        // Registering the channel is what lets data on it come back through onDataReceived.
        mesh.API_register_mesh_data_channel(MeshService.DATA_CHANNEL_UART0);
        assertTrue(mesh.API_send_user_defined_data(VADDR, MeshService.DATA_CHANNEL_UART0, new byte[]{5, 6}));
        expect("data 160 0506 false");
        mesh.API_register_mesh_data_channel(MeshService.DATA_CHANNEL_PWM_STATUS);
        assertTrue(mesh.API_CMD_send_pwm(VADDR, new byte[]{10, 20, 30, 40}));
        expect("data 176 0a141e28 false");
        // A PWM command needs four bytes, so three bytes are refused before anything is sent.
        assertFalse(mesh.API_CMD_send_pwm(VADDR, new byte[]{10, 20, 30}));
    }

    /**
     * Joins the text of every file in dir. A directory that does not exist makes listFiles return
     * null, which gives an empty string.
     */
    private static String read(File dir) throws Exception {
        StringBuilder all = new StringBuilder();
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            all.append(new String(Files.readAllBytes(f.toPath())));
        }
        return all.toString();
    }

    /** Storage: a device and a mesh sector stored in the light, then synced back by the ping check into a cleared store. */
    @Test
    public void storageIsKeptInTheLightAndSyncedBackByThePingCheck() throws Exception {
        File dir = new File(app.getFilesDir(), "mesh");
        Storage storage = Storage.getInstance();
        // The path ends in a separator, and "home1" names the home whose store is used.
        storage.setEnable(true, dir.getPath() + File.separator, "home1");
        joined(new MeshDevice(ADDRESS, HOME, PWD, VADDR));
        mesh.composGet(VADDR, 0);
        // Storage calls to this light are made only after composGet has marked it as supporting
        // storage.
        await(() -> mesh.API_get_device_by_vaddr(VADDR).supportStorage);

        storage.storeDeviceName(VADDR, ADDRESS, Util.toUtf8("Hall"));
        expect("deviceStored 0 0");
        // Besides answering, the store writes the name into the files under dir as the hex of its
        // UTF-8 bytes.
        assertTrue(read(dir).contains(Util.byte2HexStr(Util.toUtf8("Hall"))));
        storage.setGroupName(Storage.StorageSetTypeAdd, (byte) 5, Util.toUtf8("Kitchen"));
        expect("meshStored 0 2");

        // With the local store empty, the storage check during the next ping reads both names back
        // from the light and reports storageUpdate 1.
        storage.clearAll();
        events.clear();
        mesh.pingAll();
        expect("storageUpdate 1");
        assertEquals("Hall", storage.getDeviceName(ADDRESS));
        assertEquals("Kitchen", storage.getGroupNames().get(0).name);

        // another phone's group name, heard as it sets it for everyone (0x652, no CRC check asked)
        mesh.appLayerRecvData(new byte[]{3, -1, -1, -1, -1, 0x20, 3, 0, 0, 0, 1, 0x30, 0, 0, 0, 0x52, 6,
                3, (byte) 0x85, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'D', 'e', 'n'});
        expect("meshStored 2 3");
        assertEquals("Den", storage.getGroupNames().get(1).name);
    }

    /** A store the light refuses is read back, sent once more, and reported failed when refused again. */
    @Test
    public void aRefusedStoreIsReadBackResentThenReportedFailed() throws Exception {
        Storage.getInstance().setEnable(true, new File(app.getFilesDir(), "mesh").getPath() + File.separator, "home1");
        // storageFull makes the light refuse every storage set after the join.
        MeshDevice light = joined(new MeshDevice(ADDRESS, HOME, PWD, VADDR));
        light.storageFull = true;
        Storage.getInstance().storeDeviceName(VADDR, ADDRESS, Util.toUtf8("Hall"));
        expect("deviceStored 1 0");
        // the storage set (0x651) went out twice
        assertEquals(2, light.frames.stream().filter(f -> f.length > 16 && f[15] == 0x51 && f[16] == 6).count());
    }

    /** A light of a product the attribute table does not know is asked its composition and learned. */
    @Test
    public void anUnknownProductIsLearnedFromItsComposition() throws Exception {
        // An appId and productId the attribute table does not contain, so the join flags an
        // unknown device.
        MeshDevice light = new MeshDevice(ADDRESS, HOME, PWD, VADDR);
        light.appId = 0x2222;
        light.productId = 7;
        joined(light);
        AttributesManagement attributes = AttributesManagement.getInstance();
        assertTrue(attributes.isUnknowDeviceFound());
        // start() asks the unknown light for its composition and clears the flag once it has
        // learned it.
        attributes.start();
        await(() -> !attributes.isUnknowDeviceFound());
        // its one CTL unit: CTL, and the level it implies
        assertTrue(attributes.isFuncSupport(0x2222, 0x05b9, 7, 0, 4));
        assertTrue(attributes.isFuncSupport(0x2222, 0x05b9, 7, 0, 3));
        // The fourth argument 1 in place of 0 is not supported, since the light has only the one
        // unit.
        assertFalse(attributes.isFuncSupport(0x2222, 0x05b9, 7, 1, 4));
        // The learned entry is saved as JSON in the "attributesManagement" preferences. 0x2222 is
        // stored as decimal 8738.
        assertTrue(app.getSharedPreferences("attributesManagement", Context.MODE_PRIVATE).getString("list", "")
                .contains("\"appId\":8738"));
    }

    /** The library's and the light's versions, its log level and log (into a file), and the SDK's own logs. */
    @Test
    public void versionsAndLogsAreReportedAndWritten() throws Exception {
        // Logging settings are static, so the service is destroyed and restarted after they are
        // set, to make it start with logging on.
        controller.destroy();
        Util.noLogger = false;
        MeshService.set_filelog_level(Util.DBG_LEVEL_DBG);
        MeshService.test_logging = true;
        MeshService.test_func = "jobs";
        // The finally block puts the static logging flags back, so that later tests do not write
        // logs even when an assertion here fails.
        try {
            startService();
            assertEquals("3.0.55", MeshService.API_get_ver());
            joined(new MeshDevice(ADDRESS, HOME, PWD, VADDR));
            DeviceBean bean = mesh.API_get_device_by_vaddr(VADDR);
            assertTrue(mesh.apiGetMlibVer(VADDR));
            // apiGetMlibVer only sends the request. The version arrives later in the bean, so the
            // test waits for "2.1.0".
            await(() -> "2.1.0".equals(bean.mlibVer));
            assertTrue(mesh.API_set_loglevel(VADDR, (byte) 2));
            assertTrue(mesh.API_get_loglevel(VADDR));
            expect("logLevel 2");
            assertEquals("2", bean.logLevel);
            assertTrue(mesh.API_get_logdata(VADDR, (byte) 1));
            expect("logFinish");

            // Each log kind is written under its own folder of ralrirex/log on external storage,
            // and each folder is checked for one line it must hold.
            File logs = new File(Environment.getExternalStorageDirectory(), "ralrirex/log");
            assertTrue(read(new File(logs, "devices")).contains("op 0620"));
            assertTrue(read(new File(logs, "util")).contains("#Central Welcome"));
            assertTrue(read(new File(logs, "test")).contains("pingAll"));
            assertTrue(read(new File(logs, "connected")).contains("API_central_join_mesh"));
        } finally {
            Util.noLogger = true;
            MeshService.set_filelog_level(Util.DBG_LEVEL_NONE);
            MeshService.test_logging = false;
        }
    }
}
