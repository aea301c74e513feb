/*
 * Runs the peripheral side of a Bluetooth LE mesh link as an Android GATT server callback:
 * setupServices publishes one service with a writable characteristic and a notifying one, and the
 * callbacks act only while MeshService.join_mode is 1. Newly connected devices wait in
 * MeshBackupDevList until handleWelcome promotes one to the single main link held in remote_device
 * and remoteAddress; the disconnect and Bluetooth-off paths tear that state down and tell
 * MeshCommon, MeshService and MeshJoinMethod. Writes from the main link, or from any device while
 * none exists, go to MeshCommon.processMeshPDU, while backup devices get password and welcome
 * replies here. Every outgoing packet passes through sendPacket into commandQueue, where a
 * one-permit semaphore lets one notification run at a time until onNotificationSent frees it, and
 * a credit scheme tracks local and remote buffer space.
 */
package com.ralrirex.connectedmesh.lib.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshCommon.MeshDevice;
import com.ralrirex.connectedmesh.lib.MeshJoinMethod;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.storage.StoragePingCheck;
import com.ralrirex.connectedmesh.lib.util.BluetoothCommand;
import com.ralrirex.connectedmesh.lib.util.FingerPrint;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.lib.util.UtilLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Most link state is static and shared, while remoteAddress, commandQueue and commandPermit belong
 * to the instance; backupCheckTask and the disconnect path send through getInstance(), whose queue
 * is released only by that instance's own onNotificationSent, so the callback registered with the
 * GATT server should be that same instance.
 */
public class PlMeshPeripheral extends BluetoothGattServerCallback {

    private static final String TAG = PlMeshPeripheral.class.getSimpleName();

    //* Unique UUID for this application
    private static final String SERVICE_UUID             = "0000ffd0-0000-1000-8000-00805f9b34fb";
    /**
     * Clients write mesh packets to this characteristic; reads of it are answered with writeValue.
     */
    private static final String WRITE_CHAR_UUID      = "0000ffd1-0000-1000-8000-00805f9b34fb";
    /**
     * Packets leave as notifications on this characteristic, which carries the client
     * configuration descriptor.
     */
    private static final String NOTIFY_CHAR_UUID      = "0000ffd2-0000-1000-8000-00805f9b34fb";

    /**
     * Fixed answers to reads of the two characteristics; reads are not served from the
     * characteristic's stored value.
     */
    private final byte[] writeValue = new byte[]{'D'};
    private final byte[] notifyValue = new byte[]{'f'};
    /**
     * Returned on every descriptor read; in the Bluetooth client configuration format {0x01,0x00}
     * means notifications enabled, whatever the client last wrote.
     */
    private final byte[] descriptorValue = new byte[]{0x01,0x00};

    private static BluetoothGattServer gattServer;
    private static BluetoothGattService service;
    private static BluetoothGattCharacteristic writeCharacteristic;
    public static BluetoothGattCharacteristic mesh_char_notify;
    private static BluetoothGattDescriptor notifyDescriptor;
    /**
     * local_buffer_size counts down in processFlowControl and goes back to defaultBufferSize after
     * each credit grant or link loss; remote_buffer_size adds up credits granted by the main
     * device and returns to 0 when the link ends.
     */
    public static int local_buffer_size = 100, remote_buffer_size = 0;   //status for flow control
    private static int defaultBufferSize = 100;
    private String remoteAddress = "";
    /**
     * Used to reset vAddr and to test whether it has been learned yet.
     */
    private byte zeroAddr[] = new byte[]{0,0,0,0};
    /**
     * While this is 1, connections are not tracked and characteristic writes are only
     * acknowledged; it starts at 1, so it has to be changed from outside this class before devices
     * are handled.
     */
    public int peripheralAppConnectionStatus = 1;
    /**
     * The single welcomed main link, or null; MeshService.connection_st is set and cleared
     * together with it.
     */
    public static MeshDevice remote_device = null;
    /**
     * Devices connected but not welcomed; kept free of duplicate addresses because
     * onConnectionStateChange adds one only when isInBackupDevList is false.
     */
    public static List<MeshCommon.MeshDevice> MeshBackupDevList = new ArrayList<MeshCommon.MeshDevice>();
    /**
     * Four bytes taken from the first matching ping response after welcome; reset to zeros
     * whenever the main link ends.
     */
    private static byte vAddr[] = new byte[]{0,0,0,0};

