package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.ralrirex.connectedmesh.lib.central.PlBleService;
import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * What the tests of MeshService against the stand-in light share: a fresh SDK, the service created
 * with the test's recorder of events, and waiting on the main looper.
 */
public abstract class MeshServiceCase {
    protected ServiceController<MeshService> controller;
    protected MeshService mesh;
    protected final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** The callback that records the events the test reads. */
    protected abstract MeshCallback recorder();

    /**
     * The SDK as a new process has it: Robolectric gives every test a new Bluetooth adapter, while
     * the SDK's singletons keep the adapter, scanner and advertiser they took first, and its statics
     * the last test's mesh.
     */
    public static void freshSdk() {
        for (String name : new String[]{"bluetoothManager", "bluetoothAdapter", "leScanner"}) {
            ReflectionHelpers.setField(PlBleService.getInstance(), name, null);
        }
        ReflectionHelpers.setField(MeshCommon.getInstance(), "bleAdvertiser", null);
        MeshService.connection_st = false;
        MeshService.join_mode = 0;
        MeshService.own_vAddr = new byte[4];
    }

    @Before
    public void startService() {
        freshSdk();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeshService.class);
        controller = Robolectric.buildService(MeshService.class, intent).create();
        mesh = controller.get();
        mesh.API_register_mesh_callback(recorder());
    }

    @After
    public void stopService() {
        mesh.API_exit_mesh();
        controller.destroy();
    }

    protected void log(Object... parts) {
        StringBuilder s = new StringBuilder();
        for (Object p : parts) {
            s.append(s.length() == 0 ? "" : " ").append(p instanceof byte[] ? Util.byte2HexStr((byte[]) p) : p);
        }
        events.add(s.toString());
    }

    /** Runs the main looper (and lets the Bluetooth write threads go) until it holds. */
    protected void await(Supplier<Boolean> done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(1);
        }
        assertTrue(events.toString(), done.get());
    }

    protected void expect(String event) throws InterruptedException {
        await(() -> events.contains(event));
    }
}
