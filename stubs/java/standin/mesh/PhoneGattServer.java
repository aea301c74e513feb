package standin.mesh;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the radio between the phone's GATT server (the mesh SDK's peripheral role) and the
 * stand-in devices connected to it: a Robolectric shadow of BluetoothGattServer, named in
 * robolectric.properties. Robolectric's own shadow takes connections and write requests but drops
 * the server's notifications; this one hands each notification to the device it is sent to and
 * then reports it sent, as the Bluetooth stack does. It keeps the server the phone opened last,
 * for a device to connect to.
 */
@Implements(BluetoothGattServer.class)
public class PhoneGattServer extends ShadowBluetoothGattServer {
    private static volatile BluetoothGattServer last;
    private static final Map<String, Consumer<byte[]>> devices = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothGattServer real;

    /** The GATT server the phone opened last; null when it has none open. */
    static BluetoothGattServer opened() {
        BluetoothGattServer server = last;
        return server == null || Shadow.<ShadowBluetoothGattServer>extract(server).isClosed()
                ? null : server;
    }

    /** A device hears what the server notifies to its address, until it leaves (null). */
    static void listen(String address, Consumer<byte[]> device) {
        if (device == null) {
            devices.remove(address);
        } else {
            devices.put(address, device);
        }
    }

    @Override
    public void setGattServerCallback(BluetoothGattServerCallback callback) {
        super.setGattServerCallback(callback);
        last = real;
    }

    @Implementation(minSdk = 33)
    protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                              boolean confirm, byte[] value) {
        Consumer<byte[]> to = devices.get(device.getAddress());
        if (to == null || !isConnectedToDevice(device)) {
            return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
        }
        to.accept(value.clone());
        getGattServerCallback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
        return BluetoothStatusCodes.SUCCESS;
    }
}