    /**
     * Created at class load, so it binds to the Looper of the thread that first loads this class
     * and the scheduled tasks run on that thread.
     */
    private static Handler mHandler = new Handler();

    private static PlMeshPeripheral instance = new PlMeshPeripheral();

    private static boolean busy = false;

    private static Runnable emptyTask = new Runnable() {
        @Override
        public void run() {

        }
    };

    public static PlMeshPeripheral getInstance() {
        return instance;
    }


    private Runnable welcomeTimeoutTask = new Runnable() {
        @Override
        public void run() {

        }
    };


    public PlMeshPeripheral() {
    }

    /**
     * True when the address matches the main device or any backup entry; devices are compared by
     * address, not by object.
     */
    public boolean isDeviceAlive(BluetoothDevice device) {

        if (remote_device != null) {
            if (remote_device.device.getAddress().equals(device.getAddress())) {
                return true;
            }
        }

        for (int i = 0; i < MeshBackupDevList.size(); i++) {
            if (device.getAddress().equals(MeshBackupDevList.get(i).device.getAddress())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isInBackupDevList(BluetoothDevice device) {

        for (int i = 0; i < MeshBackupDevList.size(); i++) {
            if (device.getAddress().equals(MeshBackupDevList.get(i).device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first match, which is the only one given the no-duplicate rule of the list.
     */
    public void removeBackupDev(BluetoothDevice device) {
        for (int i = 0; i < MeshBackupDevList.size(); i++) {
            if (device.getAddress().equals(MeshBackupDevList.get(i).device.getAddress())) {
                MeshBackupDevList.remove(i);
                return;
            }
        }
    }

    /**
     * Returns the first entry with the same address, or null when none.
     */
    public MeshDevice getBackupDev(BluetoothDevice device) {
        for (int i = 0; i < MeshBackupDevList.size(); i++) {
            if (device.getAddress().equals(MeshBackupDevList.get(i).device.getAddress())) {
                return MeshBackupDevList.get(i);
            }
        }
        return null;
    }

    /**
     * Sends MeshService.exit_cmd straight through gattServer to each connected client whose
     * address starts with one of two prefixes, bypassing commandQueue; it only notifies and logs,
     * and the link itself is not closed here. It needs setupServices to have run, since it uses
     * the static gattServer and mesh_char_notify.
     */
    public void clear(BluetoothManager mBluetoothManager) {
        if (mBluetoothManager == null) {
            return;
        }
        for(int i = 0; i < mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).size(); i++) {
            if (mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i).getAddress().startsWith("F0:AC:D7") ||
                    mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i).getAddress().startsWith("EC:C5:7F")) {

                mesh_char_notify.setValue(MeshService.exit_cmd);
                try {
                    gattServer.notifyCharacteristicChanged(mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i), mesh_char_notify, false);
                } catch(Exception e) {
                    // A failed notify is logged and the loop moves on to the next device.
                    Log.e(TAG,"notify exception",e);
                }

                PlLog.w(TAG," TRY disconnect: " + mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i).getAddress());
            }
        }

    }

    public void printConnected(BluetoothManager mBluetoothManager) {
        if (mBluetoothManager == null) {
            return;
        }

        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        devices.addAll(mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER));
        for (int i = 0; i < devices.size(); i++) {
            PlLog.w(TAG," found connected: " + devices.get(i).getAddress());
        }
    }

    /**
     * Draining then releasing leaves exactly one permit whatever the count was, so the next runner
     * can start; runners already given to the executor are not withdrawn and still send their
     * commands once they get that permit.
     */
    public void clearQueue() {
        synchronized (commandQueue) {
            commandQueue.clear();
            commandPermit.drainPermits();
            commandPermit.release();
        }
    }

    /**
     * Resets the backup list, main device and queue, but leaves MeshService.connection_st and the
     * flow-control counters as they are.
     */
    public void init() {
        MeshBackupDevList.clear();
        remote_device = null;
        remoteAddress = "";
        commandQueue.clear();
        commandPermit.drainPermits();
        commandPermit.release();
    }


    /**
     * Must run before any send or callback, since all responses and notifications use the static
     * gattServer and mesh_char_notify stored here; addService is asynchronous on Android and its
     * outcome arrives in onServiceAdded.
     */
    public void setupServices(BluetoothGattServer gattServer) {

        if (gattServer == null) {
            PlLog.e(TAG, "gattServer is null");
            throw new IllegalArgumentException("gattServer is null");
        }

        PlMeshPeripheral.gattServer = gattServer;

        //Create the mesh service
        service = new BluetoothGattService(UUID.fromString(PlMeshPeripheral.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);

        //Write Characteristic (Write Value) : client will write to this char
        writeCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(PlMeshPeripheral.WRITE_CHAR_UUID),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        writeCharacteristic.setValue(writeValue);
        service.addCharacteristic(writeCharacteristic);

        //Notify Characteristic : packets are sent to clients through notifications on this char
        mesh_char_notify = new BluetoothGattCharacteristic(UUID.fromString(PlMeshPeripheral.NOTIFY_CHAR_UUID),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // This client configuration descriptor lets clients subscribe to notifications; writes to
        // it are answered in onDescriptorWriteRequest.
        notifyDescriptor = new BluetoothGattDescriptor(Util.UUID_CLIENT_CONFIGURATION, BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        mesh_char_notify.addDescriptor(notifyDescriptor);
        mesh_char_notify.setValue(notifyValue);
        service.addCharacteristic(mesh_char_notify);

        //Add the service
        gattServer.addService(service);
    }

    /**
     * Reports each backup device and then the main device to MeshCommon.deviceDisconnected and
     * empties the list; the main-link part mirrors the disconnect branch of
     * onConnectionStateChange, except that no exit command goes to backups because the list is
     * already empty by then.
     */
    public void btOffDisconnectedAll() {

        for (int i = 0; i < MeshBackupDevList.size(); i++) {
            // MeshCommon identifies devices by their address converted to bytes with
            // Util.hexStringToBytes.
            MeshCommon.getInstance().deviceDisconnected(Util.hexStringToBytes(MeshBackupDevList.get(i).device.getAddress()));
        }
        MeshBackupDevList.clear();

        if (remoteAddress.length() > 0) {

            //******* disconnected event
            MeshCommon.getInstance().deviceDisconnected(Util.hexStringToBytes(remoteAddress));
            remoteAddress = "";
            MeshService.connection_st = false;
            remote_device = null;
            FingerPrint.getInstance().saveStatus();

            if (MeshService.libClearList) {
                MeshService.getInstance().API_get_list().clear();
            }

            System.arraycopy(zeroAddr, 0,vAddr, 0, 4);

            PlLog.w(TAG,"btOff: " + remoteAddress);

            MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.LOCAL_GATT_SERVER_DISCONNECTED","");

            MeshCommon.getInstance().meshExited();
            // Restores full local credit and forgets remote credit so a new link starts from the
            // defaults.
            local_buffer_size = defaultBufferSize;
            remote_buffer_size = 0;
            clearQueue();

            mHandler.removeCallbacks(welcomeTimeoutTask);
            mHandler.removeCallbacks(emptyTask);

            // 20 matches the default 23-byte ATT MTU minus the 3-byte header subtracted in
            // onMtuChanged.
            MeshCommon.getInstance().real_mtu = 20;
            mHandler.removeCallbacks(backupCheckTask);

            MeshJoinMethod.getInstance().connectionChange(false);

            StoragePingCheck.getInstance().stop();

            if (MeshService.getInstance().mCallback != null) {
                // Status 5 is raised when the main link ends, 6 after a welcome and 3 when a known
                // backup device connects again.
                MeshService.getInstance().mCallback.onMeshStatusChanged(5,"");
            }
        }
    }

    /**
     * Runs only when peripheral_stop_adv_after_welcome is set: it sends exit_cmd to every backup
     * device and reposts itself every 800 ms while the list is not empty, so leftover connections
     * keep getting the exit command until they disconnect and are removed. It is first posted 1000
     * ms after a welcome and cancelled when the main link ends.
     */
    Runnable backupCheckTask = new Runnable() {
        @Override
        public void run() {

            PlLog.w(TAG,"check_backup " + MeshService.peripheral_stop_adv_after_welcome + ", " + MeshBackupDevList.size());
            if (!MeshService.peripheral_stop_adv_after_welcome) {
                return;
            }

            if (MeshBackupDevList.size() > 0) {
                for (int i = 0; i < MeshBackupDevList.size(); i++) {
                    try {
                        getInstance().sendBtData(MeshService.exit_cmd, MeshBackupDevList.get(i).device);
                        PlLog.e(TAG,"check_backup exit back" + MeshBackupDevList.get(i).device.getAddress());
                    } catch (IndexOutOfBoundsException e) {
                        PlLog.e(TAG,"check_backup IndexOutOfBoundsException");
                    }
                }


                // Removing before posting keeps at most one pending copy of this task.
                mHandler.removeCallbacks(backupCheckTask);
                mHandler.postDelayed(backupCheckTask,800);
            }
        }
    };

    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            PlLog.e(TAG,"onServiceAdded status fail");
            return;
        }
        PlLog.d(TAG,"onServiceAdded status=GATT_SUCCESS service=" + service.getUuid().toString());
    }

    /**
     * Filters by address prefix when MeshService.scan_mac_check is set and ignores everything
     * unless join_mode is 1. A connect adds an unknown device as a type 0 backup entry, while a
     * known one only raises status 3. A disconnect is always reported to MeshCommon; a backup
     * device is simply dropped, while loss of the main device runs the full teardown and sends
     * exit_cmd to each remaining backup device.
     */
    @Override
    public void onConnectionStateChange(BluetoothDevice device, final int status, int newState) {
        PlLog.d(TAG,"onConnectionStateChange status="+status+"->"+newState+" address: " + device.getAddress());

        boolean skip = false;
        // The prefix test is done on the uppercased address.
        if ((MeshService.scan_mac_check) && (!device.getAddress().toUpperCase().startsWith("F0:AC:D7") &&
                !device.getAddress().toUpperCase().startsWith("EC:C5:7F"))) {
            skip = true;
        }

        if (MeshService.join_mode != 1) {
            return;
        }

        if (skip) {
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (peripheralAppConnectionStatus == 1) {
                return;
            }

            if (!isInBackupDevList(device)) {
                MeshDevice dev = new MeshDevice();
                dev.device = device;
                dev.device_type = 0;
                MeshBackupDevList.add(dev);

                PlLog.d(TAG,"@@backup dev connected: " + device.getAddress() + ", size:" + MeshBackupDevList.size());
            } else {
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(3,"");
                }
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            //******* disconnected event
            MeshCommon.getInstance().deviceDisconnected(Util.hexStringToBytes(device.getAddress()));

            // A backup device disconnecting never touches the main link state, so the method
            // returns here.
            if (isInBackupDevList(device)) {
                removeBackupDev(device);
                PlLog.d(TAG,"@@backup dev disconnect: " + device.getAddress() + ", size:" + MeshBackupDevList.size());
                return;
            }

            if (remoteAddress.equals(device.getAddress())) {

                remoteAddress = "";
                MeshService.connection_st = false;
                remote_device = null;
                FingerPrint.getInstance().saveStatus();

                if (MeshService.libClearList) {
                    MeshService.getInstance().API_get_list().clear();
                }

                PlLog.w(TAG,"@@mesh dev disconnected: " + device.getAddress());
                UtilLog.writeData(UtilLog.refFormatNowDate() + "#Peripheral Exited");

                System.arraycopy(zeroAddr, 0,vAddr, 0, 4);

                PlLog.w(TAG,"Disconnected from local GATT server. remote addr: " + device.getAddress());

                MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.LOCAL_GATT_SERVER_DISCONNECTED","");

                MeshCommon.getInstance().meshExited();
                local_buffer_size = defaultBufferSize;
                remote_buffer_size = 0;
                clearQueue();

                mHandler.removeCallbacks(welcomeTimeoutTask);
                mHandler.removeCallbacks(emptyTask);

                MeshCommon.getInstance().real_mtu = 20;

                // Exit commands go through the queue, so they are sent one notification at a time
                // behind anything already queued.
                for(int i = 0; i < MeshBackupDevList.size(); i++) {
                    getInstance().sendBtData(MeshService.exit_cmd, MeshBackupDevList.get(i).device);

                    PlLog.w(TAG,"exit back" + MeshBackupDevList.get(i).device.getAddress());
                }

                mHandler.removeCallbacks(backupCheckTask);

                MeshJoinMethod.getInstance().connectionChange(false);

                StoragePingCheck.getInstance().stop();

                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(5,"");
                }
            }
        }
    }

    /**
     * Answers with the fixed arrays whatever the offset; reads of any other characteristic get no
     * response.
     */
    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {

        if (MeshService.join_mode != 1) {
            return;
        }

        PlLog.d(TAG,"onCharacteristicReadRequest requestId=" + requestId + " offset=" + offset +"dev :" + device.getAddress());
        if (characteristic.getUuid().equals(UUID.fromString(WRITE_CHAR_UUID))) {
            boolean ret = gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, writeValue);
            PlLog.d(TAG, "@read WRITE_READ_CHAR response: " + Util.byte2HexStr(writeValue) + " state: " + ret);

        } else if (characteristic.getUuid().equals(UUID.fromString(NOTIFY_CHAR_UUID))) {
            boolean ret = gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, notifyValue);
            PlLog.d(TAG,"@read NOTIFY_CHAR response: " + Util.byte2HexStr(notifyValue) + " state: " + ret);
        }
    }

    /**
     * With a main link set, writes from a different device that is in the backup list are handled
     * here as backup traffic; all other writes to the write characteristic go to
     * MeshCommon.processMeshPDU. A success response is sent at the end in every path, even when
     * join_mode is not 1 or the UUID is wrong, except for a null value from a backup device, which
     * returns without one.
     */
    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

        if (MeshService.join_mode != 1) {
        } else if (peripheralAppConnectionStatus != 1) {

            if (!characteristic.getUuid().equals(UUID.fromString(WRITE_CHAR_UUID))) {
                PlLog.d(TAG,"wrong uuid, ignore " + characteristic.getUuid().toString());
            } else {

                if (!("").equals(remoteAddress)) {
                    if (!remoteAddress.equals(device.getAddress())) {

                        if (isInBackupDevList(device)) {
                            if (value == null) {
                                return;
                            }
                            // A write starting {1,25} marks the backup device as type 1, which
                            // later keeps it from getting the password.
                            if (value.length >= 2 && 1 == value[0] && 25 == value[1]) {
                                MeshCommon.setDeviceType(device, 1);
                            }

                            PlLog.d(TAG,"recv backup:" + Util.byte2HexStr(value) + " dev:" + device.getAddress());
                            // Backup data is also handed to MeshCommon.processData with the
                            // sender's address as bytes.
                            MeshCommon.getInstance().processData(Util.hexStringToBytes(device==null?null:device.getAddress()), value, value.length);

                            // password request from a backup device
                            if ((value.length == 6) && (1 == value[0]) && (0 == value[1])) {

                                // Only type 0 devices, those not marked by a {1,25} write, receive
                                // the password.
                                if (MeshCommon.getDeviceType(device) == 0) {

                                    // The reply copies the six request bytes, changes byte 0 from
                                    // 1 to 2 and puts four bytes of MeshService.pwd at offset 6;
                                    // for {1,0,a,b,c,d} it sends {2,0,a,b,c,d} followed by those
                                    // four bytes.
                                    byte dst[] = new byte[6+MeshService.pwd.length];
                                    System.arraycopy(value, 0, dst, 0, 6);
                                    dst[0] = 2;
                                    System.arraycopy(MeshService.pwd, 0, dst, 6, 4);

                                    PlLog.d(TAG,"@@mesh backup dev GET_PASSWORD " + Util.byte2HexStr(dst));

                                    sendPacket(dst, device);
                                } else {
                                    PlLog.d(TAG,"skip backup no encry get pwd");
                                }
                            } else if ((value.length == 2) && (1 == value[0])
                                    && (1 == value[1])) {

                                // welcome request from a backup device
                                byte welcome[] = new byte[]{1, 16};

                                PlLog.d(TAG,"@@mesh backup dev WELCOME " + Util.byte2HexStr(welcome));

                                // Only the {1,16} answer is sent here; remote_device is not
                                // changed, which in this class happens only in handleWelcome.
                                sendPacket(welcome, device);
                            }
                            // Responding and returning here keeps the shared response at the end
                            // from being sent a second time.
                            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
                            return;
                        }

                    }
                }


                PlLog.d(TAG,"peripheral " + device.getAddress() + " recv " + Util.byte2HexStr(value));
                MeshCommon.getInstance().processMeshPDU(value, device);


            }
        }

        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {

        if (MeshService.join_mode != 1) {
            return;
        }
        PlLog.d(TAG,"onDescriptorReadRequest");
        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptorValue);
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

        if (MeshService.join_mode != 1) {
            return;
        }
        PlLog.d(TAG,"onDescriptorWriteRequest " + device.getAddress());

        // Echoes the written value in the response; the descriptor itself is not updated.
        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
    }

    /**
     * The head of commandQueue is taken to be the notification just sent, since only one command
     * runs at a time; status is not checked, so a failed send also advances the queue.
     */
    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {

        if (MeshService.join_mode != 1) {
            return;
        }
        PlLog.d(TAG,"onNotificationSent status:" + status + ", " + device.getAddress());

        // When that head packet has 0xFE at index 5, the send time is stored in
        // MeshService.startTime; packets of five bytes or fewer are passed over before the index
        // is read.
        if (commandQueue.size() > 0 && commandQueue.getFirst().getdata().length > 5) {
            if (commandQueue.getFirst().getdata()[5] == ((byte)0xFE)) {
                MeshService.startTime = System.currentTimeMillis();
            }
        }

        completeCommand();
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        PlLog.d(TAG,"onMtuChanged " + device.getAddress() + " " + mtu);
        // Subtracts the 3-byte ATT header to get the payload size, so 23 gives 20 and 185 gives
        // 182.
        MeshCommon.getInstance().real_mtu =mtu - 3;
    }



    /**
     * Returns 1 without queueing when no main link exists or connection_st is false, otherwise 0
     * once queued; 0 says nothing about delivery.
     */
    public int sendBtData(byte[] data) {

        if ((remote_device == null) || (!MeshService.connection_st)) {
            PlLog.d(TAG,"sendBtData remote_device err " + MeshService.connection_st);
            return 1;
        }

        sendPacket(data, remote_device.device);

        return 0;
    }

    public int sendBtDataEncry(byte[] data) {

        if ((remote_device == null) || (!MeshService.connection_st)) {
            return 1;
        }

        // The payload is passed through MeshCommon.sendEncry, keyed by the main device's address
        // bytes, before it is queued.
        sendPacket(MeshCommon.getInstance().sendEncry(Util.hexStringToBytes(remote_device.device.getAddress()), data, data.length), remote_device.device);


        return 0;
    }


    /**
     * Checks only for a null device, not whether it is connected or welcomed, so it also serves
     * backup devices.
     */
    public int sendBtData(byte[] data, BluetoothDevice dev) {

        if (dev == null) {
            PlLog.d(TAG,"sendBtData device err ");
            return 1;
        }

        sendPacket(data, dev);

        return 0;
    }

    /**
     * Promotes the device to main link and announces it: broadcast, status 6 and
     * connectionChange(true). It then optionally stops advertising and starts backupCheckTask, and
     * with flow control on sends {1,18,local_buffer_size} as the first credit grant, e.g.
     * {1,18,100} after a reset.
     */
    public void handleWelcome(BluetoothDevice device) {
        remoteAddress = device.getAddress();

        MeshService.connection_st = true;

        remote_device = new MeshDevice();
        // The backup entry is read before removeBackupDev below removes it; reversing that order
        // would lose its device_type and fall back to 1.
        if (null != getBackupDev(device)) {
            remote_device.device_type = getBackupDev(device).device_type;
        } else {
            remote_device.device_type = 1;
        }

        remote_device.device = device;

        PlLog.w(TAG,"@@welcome " + device.getAddress());

        removeBackupDev(device);

        mHandler.postDelayed(welcomeTimeoutTask, 60000L);
        UtilLog.writeData(UtilLog.refFormatNowDate() + "#Peripheral WELCOME");

        for (int i = 0; i < MeshBackupDevList.size(); i++) {
            PlLog.d(TAG,"@@mesh WELCOME backup dev : " + MeshBackupDevList.get(i).device.getAddress());
        }

        if (MeshService.libClearList) {
            MeshService.getInstance().API_get_list().clear();
        }

        MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.LOCAL_GATT_SERVER_CONNECTED", device.getAddress());

        if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onMeshStatusChanged(6,"");
        }

        MeshJoinMethod.getInstance().connectionChange(true);

        if (MeshService.peripheral_stop_adv_after_welcome) {

            PlLog.w(TAG,"stop adv " + MeshJoinMethod.getInstance().getJoinCheckType());

            MeshCommon.getInstance().stopAdvertise();
            mHandler.removeCallbacks(backupCheckTask);
            mHandler.postDelayed(backupCheckTask, 1000);
        }

        if (MeshService.flow_control_enable) {
            byte buf[] = new byte[]{1, 18, 0};   //buffer status
            buf[2] = (byte)(local_buffer_size);
            sendBtData(buf, remote_device.device);
        }
    }

    /**
     * Sends the same password reply as the backup path in onCharacteristicWriteRequest, but with
     * no device type check; requests shorter than six bytes are ignored and only the first six
     * bytes of longer ones are copied.
     */
    public void handleGetPwd(byte value[], BluetoothDevice device) {

        if (value == null || value.length < 6) {
            return;
        }

        byte dst[] = new byte[6+MeshService.pwd.length];
        System.arraycopy(value, 0, dst, 0, 6);
        dst[0] = 2;
        System.arraycopy(MeshService.pwd, 0, dst, 6, 4);

        PlLog.d(TAG,"@@mesh backup dev GET_PASSWORD " + Util.byte2HexStr(dst));

        sendPacket(dst, device);
    }

    /**
     * Accepts credits only from the main device, with flow control on and at least three bytes;
     * value[2] is added, so {1,18,51} raises remote_buffer_size by 51.
     */
    public void handleFlowControlPacket(byte value[], BluetoothDevice device) {

        if (!remoteAddress.equals(device.getAddress())) {
            return;
        }

        if (!MeshService.flow_control_enable) {
            return;
        }

        if (value == null || value.length < 3) {
            return;
        }

        remote_buffer_size += value[2];
        PlLog.d(TAG,"update remote_buffer_size: " + remote_buffer_size);
    }

    /**
     * Each call uses up one unit of local buffer; from the default 100 the 51st call leaves 49,
     * which is below 50, so {1,18,51} is sent to the main device and the counter is set back to
     * 100.
     */
    public void processFlowControl() {

        if (!MeshService.flow_control_enable) {
            return;
        }

        local_buffer_size--;

        PlLog.d(TAG,"local_buffer_size " + local_buffer_size);

        if (local_buffer_size < (defaultBufferSize/2)) {
            // With no main device the counter keeps falling and is not reset.
            if (remote_device != null) {
                PlLog.d(TAG,"---local_buffer_size " + local_buffer_size);
                byte buf[] = new byte[] {1, 18, 0};

                buf[2] = (byte)(defaultBufferSize - local_buffer_size);   //buffer status
                sendBtData(buf, remote_device.device);

                local_buffer_size = defaultBufferSize;
            }

        }
    }

    /**
     * Learns vAddr once per main link: when node_addr matches remoteAddress from index 8 on,
     * ignoring case (for colon-separated addresses, a colon and the last three octets), and vAddr
     * is still zero, the first four bytes of data are copied. A remoteAddress shorter than eight
     * characters, including the empty one when no link exists, ends it early.
     */
    public void handlePingResponse(String node_addr, byte[] data) {

        if (remoteAddress.length() < 8) {
            return;
        }

        if (node_addr.substring(8).equalsIgnoreCase(remoteAddress.substring(8))) {

            if (Util.compareVAddr(vAddr, zeroAddr)) {
                System.arraycopy(data, 0, vAddr, 0, 4);
            }
        }
    }

    /**
     * Wraps the data in a NotifyCommand bound to the notify characteristic and queues it; returns
     * PL_BT_ERR for null data, otherwise PL_OK as soon as it is queued.
     */
    private int sendPacket(final byte[] packetData, BluetoothDevice device) {
        if (packetData == null) {
            PlLog.e(TAG,"null packet");

            return Util.PL_BT_ERR;
        }

        queueCommand(new NotifyCommand(packetData, device, gattServer, mesh_char_notify,0));

        return Util.PL_OK;
    }

    private void queuePacket(final byte[] packetData, BluetoothDevice device, int index) {
        queueCommand(new NotifyCommand(packetData, device, gattServer, mesh_char_notify, 0));
    }

    /**
     * Adding to the queue and handing the runner to the executor under one lock keeps queue order
     * equal to execution order, which completeCommand relies on when it pops the head.
     */
    public void queueCommand(final BluetoothCommand command) {
        synchronized (commandQueue) {
            commandQueue.add(command);


            executor.execute(new CommandRunner(command));
        }
    }

    private LinkedList<BluetoothCommand> commandQueue = new LinkedList<BluetoothCommand>();

    /**
     * Runners execute one after another, so one waiting for the permit holds back all runners
     * behind it.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * One fair permit: at most one command is between executeCommand and its onNotificationSent.
     */
    Semaphore commandPermit = new Semaphore(1,true);

    /**
     * Blocks the executor thread until the permit is free, then sends its command; the permit
     * comes back only through completeCommand or clearQueue and init, so a notification that never
     * gets onNotificationSent stalls every later send until one of those runs.
     */
    final class CommandRunner implements Runnable {
        private PlMeshPeripheral owner = PlMeshPeripheral.this;
        private BluetoothCommand command;

        public CommandRunner(BluetoothCommand command) {
            this.command = command;
        }

        @Override
        public void run() {
            owner.commandPermit.acquireUninterruptibly();
            // run the command
            command.executeCommand(null);
        }
    }

    /**
     * Pops the finished head and releases the permit, releasing it even when the queue is already
     * empty.
     */
    protected final void completeCommand() {
        synchronized (commandQueue) {
            if (commandQueue.size() > 0) {
                try {
                    commandQueue.pop();
                } catch (NoSuchElementException e) {
                    Log.e(TAG,"dequeueCommand NoSuchElementException");
                }
            }
            commandPermit.release();
        }
    }
}
