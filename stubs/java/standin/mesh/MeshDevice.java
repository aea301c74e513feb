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
 * 0xFF, remote commands on channel 0x11 (beacons, remove) on 0x12, and the profile frames that
 * MeshFunc builds with the statuses its class comment lays out, keeping the state they report.
 * A new device (advertiseDiscoverable) takes the home id and password the phone adds it with. It
 * can also join a phone that advertises its home (followPhone), connecting to the phone's GATT
 * server through ShadowPhoneGattServer. No cryptography. Everything runs on the main looper.
 */
public class MeshDevice {
    private static final byte[] BROADCAST = {-1, -1, -1, -1};
    private static final byte[] BROADCAST_MAC = {-1, -1, -1, -1, -1, -1};

    public final BluetoothDevice device;
    public final byte[] mac;
    public final byte[] vaddr;
    private final byte[] homeId;
    private final byte[] password;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Every frame the phone sent, in order (segments put back together). */
    public final List<byte[]> frames = new ArrayList<>();
    /** Answers a vendor opcode (bit 15 cleared) and its data; null sends no answer. Echoes by default. */
    public BiFunction<Integer, byte[], byte[]> vendor = (op, data) -> data;

    private BluetoothGattCallback app;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private final ByteArrayOutputStream segments = new ByteArrayOutputStream();
    /** The phone's GATT server while this device is joined to it (the phone's peripheral join). */
    private BluetoothGattServer phone;
    private int phoneAdvertisements;
    private int writes;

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

