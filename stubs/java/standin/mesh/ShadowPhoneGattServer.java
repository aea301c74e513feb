package standin.mesh;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the radio between the phone's GATT server and the devices connected to it, the part
 * that Robolectric's ShadowBluetoothGattServer leaves out (registered in robolectric.properties): it
 * keeps the servers the phone opens, so that a stand-in device can connect to one, and carries each
 * notification the phone sends to the device it is for, answering the phone with onNotificationSent
 * as the Bluetooth stack does. A notification to a device that is not connected fails.
 */
@Implements(BluetoothGattServer.class)
public class ShadowPhoneGattServer extends ShadowBluetoothGattServer {
    private static final List<BluetoothGattServer> SERVERS = new CopyOnWriteArrayList<>();
    private static final Map<String, Consumer<byte[]>> CONNECTED = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothGattServer server;

    /** Robolectric hands a server its callback as the phone opens it. */
    @Override
    public void setGattServerCallback(BluetoothGattServerCallback callback) {
        super.setGattServerCallback(callback);
        SERVERS.add(server);
    }

    /** The server the phone opened last and has not closed; null when there is none. */
    static BluetoothGattServer open() {
        for (int i = SERVERS.size() - 1; i >= 0; i--) {
            if (!((ShadowBluetoothGattServer) Shadow.extract(SERVERS.get(i))).isClosed()) {
                return SERVERS.get(i);
            }
        }
        return null;
    }

    /** A device joins the phone's server: the notifications for it reach {@code in}. */
    static void connect(BluetoothGattServer server, BluetoothDevice device, Consumer<byte[]> in) {
        CONNECTED.put(device.getAddress(), in);
        shadowOf(server).notifyConnection(device);
    }

    static void disconnect(BluetoothGattServer server, BluetoothDevice device) {
        CONNECTED.remove(device.getAddress());
        shadowOf(server).notifyDisconnection(device);
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
        return notifyCharacteristicChanged(device, characteristic, confirm, characteristic.getValue()) == BluetoothStatusCodes.SUCCESS;
    }

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm, byte[] value) {
        Consumer<byte[]> in = CONNECTED.get(device.getAddress());
        if (in == null || isClosed() || !isConnectedToDevice(device)) {
            return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
        }
        in.accept(value.clone());
        getGattServerCallback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
        return BluetoothStatusCodes.SUCCESS;
    }
}
