/*
 * Singleton BLE central that scans for devices, connects to one device at a time and serialises
 * characteristic writes. connect arms the retry state; connectInternal stores the UUID lists and
 * payload size and opens the GATT link on the handler. GattCallback then reads those fields to
 * discover, subscribe and negotiate the MTU, calling back into scheduleReconnect,
 * enableNotification and startMtuNegotiation. Writes are queued as commands that run on a
 * single-thread executor, each waiting on a one-permit semaphore that onCommandComplete releases
 * after the write callback. Most timing goes through the static handler, which init points at the
 * main looper.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.util.BluetoothCommand;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public final class PlBleService {
    static final String TAG = "PlBleService";
    private static Context appContext = null;

    /**
     * ATT header bytes per packet: the stored mtu includes them, while payload sizes passed
     * between methods exclude them.
     */
    final static int attHeaderSize = 3;

    /**
     * Until init replaces it with a main-looper handler, this is bound to the looper of the thread
     * that initialises the class.
     */
    static Handler handler = new Handler();
    private static PlBleService instance=new PlBleService();

    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Static and created lazily by scanDevices or flushScanResults; scanDevices returns PL_BT_ERR
     * while no scanner can be obtained.
     */
    private static BluetoothLeScanner leScanner;
    /**
     * Non-null while a connection is open or being opened; connectInternal treats a non-null value
     * as busy.
     */
    BluetoothGatt gatt = null;
    BluetoothDevice device = null;

    CentralCallback connectionListener = null;
    DeviceEventListener scanListener = null;

    /**
     * Requested UUIDs for the current connection, filled by connectInternal and read by
     * GattCallback during discovery.
     */
    ArrayList<UUID> writeUuids = new ArrayList<>();
    ArrayList<UUID> readUuids = new ArrayList<>();
    ArrayList<UUID> notifyUuids = new ArrayList<>();

    /**
     * Position in notifyCharacteristics of the subscription currently in progress.
     */
    int characteristicIndex = 0;
    ArrayList<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<>();

    /**
     * ATT MTU to request, payload plus attHeaderSize; 23 is the BLE default.
     */
    int mtu = 23;
    /**
     * 0 while the app wants a connection (set by connect), 1 after disconnect; only 0 allows
     * reconnects.
     */
    int connectRequested = 1;
    /**
     * Set by GattCallback to 0 on connect, 1 on disconnect and 2 when setup ends with no
     * notifications to enable.
     */
    int connectionState;

    /**
     * Reconnect attempts still allowed. The singleton is built before maxRetries is assigned, so
     * its value starts at 0 until connect sets it to 8; scheduleReconnect decrements it and
     * finished setup zeroes it.
     */
    int retriesLeft = maxRetries;
    /**
     * True from connect until setup finishes or disconnect runs; lets GattCallback report status 6
     * when retries run out.
     */
    boolean connectPending = false;
    private static int maxRetries = 8;

    public static PlBleService getInstance() {
        return instance;
    }

    /**
     * Init BLE subsystem
     */
    public void init(Context context) {
        // The context is stored even if the checks below fail, because connectGatt later needs it.
        appContext = context;
        // Rebinds the shared handler to the main looper, so posted scan tasks, retries and
        // connectGatt calls run there.
        handler = new Handler(Looper.getMainLooper());
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returns early when Bluetooth is absent or off, leaving manager and adapter null;
        // scanDevices can still pick up the default adapter later.
        if (defaultAdapter == null || !defaultAdapter.isEnabled()) {
            PlLog.e(TAG, "init fail");
            return;
        }

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                PlLog.e(TAG, "Bluetooth Manager is null");
                return;
            }
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                PlLog.e(TAG, "Bluetooth Adapter is null");
                return;
            }
        }

    }

    private void disconnectSafely() {
        disconnect();
    }


    // CALLBACK SETTING
    public void setConnectionListener(CentralCallback connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setScanListener(DeviceEventListener scanListener) {
        this.scanListener = scanListener;
    }

    /**
     * Posting it is how scans begin or restart.
     */
    Runnable scanStartTask = new Runnable() {
        @Override
        public void run() {
            PlBleService.this.setScanActive(true);
        }
    };

    /**
     * True from the first start request until a stop; a restart leaves it true.
     */
    private boolean scanning = false;

    /**
     * Starts an unfiltered low-latency scan or stops it, logging IllegalStateException instead of
     * propagating it.
     */
    private void setScanActive(boolean enable) {
        if (enable) {
            try {
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();

                leScanner.startScan(null, settings, scanCallback);
                Log.e(TAG, "startScan");
            } catch (IllegalStateException e) {
                e.printStackTrace();
                PlLog.e(TAG, "startScan err " + e.toString());
            }
        } else {
            try {
                leScanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                PlLog.e(TAG, "stopScan err " + e.toString());

            }
        }
    }

    /**
     * Start/stop scanning
     *
     * @param enable true to start, false to stop
     */
    public int scanDevices(boolean enable) {
        Log.e(TAG, "scanDevices " + enable);
        if (bluetoothAdapter==null){
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return Util.PL_BT_ERR;
            }
        }


        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner() ;
            if (leScanner == null) {
                return Util.PL_BT_ERR;
            }
        }

        // Cancelling any pending start first means a stop issued within the 500 ms restart window
        // prevents the restart.
        handler.removeCallbacks(scanStartTask);
        if (!enable) {
            scanning = enable;
            setScanActive(false);
            flushScanResults();
            Log.e(TAG, "stopScan ");
        } else {
            // A start while already scanning stops, flushes and restarts 500 ms later; otherwise
            // the start is posted to run at once. PL_OK is returned before the scan actually
            // begins.
            if (scanning) {
                setScanActive(false);
                flushScanResults();
                Log.e(TAG, "stopScan *");
                handler.postDelayed(scanStartTask, 500);
            } else {
                scanning = enable;
                handler.postDelayed(scanStartTask, 0);
            }
        }
        return Util.PL_OK;
    }

    /**
     * Start/stop scanning
     *
     * @param enable true to start, false to stop
     */
    private int scanLeDevices(boolean enable) {
        // Stops go through the legacy LeScanCallback API on a main-looper handler, while starts
        // still go through scanStartTask and leScanner.
        if (bluetoothAdapter == null) {
            Log.d(TAG, "!!!===!!! BLE doesn't ready");
            return Util.PL_BT_ERR;
        }

        Log.e(TAG, "scanDevices ## " + enable);
        handler = new Handler(Looper.getMainLooper());
        handler.removeCallbacks(scanStartTask);
        if (!enable) {
            scanning = enable;
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            });
            Log.w(TAG, "stopScan ");
        } else {
            if (scanning) {
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                });
                Log.w(TAG, "stopScan *");
                handler.postDelayed(scanStartTask, 500);
            } else {
                scanning = enable;
                handler.postDelayed(scanStartTask, 0);
            }
        }
        return Util.PL_OK;
    }

    /**
     * Forwards each result's device, raw advertising bytes and RSSI to scanListener; scan failures
     * are only logged.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (scanListener != null) {
                scanListener.onDeviceDiscovered(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            PlLog.e(TAG, "onScanFailed " + errorCode);
        }
    };

    /**
     * Legacy-API callback used by scanLeDevices when stopping scans.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (scanListener != null) {
                        scanListener.onDeviceDiscovered(device, scanRecord, rssi);
                    }
                }
            };

    private BluetoothDevice findDevice(String address) {
        // Builds a device object for the address; no connection is made here.
        return bluetoothAdapter.getRemoteDevice(address);
    }

    /**
     * used to clear Android BLE connection cache
     *
     * @param gatt that we're using for connection
     * @return true on success
     */
    public static boolean refreshGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            final Method refresh;

            try {
                // refresh is reached through reflection; if it is absent, getMethod throws and the
                // catch leads to a false return.
                refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    return (Boolean) refresh.invoke(gatt);
                }

            } catch (Exception e) {
                PlLog.e(TAG, "An exception occured while refreshing device");
            }
        }
        return false;
    }

    private void flushScanResults() {
        // Delivers batched scan results to scanCallback, then calls the scanner's cleanup method
        // through reflection; each step logs its own failure without stopping the other.
        if (leScanner == null){
            if (bluetoothAdapter!=null){
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
        }

        if (leScanner!=null){
            try {
                leScanner.flushPendingScanResults(scanCallback);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                PlLog.e(TAG, "flushPendingScanResults err " + e.toString());
            }

            try {
                final Method cleanup = leScanner.getClass().getMethod("cleanup");
                if (cleanup != null) {
                    cleanup.invoke(leScanner);
                    PlLog.w(TAG, "cleanup ok");
                }

            } catch (Exception e) {
                PlLog.e(TAG, "An exception occured while cleanup device " + e.toString());
            }
        }
    }

    /**
     * Counts one retry and posts a ConnectRetryTask 500 ms later; does nothing once disconnect has
     * set connectRequested to 1. Starting from 8, this allows eight attempts before GattCallback
     * reports status 6.
     */
    void scheduleReconnect(int mtu, ArrayList<UUID> writeUuids, ArrayList<UUID> notifyUuids, ArrayList<UUID> readUuids) {
        if (connectRequested != 0) {
            PlLog.w(TAG, "reconnect ret app status");
            return;
        }

        String address = device.getAddress();
        PlLog.d(TAG, "reconnect " + address);
        retriesLeft--;
        handler.postDelayed(new ConnectRetryTask(this, mtu, writeUuids, notifyUuids, readUuids), 500);
    }

    /**
     * PL_OK only means the attempt was scheduled; the outcome arrives later through GattCallback.
     */
    public int connectInternal(final BluetoothDevice device, int desiredMtu, ArrayList<UUID> writeUuids,
                               ArrayList<UUID> notifyUuids, ArrayList<UUID> readUuids) {
        PlLog.d(TAG, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "LE " : "NORMAL") + "connect_internal " + device.getAddress());


        // An existing handle is disconnected first and the attempt repeated after 500 ms. Because
        // disconnect sets connectRequested to 1 and clears connectPending, drops after this path
        // are reported as status 1 and not retried.
        if (this.gatt != null) {
            PlLog.d(TAG, "gatt busy");
            disconnectSafely();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlLog.w(TAG, "busy connect_internal " + retriesLeft);
                    connectInternal(device, desiredMtu, writeUuids, notifyUuids, readUuids);
                }
            }, 500);
            return Util.PL_OK;
        }

        // copy the caller's lists
        ArrayList write = new ArrayList();
        ArrayList read = new ArrayList();
        ArrayList notify = new ArrayList();

        // Copying first matters because reconnects pass this service's own lists, which the clear
        // calls below would otherwise empty before they are read back. A null list becomes empty.
        if (writeUuids != null) write.addAll(writeUuids);
        if (notifyUuids != null) notify.addAll(notifyUuids);
        if (readUuids != null) read.addAll(readUuids);

        // Stores the ATT MTU: a payload of 214 becomes 217.
        this.mtu = desiredMtu + attHeaderSize;
        this.writeUuids.clear();
        this.writeUuids.addAll(write);
        this.notifyUuids.clear();
        this.notifyUuids.addAll(notify);
        this.readUuids.clear();
        this.readUuids.addAll(read);
        characteristicIndex = 0;
        this.device = device;

        // TRANSPORT_LE forces an LE link on API 23 and later, and autoConnect is false, so this is
        // a direct attempt. gatt is assigned only when the posted task runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gatt = device.connectGatt(appContext, false, gattCallback);
                }
            });
        }

        return Util.PL_OK;

    }

    public int connect(final BluetoothDevice device, int desiredMtu, ArrayList<UUID> writeUuids,
                       ArrayList<UUID> notifyUuids, ArrayList<UUID> readUuids) {
        // Arms automatic reconnection: connectRequested 0, retriesLeft 8 and connectPending true.
        // The connection is then started with a fixed payload of 214 bytes and no read UUIDs, so
        // the MTU requested later is 217.
        connectRequested = 0;

        retriesLeft = maxRetries;
        connectPending = true;

        String address = device.getAddress();
        PlLog.d(TAG, connectRequested + " connect " + address);
        return connectInternal(device, 214, writeUuids, notifyUuids, null);
    }

    /**
     * Disconnects from current device
     */
    public int disconnect() {
        // Setting connectRequested to 1 first makes GattCallback report the coming disconnect as
        // status 1 and skip reconnects.
        connectRequested = 1;
        connectPending = false;

        PlLog.d(TAG, connectRequested + " disconnect" + (this.gatt == null ? "ignore" : ""));
        if (this.gatt != null) {
            this.gatt.disconnect();
            // The reference is dropped at once; GattCallback closes the handle it receives when
            // the link goes down.
            this.gatt=null;
        }

        releaseCommandPermits();

        return Util.PL_OK;
    }

    /**
     * Releases one permit per queued command so that each runner waiting in the executor gets past
     * acquire; the queue itself is left unchanged.
     */
    void releaseCommandPermits() {
        for (int i=0; i<commandQueue.size(); i++)
            commandPermits.release();
    }

    /**
     * One callback instance shared by every connectGatt call of this service.
     */
    private final BluetoothGattCallback gattCallback = new GattCallback(this);

    /**
     * Subscribes locally, then writes ENABLE_NOTIFICATION_VALUE to the client configuration
     * descriptor. PL_OK means the descriptor write started and onDescriptorWrite will follow;
     * PL_BT_ERR means a step failed.
     */
    int enableNotification(BluetoothGattCharacteristic characteristic) {
        boolean enabled = gatt.setCharacteristicNotification(characteristic, true);
        PlLog.d(TAG, "enableNotification result " + enabled);
        if (enabled) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Util.UUID_CLIENT_CONFIGURATION);
            if (descriptor != null && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                if(gatt!=null){
                    boolean status = gatt.writeDescriptor(descriptor);
                    if (status) {
                        return Util.PL_OK;
                    }
                }
            }
        }
        return Util.PL_BT_ERR;
    }

    /**
     * Posted 100 ms after connection by GattCallback and removed on disconnect; the null check
     * covers a handle dropped in between.
     */
    Runnable discoverTask = new Runnable() {
        @Override
        public void run() {
            if (gatt != null) {
                gatt.discoverServices();
            }
        }
    };

    /**
     * Requests the MTU at once and arms retries. mtuRetryTask first runs after 200 ms and then
     * every 500 ms; with 3 retries, that is at most four requests. onMtuChanged or a disconnect
     * cancels the chain.
     */
    void startMtuNegotiation() {
        handler.postDelayed(new MtuRequestTask(this), 0);
        mtuRetries = 3;
        handler.postDelayed(mtuRetryTask, 200);
    }

    int mtuRetries = 0;

    /**
     * The chain ends when the count reaches 0 or the handle is gone, since it reposts itself only
     * after making a request.
     */
    Runnable mtuRetryTask = new Runnable() {
        @Override
        public void run() {
            if (mtuRetries > 0) {
                PlLog.d(TAG, "###retry requestMtu " + mtuRetries);
                mtuRetries--;
                if (gatt != null)
                {
                    gatt.requestMtu(mtu);
                    handler.postDelayed(mtuRetryTask, 500);
                }
            }
        }
    };

    void cancelMtuRetry() {
        mtuRetries = 0;
        handler.removeCallbacks(mtuRetryTask);
    }

    /**
     * Starts a read of one characteristic; the value arrives later in onCharacteristicRead.
     */
    private int readCharacteristic(UUID serviceId, UUID charId) {

        PlLog.d(TAG, "readChar " + charId.toString());

        if (gatt == null) {
            PlLog.e(TAG, "readChar lost connection");
            return Util.PL_BT_ERR;
        }

        BluetoothGattService service = gatt.getService(serviceId);
        if (service == null) {
            PlLog.e(TAG, "readChar service not found!");
            return Util.PL_BT_ERR;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charId);
        if (characteristic == null) {
            PlLog.e(TAG, "readChar char not found!");
            return Util.PL_BT_ERR;
        }

        gatt.readCharacteristic(characteristic);
        return Util.PL_OK;
    }

    public int sendPacket(final byte[] data, int type, boolean writeTypeDefault,
                          final UUID serviceId, final UUID charId) {
        PlLog.w(TAG, "send packet:" + Util.byte2HexStr_haspace(data));
        // Checks that the connection, service and characteristic exist, then queues the write and
        // returns at once. The command is built from the data, the current device, 0, true and the
        // two UUIDs.
        if (gatt == null || data == null) {
            PlLog.e(TAG, "sendPacket lost connection");
            return Util.PL_BT_ERR;
        }

        BluetoothGattService service = gatt.getService(serviceId);
        if (service == null) {
            PlLog.e(TAG, "sendPacket service not found!");
            return Util.PL_BT_ERR;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charId);
        if (characteristic == null) {
            PlLog.e(TAG, "sendPacket char not found!");
            return Util.PL_BT_ERR;
        }

        CharacteristicWriteCommand cmd = new CharacteristicWriteCommand(data, device, 0, true, serviceId, charId);
        queueCommand(cmd);
        return Util.PL_OK;
    }

    private void enqueuePacket(final byte[] data, int type, boolean writeTypeDefault, final UUID serviceId, final UUID charId) {
        // Queues like sendPacket but skips the lookups and passes the caller's type and
        // writeTypeDefault through.
        CharacteristicWriteCommand command = new CharacteristicWriteCommand(data, device, type, writeTypeDefault, serviceId, charId);
        synchronized (commandQueue) {
            commandQueue.add(command);
            executor.execute(new CommandRunner(command));
        }
    }

    private void queueCommand(BluetoothCommand command) {
        // Adding to the queue and submitting the runner under one lock keeps queue order equal to
        // executor order, which onCommandComplete relies on when it pops the head.
        synchronized (commandQueue) {
            commandQueue.add(command);
            executor.execute(new CommandRunner(command));
        }
    }


    /**
     * Commands submitted but not yet confirmed by a write callback, oldest first.
     */
    LinkedList<BluetoothCommand> commandQueue = new LinkedList<>();
    /**
     * One worker thread, so runners wait for the permit in submission order.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * One permit means at most one write in flight; fair mode hands permits out first come, first
     * served.
     */
    Semaphore commandPermits = new Semaphore(1, true);

    /**
     * Drops pending commands and leaves exactly one permit, whatever the count was: drain to 0,
     * then release one.
     */
    void resetCommandQueue() {
        commandQueue.clear();
        commandPermits.drainPermits();
        commandPermits.release();
    }

    protected void onCommandComplete() {
        // Called from onCharacteristicWrite: pops the head, which is the command just run, and
        // frees the permit for the next runner; an empty queue still gets a release.
        synchronized (commandQueue) {
            if (commandQueue.size() > 0) {
                commandQueue.pop();
            }
            commandPermits.release();
        }
    }

    final class CommandRunner implements Runnable {
        private PlBleService service = PlBleService.this;
        private BluetoothCommand command;

        public CommandRunner(BluetoothCommand command) {
            this.command = command;
        }

        @Override
        public void run() {
            // Blocks without reacting to interrupts, then runs the command against whatever gatt
            // is current at that moment.
            commandPermits.acquireUninterruptibly();
            command.executeCommand(service.gatt);
        }
    }

}