    public MeshDevice(String address, byte[] homeId, byte[] password, byte[] vaddr) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.mac = Util.hexStringToBytesInv(address);
        this.homeId = homeId.clone();
        this.password = password.clone();
        this.vaddr = vaddr.clone();
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Starts advertising as a connectable device of its home: scans running now and later see it. */
    public void advertise() {
        byte[] mfg = {-1, -1, (byte) 0xc0, -1, 1, homeId[0], homeId[1], homeId[2], homeId[3], 1};
        byte[] adv = new byte[2 + mfg.length];
        adv[0] = (byte) (mfg.length + 1);
        adv[1] = (byte) 0xff;
        System.arraycopy(mfg, 0, adv, 2, mfg.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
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

    private void notifyPhone(byte[] data) {
        if (phone != null) {
            writePhone(data);
            return;
        }
        notify.setValue(data);
        app.onCharacteristicChanged(gatt, notify);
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
        } else if (phone != null && in.length >= 3 && in[0] == 2 && in[1] == 0x19 && in[2] == 0) {
            welcome();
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
                    // the phone's address in the mesh, then the mesh's size: this device and the phone
                    notifyPhone(new byte[]{1, 10, vaddr[0], vaddr[1], vaddr[2], (byte) (vaddr[3] + 1)});
                    notifyPhone(new byte[]{1, 2, homeId[0], homeId[1], homeId[2], homeId[3], 0, 0, 2, 0});
                }
                break;
            }
            case 26:
                notifyPhone(pack((byte) 2, (byte) 26, (int) (SystemClock.uptimeMillis() / 1000)));
                break;
            case 0x22:
                added(in);
                break;
            case 0x15:
                leavePhone();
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
        }
    }

    private void pingResponse() {
        notifyPhone(pack((byte) 3, vaddr, (byte) -1, mac, vaddr, (short) 1, (byte) 1, (byte) 0));
    }

    /** Remote commands, {sub, sender[4], params}, answered on channel 0x12 as MeshCommon reads them. */
    private void remote(byte[] p) {
        byte sub = p[0];
        ByteBuffer in = le(Arrays.copyOfRange(p, 5, p.length));
        switch (sub) {
            case 4:
                notifyPhone(pack((byte) 3, vaddr, (byte) 0x12, sub, vaddr, (byte) 0));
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
                return pack((short) 0x614, (byte) 0, (short) 0x1111, (short) 0x05b9, (short) 1, (byte) 1, (byte) 0, (byte) 1, (byte) 4);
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
            default:
                return record(op, params);
        }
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

    /*------------------------------------------ added to a home ------------------------------------------*/

    /** Starts advertising as a new device, discoverable: company 0x05B9, product 1, level 1. */
    public void advertiseDiscoverable() {
        byte[] mfg = pack((byte) -1, (byte) -1, (byte) 0xc0, (byte) -1, (byte) 9, mac, 0x105b9, (byte) 1);
        show(ScanRecord.parseFromBytes(pack((byte) (mfg.length + 1), (byte) 0xff, mfg)));
    }

    private void show(ScanRecord record) {
        ScanResult result = new ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        stopAdvertising();
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Scans no longer see what it advertised. */
    private void stopAdvertising() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        Set<ScanResult> results = ReflectionHelpers.getField(shadowOf(scanner), "scanResults");
        results.removeIf(old -> old.getDevice().equals(device));
    }

    /** {1, 0x22, homeid[4], password[4], channel, checksum short}: it is of that home now. */
    private void added(byte[] in) {
        if (in.length < 10) {
            notifyPhone(new byte[]{2, 0x22, 1});
            return;
        }
        System.arraycopy(in, 2, homeId, 0, 4);
        System.arraycopy(in, 6, password, 0, Math.min(4, password.length));
        notifyPhone(new byte[]{2, 0x22, 0});
        stopAdvertising();
        advertise();
    }

    /*------------------------------------------- joining a phone -------------------------------------------*/

    /**
     * Watches the phone's advertising (every 100 ms of the main looper): when the phone starts
     * advertising its home for a peripheral join, manufacturer data {c0|c1, ff, 5, homeid[4],
     * mac[6]}, and this device is of that home and joined to no phone, it connects to the phone's
     * GATT server and logs in: {1, 0x19, homeid, password}; the phone's {2, 0x19, 0} is answered
     * with the welcome {1, 1}, then its address in the mesh and the mesh's size, as after a
     * central login. The phone's exit {1, 0x15, ..} or its Bluetooth going off ends the link.
     */
    public void followPhone() {
        if (phone != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            leavePhone(); // the phone's Bluetooth went off: the link is gone
        }
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        int count = advertiser == null ? 0 : shadowOf(advertiser).getAdvertisementRequestCount();
        if (count != phoneAdvertisements) {
            phoneAdvertisements = count;
            AdvertiseData data = shadowOf(advertiser).getLastAdvertisingData();
            byte[] mfg = data == null ? null : data.getManufacturerSpecificData().get(0);
            BluetoothGattServer server = ShadowPhoneGattServer.open();
            if (phone == null && server != null && mfg != null && mfg.length >= 7 && mfg[2] == 5
                    && Util.byte_equal(homeId, mfg, 3, 4)) {
                phone = server;
                ShadowPhoneGattServer.connect(server, device, frame -> main.post(() -> receive(frame)));
                notifyPhone(pack((byte) 1, (byte) 0x19, homeId, password));
            }
        }
        main.postDelayed(this::followPhone, 100);
    }

    private void welcome() {
        notifyPhone(new byte[]{1, 1});
        notifyPhone(new byte[]{1, 10, vaddr[0], vaddr[1], vaddr[2], (byte) (vaddr[3] + 1)});
        notifyPhone(new byte[]{1, 2, homeId[0], homeId[1], homeId[2], homeId[3], 0, 0, 2, 0});
    }

    private void leavePhone() {
        if (phone != null) {
            BluetoothGattServer server = phone;
            phone = null;
            ShadowPhoneGattServer.disconnect(server, device);
        }
    }

    /** A write to the phone's write characteristic, as its GATT server receives it. */
    private void writePhone(byte[] data) {
        for (BluetoothGattService service : phone.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    shadowOf(phone).notifyOnCharacteristicWriteRequest(device, ++writes, c, false, true, 0, data);
                    return;
                }
            }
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
