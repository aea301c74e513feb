package standin.mesh;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ralrirex.connectedmesh.lib.util.Util;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;

/**
 * Stand-in for a mesh light, the hardware the mesh SDK talks to: a plain device on Robolectric's
 * Bluetooth shadows. It advertises as a connectable mesh device of its home, accepts a GATT
 * connection on the SDK's service (write and notify characteristics), logs the phone in with the
 * home id and password it was given (in the clear, as the native-lib stand-in sends them), and
 * answers what the SDK sends: the ping on channel 0xFE and MeshFunc's ping with a ping response on
 * 0xFF, remote commands on channel 0x11 (beacons, remove, RSSI, log level, log, version) on
 * 0x12, and the profile frames that MeshFunc builds with the statuses its class comment lays out,
 * keeping the state they report.
 * A new light (no home) advertises as discoverable and takes the home the phone adds it to
 * (set data, or provisioning with an optional OOB), then advertises as a device of it. In the
 * peripheral role it sees what the phone advertises and connects to the phone's GATT server
 * (through ShadowPhoneGattServer), once or following the phone (followPhone). It also answers
 * the fingerprint request, keeps the storage sectors the phone stores in it (reported with its
 * pings), a PWM output reported on its status channel, a loopback UART on the UART channels,
 * and a log the phone can fetch. No cryptography. Everything runs on the main looper.
 */
public class MeshDevice {
    private static final byte[] BROADCAST = {-1, -1, -1, -1};
    private static final byte[] BROADCAST_MAC = {-1, -1, -1, -1, -1, -1};
    /** The version of its mesh library. */
    private static final String VERSION = "2.1.0";

    public final BluetoothDevice device;
    public final byte[] mac;
    public final byte[] vaddr;
    private byte[] homeId;
    private byte[] password;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Every frame the phone sent, in order (segments put back together). */
    public final List<byte[]> frames = new ArrayList<>();
    /** Answers a vendor opcode (bit 15 cleared) and its data; null sends no answer. Echoes by default. */
    public BiFunction<Integer, byte[], byte[]> vendor = (op, data) -> data;
    /** The tag of the mesh it answers the phone's fingerprint request with (8 bytes). */
    public byte[] fingerprint;
    /** Its product, as its composition and its discoverable advertising report it. */
    public short appId = 0x1111, companyId = 0x05b9, productId = 0x1112;
    /** The OOB it shows or has printed on it, checked when the phone provisions with one; null: none. */
    public byte[] oob;
    /** A full storage refuses every store. */
    public boolean storageFull;

    private BluetoothGattCallback app;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private BluetoothGattServer server;
    private int requestId;
    private int phoneAdvertisements;
    private final ByteArrayOutputStream segments = new ByteArrayOutputStream();

    /* the state its statuses report */
    private boolean onoff;
    private int level = 0xffff, temperature = 0x4e20, deltaUv, hue, saturation;
    private boolean levelUp = true, temperatureUp = true, hueUp = true, saturationUp = true;
    private int currentScene;
    private final TreeMap<Integer, int[]> scenes = new TreeMap<>();
    private final Map<Integer, byte[]> records = new HashMap<>();
    private final byte[] groups = new byte[32];
    private final List<byte[]> schedules = new ArrayList<>();
    private int nextSchedule;
    private final List<byte[]> limits = new ArrayList<>();
    private final List<byte[]> history = new ArrayList<>();
    private int received, sent;
    private final byte[] ip = {1, 0, 0, 0, 0, 0};
    private byte beaconMajor;
    private short beaconMinor;
    private byte[] beaconId = new byte[0];
    private byte pwmChannel = (byte) 0xb0, rssiSetting = -60, logLevel;
    private final byte[] pwm = new byte[4];
    private final List<String> log = new ArrayList<>();
    private final TreeMap<Integer, Sector> storage = new TreeMap<>();

    /** A storage sector as the phone last set it: its version, its CRC and its entries by id. */
    private static final class Sector {
        int version, crc;
        final TreeMap<Integer, byte[]> entries = new TreeMap<>();
    }

