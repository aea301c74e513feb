/*
 * Tests PlBleService's write queue and connect against Robolectric's shadow GATT. meshLink enables
 * the adapter, initialises PlMeshCentral and gives a link whose discovered mesh service holds the
 * write characteristic with the chosen properties. Each test then puts the link or device straight
 * into the PlBleService singleton's fields and clears or disconnects them at the end, because the
 * singleton outlives the test.
 */
package com.ralrirex.connectedmesh.lib.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlBleServiceTest {

    /** A link to a light whose mesh service has the write characteristic with these properties. */
    private static BluetoothGatt meshLink(int properties) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PlMeshCentral.getInstance().init(RuntimeEnvironment.getApplication());
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(adapter.getRemoteDevice("F0:AC:D7:11:22:33"));
        BluetoothGattService mesh = new BluetoothGattService(Util.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mesh.addCharacteristic(new BluetoothGattCharacteristic(Util.UUID_WRITE, properties, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(mesh);
        // Without discovery the shadow gatt would not list the added service, and sendPacket could
        // not find the write characteristic.
        gatt.discoverServices();
        return gatt;
    }

    @Test
    public void writesThatCannotBeSentMoveTheQueueOn() throws Exception {
        BluetoothGatt gatt = meshLink(BluetoothGattCharacteristic.PROPERTY_WRITE);
        PlBleService ble = PlBleService.getInstance();
        ble.gatt = gatt;
        ble.resetCommandQueue();

        // two writes queue behind one in flight; the link drops before they go out
        ble.commandPermits.acquire();
        assertEquals(Util.PL_OK, ble.sendPacket(new byte[]{1, 2}, 0, true, Util.UUID_SERVICE, Util.UUID_WRITE));
        assertEquals(Util.PL_OK, ble.sendPacket(new byte[]{3, 4}, 0, true, Util.UUID_SERVICE, Util.UUID_WRITE));
        // With gatt nulled before the permit is released, each queued write fails once it runs.
        ble.gatt = null;
        ble.commandPermits.release();

        // Polls for up to about 2 s (100 × 20 ms) while the queue's worker drains it.
        for (int i = 0; i < 100 && !ble.commandQueue.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(ble.commandQueue.isEmpty());
        // One free permit after two failed writes shows that a write that cannot be sent hands its
        // permit back. Without that, the queue would stay blocked.
        assertEquals(1, ble.commandPermits.availablePermits());
    }

    @Test
    public void aWriteAskingForAResponseGoesOutAsAnAcknowledgedWrite() throws Exception {
        // Both write properties are set, so the recorded type depends only on the write type
        // sendPacket chooses, not on what the characteristic allows.
        BluetoothGatt gatt = meshLink(BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        PlBleService ble = PlBleService.getInstance();
        List<Integer> writeTypes = Collections.synchronizedList(new ArrayList<>());
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writeTypes.add(c.getWriteType());
                // Calling onCommandComplete stands in for the real write callback and frees the
                // queue's permit.
                ble.onCommandComplete();
            }
        });
        ble.gatt = gatt;
        ble.resetCommandQueue();

        // every caller asks for the default write type, the one the device acknowledges
        assertEquals(Util.PL_OK, ble.sendPacket(new byte[]{1, 2}, 0, true, Util.UUID_SERVICE, Util.UUID_WRITE));
        for (int i = 0; i < 100 && writeTypes.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Clears the singleton's link before the assertion, so a failure here does not leave it
        // set for later tests.
        ble.gatt = null;
        assertEquals(Collections.singletonList(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT), writeTypes);
    }

    @Test
    public void aConnectWhileAnotherLinkIsOpenRetriesTheRequestedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PlMeshCentral.getInstance().init(RuntimeEnvironment.getApplication());
        PlBleService ble = PlBleService.getInstance();
        BluetoothDevice open = adapter.getRemoteDevice("F0:AC:D7:11:22:33");
        BluetoothDevice wanted = adapter.getRemoteDevice("F0:AC:D7:44:55:66");
        ble.device = open;
        ble.gatt = ShadowBluetoothGatt.newInstance(open);

        // the open link is torn down and the connect retried 500 ms later
        assertEquals(Util.PL_OK, ble.connect(wanted, 214, new ArrayList<>(), new ArrayList<>(), null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(wanted.getAddress(), ble.device.getAddress());
        ble.disconnect();
    }
}
