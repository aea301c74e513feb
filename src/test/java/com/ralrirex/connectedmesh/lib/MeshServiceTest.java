/*
 * Tests MeshService directly under Robolectric: each test starts the service with Bluetooth on,
 * takes it through its binder, and registers a callback that copies every generated frame,
 * received message and status into lists the assertions read. The tests cover service startup,
 * user data framing and its way back to a registered channel, segment reassembly in MeshCommon,
 * and the central's welcome. The service is destroyed after each test, and the logger flag is put
 * back.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;

import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeshServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MeshService> controller;
    private MeshService service;
    private final List<byte[]> generated = new ArrayList<>();
    /**
     * Each entry is {source address, data, broadcast flag}, in the order of the onDataReceived
     * arguments, so tests index 0, 1 and 2.
     */
    private final List<Object[]> received = new ArrayList<>();
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void startService() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(app, MeshService.class);
        // the manifest declares it, so a bindService from the app resolves it
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        controller = Robolectric.buildService(MeshService.class, intent).create();
        // The binder's getMesh must give back the very object Robolectric created;
        // startsAndBindsWithTheAdapterOn checks this with assertSame.
        service = ((MeshService.LocalBinder) controller.get().onBind(intent)).getMesh();
        service.API_register_mesh_callback(new MeshCallback() {
            @Override
            public void onDataGenerated(byte[] data) {
                generated.add(data);
            }

            @Override
            public void onDataReceived(byte sourceAddr, byte[] data, boolean flag) {
                received.add(new Object[]{sourceAddr, data, flag});
            }

            @Override
            public void onMeshStatusChanged(int status, String message) {
                statuses.add(status);
            }
        });
    }

    @After
    public void stopService() {
        controller.destroy();
        // centralWelcomeJoinsAndIsLogged turns logging on to read the log file, so every test ends
        // with the flag set back to true.
        Util.noLogger = true;
    }

    @Test
    public void startsAndBindsWithTheAdapterOn() {
        assertSame(controller.get(), service);
        assertSame(service, MeshService.getInstance());
        // The first broadcast the application saw must be the service's create action, so onCreate
        // announces itself before anything else broadcasts.
        assertEquals(MeshService.MESH_SERVICE_CREATE,
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void userDataGoesOutAsADataEventAndComesBackToItsChannel() {
        // Turning BLE transmission off lets the built frames reach onDataGenerated, where the test
        // can read them.
        service.setDataTransmitByBLE(false);
        service.API_register_mesh_data_channel((byte) 0x55);

        service.API_send_user_defined_data(new byte[]{1, 2, 3, 4}, (byte) 0x55, new byte[]{9, 8});
        service.API_send_user_defined_data(MeshService.broadcast_addr, (byte) 0x55, new byte[]{7});
        // The expected frame is a leading 3, then the four address bytes, then channel 0x55, then
        // the payload 9, 8. The broadcast frame is the second entry.
        assertArrayEquals(new byte[]{3, 1, 2, 3, 4, 0x55, 9, 8}, generated.get(0));

        service.appLayerRecvData(generated.get(0));
        service.appLayerRecvData(generated.get(1));
        assertEquals((byte) 0x55, received.get(0)[0]);
        assertArrayEquals(new byte[]{9, 8}, (byte[]) received.get(0)[1]);
        // The flag is false for the unicast frame and true for the one sent to broadcast_addr.
        assertEquals(false, received.get(0)[2]);
        assertArrayEquals(new byte[]{7}, (byte[]) received.get(1)[1]);
        assertEquals(true, received.get(1)[2]);

        // a wrong address length is refused before anything is built
        assertEquals(false, service.API_send_user_defined_data(new byte[]{1, 2}, (byte) 0x55, new byte[]{9}));
        // Still two frames: the refused send added nothing to generated.
        assertEquals(2, generated.size());
    }

    @Test
    public void aSegmentedMessageStartsAfreshAfterAnInterruptedOne() {
        MeshCommon common = MeshCommon.getInstance();
        // the first of two segments, then the link drops; a new message of two segments follows
        assertNull(common.processSegmentPDU(new byte[]{4, 4, 0x21, 1, 2}));
        assertNull(common.processSegmentPDU(new byte[]{4, 4, 0x21, 5, 6}));
        assertArrayEquals(new byte[]{5, 6, 7}, common.processSegmentPDU(new byte[]{4, 4, 0x22, 7}));
    }

    @Test
    public void centralWelcomeJoinsAndIsLogged() throws Exception {
        Util.noLogger = false;
        // join_mode is a static, so it is set here and not left to whatever ran before.
        MeshService.join_mode = 0;
        service.appLayerRecvData(new byte[]{2, MeshService.CENTRAL_LOGIN, 0});

        assertTrue(MeshService.connection_st);
        assertEquals(Integer.valueOf(MeshService.MeshStatusWelcome), statuses.get(0));
        // This reads the first file listed in the util log folder, so at least one log file must
        // have been written by the welcome.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "ralrirex/log/util").listFiles();
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("#Central Welcome"));
    }
}