    public MeshDevice(String address, byte[] homeId, byte[] password, byte[] vaddr) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.mac = Util.hexStringToBytesInv(address);
        this.homeId = homeId == null ? null : homeId.clone();
        this.password = password == null ? null : password.clone();
        this.vaddr = vaddr.clone();
        this.fingerprint = pack(mac, vaddr[0], vaddr[1]);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** A new light, in no home until the phone adds it. */
    public MeshDevice(String address, byte[] vaddr) {
        this(address, null, null, vaddr);
    }

    /**
     * Starts advertising as a connectable device of its home, or as discoverable (its MAC, its
     * company and product ids) while it has none: scans running now and later see it.
     */
    public void advertise() {
        advertise(homeId == null ? pack((short) -1, (short) 0xffc0, (byte) 9, mac, companyId, productId, (byte) 1)
                : new byte[]{-1, -1, (byte) 0xc0, -1, 1, homeId[0], homeId[1], homeId[2], homeId[3], 1});
    }

    private void advertise(byte[] mfg) {
        byte[] adv = new byte[2 + mfg.length];
        adv[0] = (byte) (mfg.length + 1);
        adv[1] = (byte) 0xff;
        System.arraycopy(mfg, 0, adv, 2, mfg.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // scans no longer see what it advertised before
        Set<ScanResult> results = ReflectionHelpers.getField(shadowOf(scanner), "scanResults");
        results.removeIf(old -> old.getDevice().equals(device));
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** A phone connects: offer the service, see its writes, and report the link up. */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(Util.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Util.UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(Util.UUID_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        out.addDescriptor(new BluetoothGattDescriptor(Util.UUID_CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(out);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(out);
        gatt = newGatt;
        notify = out;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The phone's callback, with the device listening in on its writes. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Link(BluetoothGattCallback to) { this.to = to; }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { to.onConnectionStateChange(g, status, state); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { to.onServicesDiscovered(g, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { to.onDescriptorWrite(g, d, status); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { to.onMtuChanged(g, mtu, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { to.onCharacteristicRead(g, c, status); }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] data = c.getValue().clone();
            main.post(() -> receive(data));
            to.onCharacteristicWrite(g, c, status);
        }
    }

    /**
     * Peripheral role: sees what the phone advertises now and, when it is a phone of its home
     * waiting for a device (type 5) and this device is joined to no phone, connects to the phone's
     * GATT server and logs in with {1, 0x19, home id, password}; the phone's {2, 0x19, 0} is
     * answered with the welcome. The phone's exit {1, 0x15, ..} ends the link. True while it is
     * joined; false when there is no such phone.
     */
    public boolean joinPhone() {
        if (server != null) {
            return true;
        }
        byte[] adv = phoneAdvert();
        BluetoothGattServer phone = ShadowPhoneGattServer.open();
        if (adv == null || adv.length < 7 || adv[2] != 5 || homeId == null || !Util.byte_equal(homeId, adv, 3, 4) || phone == null) {
            return false;
        }
        server = phone;
        ShadowPhoneGattServer.connect(server, device, data -> main.post(() -> receive(data)));
        notifyPhone(pack((byte) 1, (byte) 0x19, homeId, password));
        return true;
    }

    /**
     * Follows the phone (every 100 ms of the main looper): each time the phone starts advertising
     * it tries to join it (joinPhone); the phone's Bluetooth going off ends the link.
     */
    public void followPhone() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (server != null && !adapter.isEnabled()) {
            leavePhone();
        }
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        int count = advertiser == null ? 0 : shadowOf(advertiser).getAdvertisementRequestCount();
        if (count != phoneAdvertisements) {
            phoneAdvertisements = count;
            joinPhone();
        }
        main.postDelayed(this::followPhone, 100);
    }

    private void leavePhone() {
        if (server != null) {
            ShadowPhoneGattServer.disconnect(server, device);
            server = null;
        }
    }

    /**
     * Sees a phone sharing its home (advertising {0xF0, 0xFA, home id, password}), takes it and
     * advertises that it got it, as a remote control does. False when the phone shares nothing.
     */
    public boolean receiveShare() {
        byte[] adv = phoneAdvert();
        if (adv == null || adv.length < 13 || adv[2] != 0x0c || adv[3] != (byte) 0xf0 || adv[4] != (byte) 0xfa) {
            return false;
        }
        homeId = Arrays.copyOfRange(adv, 5, 9);
        password = Arrays.copyOfRange(adv, 9, 13);
        advertise(pack((short) -1, (short) 0xffc0, (byte) 0x0c, (short) 0xfaf1, homeId, password, (byte) 1));
        return true;
    }

    /** The phone's advertising now: its manufacturer data after the company id; null when none. */
    private static byte[] phoneAdvert() {
        AdvertiseData data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        return data == null ? null : data.getManufacturerSpecificData().get(0);
    }

    /** To the phone: a notification of its GATT link, or a write to the phone's GATT server. */
    private void notifyPhone(byte[] data) {
        if (server != null) {
            BluetoothGattCharacteristic write = server.getService(Util.UUID_SERVICE_LP).getCharacteristic(Util.UUID_WRITE_LP);
            shadowOf(server).notifyOnCharacteristicWriteRequest(device, requestId++, write, false, true, 0, data);
            return;
        }
        notify.setValue(data);
        app.onCharacteristicChanged(gatt, notify);
    }

    /** The phone's address in the mesh: a child of this device (bit 1 set), as MeshService reads parents. */
    private byte[] phone() {
        return new byte[]{(byte) (vaddr[0] | 2), vaddr[1], vaddr[2], vaddr[3]};
    }

    /** Logged in: tells the phone its address, then the mesh's size (the devices, this one). */
    private void loggedIn() {
        notifyPhone(pack((byte) 1, (byte) 10, phone()));
        notifyPhone(new byte[]{1, 2, homeId[0], homeId[1], homeId[2], homeId[3], 0, 0, 1, 0});
    }

    /*----------------------------------------------- link layer ---------------------------------------------*/

    private void receive(byte[] in) {
        if (in.length >= 3 && in[0] == 1 && in[1] == 0x21) {
            // {1, 0x21, total << 4 | index, part}: put the parts back together
            segments.write(in, 3, in.length - 3);
            if ((in[2] & 0x0f) != ((in[2] >> 4) & 0x0f)) {
                return;
            }
            in = segments.toByteArray();
            segments.reset();
        }
        if (in.length > 16 && Util.byte_equal(new byte[]{42, -124, -37, 50}, in, in.length - 4, 4)) {
            in = Arrays.copyOf(in, in.length - 16);
        }
        frames.add(in);
        if (in.length >= 2 && in[0] == 1) {
            command(in);
        } else if (in.length >= 3 && in[0] == 2 && in[1] == 0x19 && in[2] == 0) {
            // the phone took its peripheral login: welcome
            notifyPhone(new byte[]{1, 1});
            loggedIn();
        } else if (in.length >= 6 && in[0] == 3) {
            dataEvent(in);
        }
    }

    private void command(byte[] in) {
        switch (in[1]) {
            case 0x20:
                notifyPhone(new byte[]{2, 0x20, 0});
                break;
            case 0x16: {
                boolean ok = in.length >= 7 + password.length && Util.byte_equal(homeId, in, 3, 4)
                        && Util.byte_equal(password, in, 7, password.length);
                notifyPhone(new byte[]{2, 0x16, (byte) (ok ? 0 : 1)});
                if (ok) {
                    loggedIn();
                }
                break;
            }
            case 26:
                notifyPhone(pack((byte) 2, (byte) 26, (int) (SystemClock.uptimeMillis() / 1000)));
                break;
            case 66:
                notifyPhone(pack((byte) 2, (byte) 66, fingerprint));
                break;
            case 0x15:
                // the phone ends the mesh: a device on its GATT server disconnects
                leavePhone();
                break;
            case 0x22:
            case 3:
                // added with the set data {home id, password, status channel, ..} (0x22), or without security (3)
                homeId = Arrays.copyOfRange(in, 2, 6);
                password = Arrays.copyOfRange(in, 6, 10);
                pwmChannel = in[1] == 0x22 ? in[10] : pwmChannel;
                notifyPhone(new byte[]{2, in[1], 0});
                advertise();
                break;
            case 0x31:
                provision(in);
                break;
            default:
                break;
        }
    }

    /**
     * Provisioning steps: 0 capabilities; 2 the OOB chosen (type, size, action, static OOB); 3 the
     * OOB entered; 5 the home. A wrong OOB fails with reason 4 (confirmation failed).
     */
    private void provision(byte[] in) {
        boolean oobOk = oob == null || Arrays.equals(oob, Arrays.copyOfRange(in, Math.min(in[2] == 2 ? 6 : 3, in.length), in.length));
        switch (in.length >= 3 ? in[2] : -1) {
            case 0:
                // one element, one algorithm, no OOB public key
                notifyPhone(new byte[]{2, 0x31, 1, 1, 1, 0, 0, 0});
                break;
            case 2:
                if (in[3] == 0 || in[3] == 1) {
                    notifyPhone(in[3] == 0 || oobOk ? new byte[]{2, 0x31, 4} : new byte[]{2, 0x31, 9, 4});
                }
                break;
            case 3:
                notifyPhone(oobOk ? new byte[]{2, 0x31, 4} : new byte[]{2, 0x31, 9, 4});
                break;
            case 5:
                homeId = Arrays.copyOfRange(in, 3, 7);
                password = Arrays.copyOfRange(in, 7, in.length);
                notifyPhone(new byte[]{2, 0x31, 8});
                advertise();
                break;
            default:
                break;
        }
    }

    private void dataEvent(byte[] in) {
        byte channel = in[5];
        boolean toMe = Util.byte_equal(vaddr, in, 1, 4) || Util.byte_equal(BROADCAST, in, 1, 4);
        if (channel == (byte) 0xfe && toMe) {
            pingResponse();
        } else if (channel == 0x14 && in.length >= 14
                && (Util.byte_equal(mac, in, 6, 6) || Util.byte_equal(BROADCAST_MAC, in, 6, 6))) {
            route(in[12], Arrays.copyOfRange(in, 13, in.length), !Util.byte_equal(BROADCAST_MAC, in, 6, 6));
        } else if (toMe) {
            route(channel, Arrays.copyOfRange(in, 6, in.length), Util.byte_equal(vaddr, in, 1, 4));
        }
    }

    private void route(byte channel, byte[] p, boolean individual) {
        if (channel == 0x20) {
            profile(p, individual);
        } else if (channel == 0x11 && p.length >= 5) {
            remote(p);
        } else if (channel == (byte) 0xa2 && p.length >= 4 && individual) {
            // PWM: its four outputs, reported on the status channel it was added with
            System.arraycopy(p, 0, pwm, 0, 4);
            notifyPhone(pack((byte) 3, phone(), pwmChannel, pwm));
        } else if ((channel == (byte) 0xa0 || channel == (byte) 0xa1) && individual) {
            // a loopback on its UARTs: what goes out comes back
            notifyPhone(pack((byte) 3, phone(), channel, p));
        }
    }

    /** Its ping response, then the storage sectors it holds, {id, version short} each. */
    private void pingResponse() {
        ByteArrayOutputStream sectors = new ByteArrayOutputStream();
        storage.forEach((sid, s) -> sectors.write(pack((byte) (int) sid, (short) s.version), 0, 3));
        notifyPhone(pack((byte) 3, vaddr, (byte) -1, mac, vaddr, (short) 1, (byte) 1, (byte) 0, sectors.toByteArray()));
    }

    /** Remote commands, {sub, sender[4], params}, answered on channel 0x12 as MeshCommon reads them. */
    private void remote(byte[] p) {
        byte sub = p[0];
        ByteBuffer in = le(Arrays.copyOfRange(p, 5, p.length));
        switch (sub) {
            case 4:
                notifyPhone(pack((byte) 3, vaddr, (byte) 0x12, sub, vaddr, (byte) 0));
                break;
            case 36:
                notifyPhone(pack((byte) 3, vaddr, (byte) 0x12, sub, vaddr, Util.toUtf8(VERSION)));
                break;
            case 37:
                // its RSSI setting, and no node behind it
                notifyPhone(pack((byte) 3, vaddr, (byte) 0x12, sub, vaddr, rssiSetting, new byte[6], (byte) 0));
                break;
            case 38:
                rssiSetting = in.get();
                break;
            case 39:
            case 40:
                logLevel = sub == 39 ? in.get() : logLevel;
                notifyPhone(pack((byte) 3, vaddr, (byte) 0x12, sub, vaddr, logLevel));
                break;
            case 41:
                // its log when asked for (selector not 0), a line a frame: MAC, text type 1, time, length, index, text
                for (int i = 0; in.hasRemaining() && in.get(0) != 0 && i < log.size(); i++) {
                    byte[] text = Util.toUtf8(log.get(i));
                    notifyPhone(pack((byte) 3, vaddr, (byte) 0x12, sub, mac, (byte) 1,
                            (int) (SystemClock.uptimeMillis() / 1000), (byte) text.length, (byte) i, text));
                }
                break;
            case 67:
                // val, factory code, mode, withId, id length, id, password
                in.get();
                beaconMinor = in.getShort();
                beaconMajor = in.get();
                in.get();
                beaconId = new byte[in.get() & 0xff];
                in.get(beaconId);
                notifyPhone(pack((byte) 3, vaddr, (byte) 0x12, sub, vaddr, (byte) 0));
                break;
            case 68:
                // mode, interval, id
                beaconMajor = in.get();
                beaconMinor = in.getShort();
                if (in.hasRemaining()) {
                    beaconId = new byte[in.remaining()];
                    in.get(beaconId);
                }
                notifyPhone(pack((byte) 3, vaddr, (byte) 0x12, sub, vaddr, (byte) 0));
                break;
            case 69:
                notifyPhone(pack((byte) 3, vaddr, (byte) 0x12, sub, vaddr, beaconMajor, beaconMinor, (byte) -50,
                        (byte) beaconId.length, beaconId));
                break;
            default:
                break;
        }
    }

    /*---------------------------------------------- profile frames ------------------------------------------*/

    private void profile(byte[] p, boolean individual) {
        if (p.length < 9) {
            return;
        }
        ByteBuffer in = le(p);
        byte kind = in.get();
        in.get();
        short units = in.getShort();
        byte[] phone = new byte[in.get() == 2 ? 6 : 4];
        in.get(phone);
        if (kind == 4) {
            boolean member = false;
            for (int n = in.get() & 0xff; n > 0; n--) {
                int g = in.get() & 0xff;
                member |= (groups[g / 8] & (1 << (g % 8))) != 0;
            }
            if (!member) {
                return;
            }
            individual = false;
        }
        int op = in.getShort() & 0xffff;
        byte[] params = new byte[in.remaining()];
        in.get(params);
        received++;
        log.add(String.format("op %04x", op));
        if (op == 0x650) {
            storageGet(phone, units, params);
            return;
        }
        if ((op & 0x8000) != 0) {
            byte[] answer = vendor.apply(op & 0x7fff, params);
            if (answer != null && individual) {
                status(phone, units, op, answer);
            }
            return;
        }
        if (op == 0x620) {
            pingResponse();
            return;
        }
        byte[] answer = apply(op, params);
        if (answer == null && apply(op - 1, params) != null) {
            return; // an unacknowledged set: done, not answered
        }
        if (answer != null) {
            status(phone, units, le(answer).getShort() & 0xffff, Arrays.copyOfRange(answer, 2, answer.length));
        }
    }

    private void status(byte[] phone, short units, int op, byte[] params) {
        sent++;
        notifyPhone(pack((byte) 3, Arrays.copyOf(phone, 4), (byte) 0x20, (byte) 5, (byte) 0, units, (byte) 1, vaddr, (short) op, params));
    }

    private static int clamp(long v) {
        return (int) Math.max(0, Math.min(0xffff, v));
    }

    private byte[] light(int op, byte[] params) {
        history.add(pack((int) (System.currentTimeMillis() / 1000), (short) op, (byte) params.length, params));
        return light();
    }

    private byte[] light() {
        return pack((short) 0x344, onoff);
    }

    private byte[] levelStatus() {
        return pack((short) 0x364, (short) level);
    }

    private byte[] ctlStatus() {
        return pack((short) 0x394, (short) level, (short) temperature, (short) deltaUv);
    }

    private byte[] hslStatus() {
        return pack((short) 0x3d4, (short) level, (short) hue, (short) saturation);
    }

    /** {status opcode short, params} for a command it knows, null for any other. */
    private byte[] apply(int op, byte[] params) {
        ByteBuffer in = le(params);
        int u16 = params.length >= 2 ? in.getShort(0) & 0xffff : 0;
        int i32 = params.length >= 4 ? in.getInt(0) : 0;
        switch (op) {
            case 0x341:
            case 0x348:
                onoff = params.length > 0 && params[0] != 0;
                return light(op, params);
            case 0x345:
                onoff = !onoff;
                return light(op, params);
            case 0x360:
                return levelStatus();
            case 0x361:
                level = u16;
                onoff = level != 0;
                light(op, params);
                return levelStatus();
            case 0x365:
                level = clamp((long) level + i32);
                onoff = level != 0;
                return levelStatus();
            case 0x368:
                level = clamp(levelUp ? level + u16 : level - u16);
                levelUp = level == 0 || (level != 0xffff && levelUp);
                return levelStatus();
            case 0x36e:
                level = u16;
                return levelStatus();
            case 0x390:
                return ctlStatus();
            case 0x391:
                level = u16;
                temperature = in.getShort(2) & 0xffff;
                deltaUv = in.getShort(4);
                onoff = level != 0;
                light(op, params);
                return ctlStatus();
            case 0x39b:
                temperature = u16;
                return ctlStatus();
            case 0x39e:
                temperature = clamp((long) temperature + i32);
                return ctlStatus();
            case 0x3a7:
                temperature = clamp(temperatureUp ? temperature + u16 : temperature - u16);
                temperatureUp = temperature == 0 || (temperature != 0xffff && temperatureUp);
                return ctlStatus();
            case 0x3d1:
                level = u16;
                hue = in.getShort(2) & 0xffff;
                saturation = in.getShort(4) & 0xffff;
                onoff = level != 0;
                light(op, params);
                return hslStatus();
            case 0x3d5:
                hue = clamp((long) hue + i32);
                return hslStatus();
            case 0x3d8:
                hue = clamp(hueUp ? hue + u16 : hue - u16);
                hueUp = hue == 0 || (hue != 0xffff && hueUp);
                return hslStatus();
            case 0x3db:
                saturation = clamp((long) saturation + i32);
                return hslStatus();
            case 0x3de:
                saturation = clamp(saturationUp ? saturation + u16 : saturation - u16);
                saturationUp = saturation == 0 || (saturation != 0xffff && saturationUp);
                return hslStatus();
            case 0x30b:
            case 0x30f:
            case 0x317: {
                int id = params.length > 0 ? params[0] & 0xff : 0;
                boolean toggle = op == 0x317;
                if (toggle && id == currentScene && onoff) {
                    onoff = false;
                } else if (scenes.containsKey(id)) {
                    int[] s = scenes.get(id);
                    onoff = s[2] != 0;
                    level = s[3];
                    temperature = s[4];
                }
                currentScene = id;
                light(op, params);
                return pack((short) 0x30e, (byte) id, toggle, onoff);
            }
            case 0x430: {
                byte[] ids = new byte[scenes.size()];
                int n = 0;
                for (int id : scenes.keySet()) {
                    ids[n++] = (byte) id;
                }
                return pack((short) 0x434, (byte) 0, (byte) currentScene, (byte) n, ids);
            }
            case 0x435:
            case 0x445: {
                int id = params[0] & 0xff;
                int transition = op == 0x435 ? in.getInt(1) : 0;
                int param = in.getShort(op == 0x435 ? 5 : 1);
                scenes.put(id, new int[]{transition, param, onoff ? 1 : 0, level, temperature});
                return pack((short) (op + 3), (byte) 0, (byte) id, (byte) transition);
            }
            case 0x439: {
                int id = params[0] & 0xff;
                return pack((short) 0x43c, (byte) (scenes.remove(id) != null ? 0 : 1), (byte) id, (byte) 0);
            }
            case 0x440: {
                int[] s = scenes.get(params.length > 0 ? params[0] & 0xff : -1);
                return s == null ? pack((short) 0x444, (byte) 1) : pack((short) 0x444, (byte) 0, s[0], 0, (short) s[1]);
            }
            case 0x458:
                return pack((short) 0x45c, (byte) 0, records.get(0x451));
            case 0x490: {
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (byte[] s : schedules) {
                    list.write(s, 0, s.length);
                }
                return pack((short) 0x494, (byte) 0, (byte) 0, (byte) schedules.size(), list.toByteArray());
            }
            case 0x495:
                schedules.add(pack((byte) nextSchedule++, (byte) 1, params));
                return pack((short) 0x49e, (byte) 0);
            case 0x498:
            case 0x49b:
                for (byte[] s : schedules) {
                    if (s[0] == params[0]) {
                        if (op == 0x498) {
                            s[1] = params[1];
                        } else {
                            schedules.remove(s);
                        }
                        return pack((short) 0x49e, (byte) 0);
                    }
                }
                return pack((short) 0x49e, (byte) 1);
            case 0x4d5: {
                byte[] dynamic = records.getOrDefault(0x4d1, new byte[28]);
                dynamic[0] = params[0];
                records.put(0x4d1, dynamic);
                return pack((short) 0x4d4, (byte) 0, dynamic);
            }
            case 0x515: {
                ByteArrayOutputStream table = new ByteArrayOutputStream();
                byte[] old = records.getOrDefault(0x511, new byte[2]);
                table.write(old, 0, 2);
                for (int i = 2; i + 4 <= old.length; i += 4) {
                    if (old[i] != params[0]) {
                        table.write(old, i, 4);
                    }
                }
                if (params[1] != 0) {
                    table.write(params[0]);
                    table.write(params, 2, Math.min(3, params.length - 2));
                }
                records.put(0x511, table.toByteArray());
                return pack((short) 0x514, (byte) 0, records.get(0x511));
            }
            case 0x531:
                System.arraycopy(params, 0, groups, 0, Math.min(32, params.length));
                return pack((short) 0x534, (byte) 0, (byte) 0, groups);
            case 0x535: {
                int g = params[0] & 0xff;
                groups[g / 8] = (byte) (params[1] != 0 ? groups[g / 8] | (1 << (g % 8)) : groups[g / 8] & ~(1 << (g % 8)));
                return pack((short) 0x534, (byte) 0, (byte) (g / 8), groups);
            }
            case 0x530:
                return pack((short) 0x534, (byte) 0, params.length > 0 ? params[0] : 0, groups);
            case 0x5a1:
                received = 0;
                sent = 0;
                // fall through: answered as a Get
            case 0x5a0:
                return pack((short) 0x5a4, (byte) 0, params, received, sent);
            case 0x5c0: {
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (byte[] r : history) {
                    list.write(r, 0, r.length);
                }
                return pack((short) 0x5c4, (byte) 0, (byte) history.size(), list.toByteArray());
            }
            case 0x5d0:
                return pack((short) 0x5d4, (byte) 0, (byte) 90, (short) 3000);
            case 0x5e0:
                return pack((short) 0x5e4, (byte) 0, ip);
            case 0x5e5:
                ip[0] = params[0];
                return pack((short) 0x5e8, (byte) 0, (byte) 1);
            case 0x5e9:
                ip[0] = 0;
                System.arraycopy(params, 0, ip, 1, Math.min(5, params.length));
                return pack((short) 0x5e8, (byte) 0, (byte) 1);
            case 0x5f0:
                // with DHCP on and no server to lease from, no address
                return pack((short) 0x5f4, (byte) 0, ip[0] != 0 ? new byte[4] : Arrays.copyOfRange(ip, 1, 5));
            case 0x610:
                // profile 1, with storage, one CTL unit
                return pack((short) 0x614, (byte) 0, appId, companyId, productId, (byte) 1, (byte) 1, (byte) 1, (byte) 4);
            case 0x670:
            case 0x671: {
                if (op == 0x671) {
                    int tokenLength = params[4] & 0xff;
                    byte[] token = Arrays.copyOfRange(params, 5, 5 + tokenLength);
                    limits.removeIf(l -> Arrays.equals(Arrays.copyOfRange(l, 4, l.length - 4), token));
                    if (params[0] != 0) {
                        limits.add(Arrays.copyOfRange(params, 1, 5 + tokenLength + 4));
                    }
                }
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (byte[] l : limits) {
                    list.write(l, 0, l.length);
                }
                return pack((short) 0x674, (byte) 0, (byte) limits.size(), list.toByteArray());
            }
            case 0x78:
                return pack((short) 0x7b, (byte) 0);
            case 0x651: {
                // storage set [sector, id, type (bit 7: check the CRC; 0 add, 1 delete, 2 delete all),
                // version short, crc int, time int, data..], answered with its result and the request
                if (storageFull) {
                    return pack((short) 0x658, (byte) 1, params);
                }
                Sector sector = storage.computeIfAbsent(params[0] & 0xff, k -> new Sector());
                int type = params[2] & 0x7f;
                if (type == 0) {
                    sector.entries.put(params[1] & 0xff, Arrays.copyOfRange(params, 13, params.length));
                } else if (type == 1) {
                    sector.entries.remove(params[1] & 0xff);
                } else {
                    sector.entries.clear();
                }
                sector.version = in.getShort(3) & 0xffff;
                sector.crc = in.getInt(5);
                return pack((short) 0x658, (byte) 0, params);
            }
            default:
                return record(op, params);
        }
    }

    /**
     * Storage get [what, sector, size]: 0 its version, anything else its entries first; both
     * answered on 0x654, the version as [1, sector, version short, crc int, time int], the entries
     * as [0, sector, (length, id, data)..].
     */
    private void storageGet(byte[] phone, short units, byte[] params) {
        if (params.length < 2) {
            return;
        }
        Sector sector = storage.getOrDefault(params[1] & 0xff, new Sector());
        if (params[0] != 0) {
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            sector.entries.forEach((id, data) -> entries.write(pack((byte) (data.length + 1), (byte) (int) id, data), 0, data.length + 2));
            status(phone, units, 0x654, pack((byte) 0, params[1], entries.toByteArray()));
        }
        status(phone, units, 0x654, pack((byte) 1, params[1], (short) sector.version, sector.crc,
                (int) (System.currentTimeMillis() / 1000)));
    }

    private static final int[] RECORD_FAMILIES = {0x400, 0x410, 0x420, 0x450, 0x460, 0x470, 0x480, 0x4b0, 0x4c0, 0x4d0, 0x4e0,
            0x4f0, 0x500, 0x510, 0x520, 0x540, 0x550, 0x560, 0x570, 0x580, 0x590, 0x600, 0x660, 0x680, 0x690, 0x6a0};

    /**
     * The other families keep one record each (units and groups by their first byte): a Set at
     * base + 1, 5 or 9 stores its params and answers with them at + 3; a Get at the base answers
     * with what base + 1 stored.
     */
    private byte[] record(int op, byte[] params) {
        int base = op & ~0xf;
        if (Arrays.binarySearch(RECORD_FAMILIES, base) < 0) {
            return null;
        }
        boolean indexed = base == 0x560 || base == 0x570 || base == 0x660;
        int index = indexed && params.length > 0 ? (params[0] & 0xff) << 16 : 0;
        switch (op & 0xf) {
            case 0:
                byte[] stored = records.get(base + 1 + index);
                return pack((short) (base + 4), (byte) 0, stored != null ? stored : indexed ? Arrays.copyOf(params, 1) : null);
            case 1:
            case 5:
            case 9:
                records.put(op + index, params);
                return pack((short) (op + 3), (byte) 0, params);
            default:
                return null;
        }
    }

    private static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Little-endian: Byte and Boolean 1 byte, Short 2, Integer 4, byte[] as it is; null adds nothing. */
    private static byte[] pack(Object... fields) {
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        for (Object f : fields) {
            if (f instanceof Byte) b.put((Byte) f);
            else if (f instanceof Boolean) b.put((byte) ((Boolean) f ? 1 : 0));
            else if (f instanceof Short) b.putShort((Short) f);
            else if (f instanceof Integer) b.putInt((Integer) f);
            else if (f instanceof byte[]) b.put((byte[]) f);
        }
        return Arrays.copyOf(b.array(), b.position());
    }
}
