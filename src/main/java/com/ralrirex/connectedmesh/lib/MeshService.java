package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.AttributesManagement;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.DeviceLog;
import com.ralrirex.connectedmesh.lib.util.FingerPrint;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeshService extends Service {

    private static final String TAG = MeshService.class.getSimpleName();

    public MeshCallback mCallback;

    public static final String LOCAL_GATT_SERVER_CONNECTED = "com.example.bluetooth.le.LOCAL_GATT_SERVER_CONNECTED";
    public static final String LOCAL_GATT_SERVER_DISCONNECTED = "com.example.bluetooth.le.LOCAL_GATT_SERVER_DISCONNECTED";
    public static final String REMOTE_ADDR = "com.example.bluetooth.le.REMOTE_ADDR";
    public static final String MESHINFO_UPDATE = "com.example.bluetooth.le.MESHINFO_UPDATE";
    public static final String MESH_SERVICE_CREATE = "com.example.bluetooth.le.MESH_SERVICE_CREATE";
    public static final String MESH_SERVICE_DESTROY = "com.example.bluetooth.le.MESH_SERVICE_DESTROY";
    public static final String JOIN_MESH_SUCCESS = "com.example.bluetooth.le.JOIN_MESH_SUCCESS";
    public static final String UPDATE_DEVICE_LIST = "com.example.bluetooth.le.UPDATE_DEVICE_LIST";

    private Context context;
    private final IBinder mBinder = new LocalBinder();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    public String btMac;

    /**
     * A GATT server instance.
     */
    private BluetoothGattServer gattServer;

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        private MeshService service = MeshService.this;

        public MeshService getMesh() {
            return service;
        }
    }

    public void broadcastUpdate(final String action, final String remote_addr) {
        Intent intent = new Intent(action);
        intent.putExtra(action, remote_addr);
        // Nothing is broadcast until onCreate sets context. The extra is keyed by the action
        // string itself, so receivers read it back under the same name.
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        PlLog.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        PlLog.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /* meshService instance */
    private static MeshService instance = new MeshService();

    public static String lib_ver = "3.0.55";
    public static String API_get_ver() {
        return lib_ver;
    }

    /**
     * Before onCreate runs, this returns an object built when the class loaded. That object has no
     * context, so its broadcasts are dropped. onCreate replaces it with the running service.
     */
    public static MeshService getInstance() {
        return instance;
    }

    /**
     * Values repeat across groups: RESPONSE and BROADCAST_MESHINFO are both 2, and WELCOME and
     * ADV_SINGLE are both 1. A value only has meaning within its own field.
     */
    public static final byte RESPONSE = 2;
    public static final byte WELCOME = 1;
    public static final byte ADV_SINGLE = 1;
    public static final byte ADV_BROADCAST = 2;
    public static final byte ADV_NORMAL = 3;
    public static final byte ADV_NORMAL_SETMESH = 4;
    public static final byte ADV_PHONE = 5;
    public static final byte ADV_RESET = 7;
    public static final byte ADV_PHONE_E1 = 8;
    public static final byte ADV_DISCOVERABLE = 9;
    public static final byte ADV_BROADCAST_E1 = 10;
    public static final byte ADV_HOMEID = 12;
    public static final byte ADV_NORMAL_SETMESH_E1 = 13;
    public static final byte ADV_NORMAL_SETMESH_E2 = 33;
    public static final byte ADV_NORMAL_DISCOVERABLE_RAW = 35;
    public static final byte ADV_NORMAL_SETMESH_E2_CID_PID = 36;
    public static final byte BROADCAST_MESHINFO = 2;
    /**
     * -126 is 0x82 as an unsigned byte. All byte constants here compare as signed values.
     */
    public static final byte ADV_CONNECTABLE = -126;

    public static final int MeshStatusScaning               = 0;
    public static final int MeshStatusConnecting            = 1;
    public static final int MeshStatusReconnecting          = 2;
    public static final int MeshStatusConnected             = 3;
    public static final int MeshStatusConnectionReady       = 4;
    public static final int MeshStatusDisconnected          = 5;
    public static final int MeshStatusWelcome               = 6;
    public static final int MeshStatusMeshChanged           = 7;
    public static final int MeshStatusMeshListChanged       = 8;
    public static final int MeshStatusWrongPwd              = 9;
    public static final int MeshStatusAlreadyConnected      = 10;
    public static final int MeshStatusPeripheral            = 11;
    public static final int MeshStatusJoinFail              = 12;
    public static final int MeshStatusJoinStarted           = 13;
    public static final int MeshStatusBusy                  = 14;

    /*
   			opcode:
   				  library internal use: 1:welcome, 2:response, 3:setMesh
   				  mesh function: 0:get pwd, 3:set mesh, 5:get cur PWM percent, 6:get own bt address, 7:get device type & version,
   							 8:set friendly name, 0x10:set link status, 0x40:get link status
   							 0x1a:get sync time, 0x50:enable/disable relaylink
    */

    public static final byte GET_PASSWORD			= 0;
    public static final byte SET_MESH			 	= 3;
    public static final byte GET_PWM_STATUS			= 5;
    public static final byte GET_FINGERPRINT		= 0x42;
    public static final byte GET_OWN_BT_ADDRESS	    = 6;
    public static final byte GET_VIRTUAL_ADDR	    = 10;
    public static final byte GET_DEVICE_INFO		= 7;
    public static final byte SET_FRIENDLY_NAME	  	= 8;
    public static final byte SET_MESH_NETNAME	  	= 12;
    public static final byte SET_LINK	  	= 16;
    public static final byte GET_LINK	  	= 0x40;
    public static final byte SET_LINK_ENABLE	  	= 0x50;
    public static final byte PUBLISH_FINGERPRINT	  	= 0x41;
    public static final byte GET_FRIENDLY_NAME	  	= 9;
    public static final byte GET_MLIB_VER 	  	    = 36;  // == 0x24

    public static final byte SET_MESH_ENCRY	 	     = 34;
    public static final byte SET_MESH_ENCRY_2	         = 49;
    public static final byte GET_SIGN_STATUS             = 48;

    public static final byte MESH_COMMAND_BEACON_CONFIG  = 67;
    public static final byte MESH_COMMAND_BEACON_START   = 68;
    public static final byte MESH_COMMAND_BEACON_CHECK   = 69;

    public static final byte MESH_COMMAND_TAG_SYNC       = 70;
    public static final byte MESH_COMMAND_TAG_REPORT     = 71;
    public static final byte MESH_COMMAND_TAG_FIND       = 74;
    public static final byte MESH_COMMAND_TAG_FOUND      = 75;

    public static final byte SEND_SEGMENT 	     = 33;

    public static final byte GET_SLAVE_ROLE_INTERVAL	 	= 11;


    public static final byte GET_REMOTE_RSSI        		 = 81;

    public static final byte DATA_CHANNEL_REMOTE_CMD       = 17;  // == 0x11
    public static final byte DATA_CHANNEL_REMOTE_RESPONSE  = 18;  // == 0x12
    public static final byte DATA_CHANNEL_OTA_CONFIG       = 22;  // == 0x16


    public static final byte DATA_CHANNEL_UART0         = -96; /* == 0xA0 */
    public static final byte DATA_CHANNEL_UART1         = -95;
    public static final byte DATA_CHANNEL_PWM           = -94; /* 0xA2 */
    public static final byte DATA_CHANNEL_PING_RESPONSE = -1;  /* 0xff */
    /**
     * 0xB0 cast to byte is -80.
     */
    public static final byte DATA_CHANNEL_PWM_STATUS		    = (byte)0xB0;


    /**
     * Lower bound of the 0x20-0x3f channel range that sendData extends with the sync trailer.
     */
    public static final byte CHANNEL_0 				= (byte)0x20;


    /* mesh management */
    public static final byte DISABLE_MESH 				    = 4;

    /* Log */
    public static final byte MESH_COMMAND_LOG_LEVEL_GET   = (byte)40;  // or 0x28
    public static final byte MESH_COMMAND_LOG_LEVEL_SET   = (byte)39;  // or 0x27
    public static final byte MESH_COMMAND_LOG_LEVEL_DATA  = (byte)41;  // or 0x29
    public static final byte MESH_COMMAND_LOG_RSSI_SET    = (byte)38;  // or 0x26
    public static final byte MESH_COMMAND_LOG_RSSI_GET    = (byte)37;  // or 0x25
    public static final byte MESH_COMMAND_MESH_BUSY       = (byte)23;  // or 0x17

    public static final byte SYS_RESOURCE_CHECK           = (byte)42;  // or 0x2a

    public static final byte MESH_LOG 				     = 8;

    public static final byte SEARCH_OUT_OF_RSSI_LIMIT            = (byte)44;  // 0x2c

    /* opcode sub-command */
    public static final byte CMD = 1;
    public static final byte DATA_EVENT = 3;
    public static final byte MESH_EVENT = 4;
    /**
     * Same value as MESH_EVENT.
     */
    public static final byte MESH_EVENT_SEGMENT_PACKET = 4;


    public static final byte MESH_RESPONSE_SUCCESS 			= 0;
    public static final byte MESH_RESPONSE_INVALID_LENGTH 		= 1;
    public static final byte MESH_RESPONSE_INVALID_CMD 			= 2;
    public static final byte MESH_RESPONSE_INVALID_PARAMETER 		= 3;


    public static byte[] homeid = new byte[4];
    public static byte[] variablePwd;
    public static byte[] pwd = new byte[4];
    public static byte[] own_vAddr = new byte[4];
    public static int join_mode = 0;    // 0: join as central, 1: join as peripheral
    public static int join_state = 0;
    public static long startTime;
    /**
     * 0x8000FFFF has the sign bit set, so as an int it is negative.
     */
    public static final int UNIT_MASK_ALL              = 0x8000FFFF;
    public static final byte[] broadcast_addr = {-1, -1, -1, -1};
    public static final byte[] broadcast_mac_addr = {-1, -1, -1, -1, -1, -1};
    public static final byte[] exit_cmd = {1, 0x15, 0x55};

    public static boolean flow_control_enable = false;

    public static boolean peripheral_stop_adv_after_welcome = true;
    public static boolean scan_mac_check = false;
    static public boolean libClearList= true;
    static public boolean libCaclStatus= true;

    static public String gRxMeshID = "";
    static public String gTxMeshID = "";


    // Trailer appended to synchronised commands: execution time, then the magic number.
    static public byte[] cmdDelay={0,0,0,0,0,0,0,0,0,0,0,0, 42, -124, -37, 50};
    static public long cmdExecTime    = 0;
    static public long cmdDelayTime   = 0;
    static public long systemBaseTime = 0;

    static public boolean useSyncCmd      = false;
    /**
     * Must stay equal to the last four bytes of cmdDelay. sendData appends cmdDelay, not this
     * array.
     */
    static public byte[]  cmdDelayMagicNum= { 42, -124, -37, 50};  // 0x2a, 0x84, 0xdb, 0x32

    static public boolean syncTimeGetByAdv = false;

    public static boolean g_is_add_device = false;
    public static String g_add_device_str = "";
    public static int deviceAddLevel = 0;
    public static boolean test_logging = false;
    public static String test_func = "";
    public static int nearbyRssiLimit = -40;
    public static boolean need_ask_join_method = false;

    private static final int SIGN_BIT = 0x80000000;

    public static final int UNIT_MASK_UNITS_MODE       =  0x40000000;

    public static final byte GET_SYNC_TIME = 0x1a;  //26
    public static final byte CENTRAL_LOGIN = 0x16;  //22
    public static final byte PERIPHERAL_LOGIN = 0x19;  //25
    public static final byte CENTRAL_GET_PWD = 0x20;  //32
    public static final byte CHANNEL_MAC = 0x14;  //20

    public boolean g_central_joined = false;

    // Mesh switch opcode and its sub-operations
    public static final byte MESH_SWITCH = 0x2d;  //45
    public static final byte MESH_SWITCH_SUBOP_PREPARE = 0x01 ;
    public static final byte MESH_SWITCH_SUBOP_START   = 0x02 ;



    public static int device_num = 0;
    public static boolean connection_st = false;

    private byte pwmStatusChannel = DATA_CHANNEL_PWM_STATUS;
    /**
     * Single calls are synchronized, but iterating still needs a lock on the list.
     */
    private List<DeviceBean> deviceList = Collections.synchronizedList(new ArrayList<DeviceBean>());

    public int getFingerPrintState = FINGER_PRINT_STATE_INIT;
    public static final int FINGER_PRINT_STATE_INIT = 0;
    public static final int FINGER_PRINT_STATE_GET = 1;
    public static final int FINGER_PRINT_STATE_WAIT_PING = 2;
    public static final int FINGER_PRINT_STATE_FINISH = 3;
    public boolean enableFingerPrint = false;

    private boolean connectionCheckEnabled = true;

    private int joinCounter = 0;

    public List<Byte> type_list = new ArrayList<Byte>();

    /* OTA config sub-commands, carried on DATA_CHANNEL_OTA_CONFIG. */
    public static final byte OTA_CONFIG_CLIENT_GET = 0x06;
    public static final byte OTA_CONFIG_CLIENT_SET = 0x07;
    public static final byte OTA_CONFIG_CLIENT_STATUS = 0x08;

    public static final byte OTA_CONFIG_SERVER_GET = 0x09;
    public static final byte OTA_CONFIG_SERVER_SET = 0x0a;
    public static final byte OTA_CONFIG_SERVER_STATUS = 0x0b;

    /**
     * Bound to the looper of the thread that constructs this object.
     */
    public Handler mHandler = new Handler();

    private Runnable discoverableStopTask = new Runnable()
    {
        @Override
        public void run () {
            MeshCommon.getInstance().stopAdvertise();
            PlLog.d (TAG, "discoverableControl stop");
        }
    };

    private byte advType = 0;

    private Runnable advJoinTimeoutTask = new Runnable()
    {
        @Override
        public void run () {
            // This runs only while join_state is 1; otherwise the timeout does nothing. It
            // switches joining to peripheral mode.
            if (1 == join_state) {
                API_scan_connectable_dev(false);
                join_mode = 1;

                // The payload is 10 bytes: 4 of homeid, then 6 taken from the decoded btMac
                // starting at its second byte. The decoded address must therefore be at least 7
                // bytes long.
                byte[] iBeaconData = new byte[4 + 6];
                System.arraycopy (homeid, 0, iBeaconData, 0, 4);
                System.arraycopy (Util.hexStringToBytes(btMac), 1, iBeaconData, 4, 6);

                MeshCommon.getInstance().stopAdvertise();
                // Advertising is stopped and given 100 ms before the new advertisement starts.
                Util.sleep(100);

                if(mCallback != null) {
                    mCallback.onMeshStatusChanged(MeshStatusPeripheral, "");
                }

                MeshCommon.getInstance().startIBeaconAdvertise (iBeaconData,
                        ADV_PHONE);
                PlLog.d (TAG, "timeout adv join: " + join_state);
            }
        }
    };

    private Runnable centralJoinTask = new Runnable()
    {
        @Override
        public void run () {
            API_central_join_mesh();
        }
    };

    private Runnable peripheralJoinTask = new Runnable()
    {
        @Override
        public void run () {
            API_peripheral_join_mesh();
        }
    };

    private Runnable autoJoinTask = new Runnable()
    {
        @Override
        public void run () {
            API_auto_join_mesh();
        }
    };

    private Runnable homeidShareTimeoutTask = new Runnable()
    {
        @Override
        public void run () {
            // Reports the share as failed with code 1 and an empty id, then stops the result scan
            // and advertising.
            MeshService.getInstance().mCallback.onHomeidShareSendResult("", 1);
            scanShareHomeIdResult(false, false);
            MeshCommon.getInstance().stopAdvertise();
            PlLog.d (TAG, "API_adv_homeid timeout");
        }
    };


    private boolean discoverableActive = true;

    private Runnable discoverableStopTask2 = new Runnable()
    {
        @Override
        public void run () {
            // Reopens discoverable control once the hold time has passed.
            discoverableActive = true;
            PlLog.d (TAG, "discoverableControl stop");
        }
    };

    /* Tracks Bluetooth adapter state changes and location mode changes. */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // A missing state extra reads as 0, which matches none of the cases. The callback
            // still receives every state, handled or not.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        PlLog.e(TAG, "BT STATE_OFF");
                        // Turning the adapter off ends all peripheral links, so the connection
                        // flag is cleared with them.
                        PlMeshPeripheral.getInstance().btOffDisconnectedAll();
                        connection_st = false;
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        PlLog.e(TAG, "BT STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        PlLog.e(TAG, "BT STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Scanning is stopped while the adapter is still turning off.
                        PlMeshCentral.getInstance().startScan(false, 0);
                        PlLog.e(TAG, "BT STATE_TURNING_OFF");
                        break;
                    default:
                        break;
                }
                if (mCallback != null) {
                    mCallback.onBluetoothAdapterChanged(state);
                }
            } else if ("android.location.MODE_CHANGED".equals(action)) {
                handleLocationModeChanged(MeshService.this);
            }
        }
    };

    /* Requests the sync time while a connection is up. */
    Runnable delayedExitTask = new Runnable()
    {
        @Override
        public void run () {
            // Asks for the sync time only if a connection is still up when the delay expires.
            // onDestroy removes any pending run.
            if (connection_st) {
                apiGetSyncTime();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // context must be set before broadcastUpdate below, which does nothing while it is null.
        context = this;
        instance = this;
        connection_st = false;

        SharedPreferences pref = getSharedPreferences("mesh_lib", MODE_PRIVATE);

        // Loads the saved join method, which is read further down once the GATT server is open.
        MeshJoinMethod.getInstance().init (pref);

        bluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // A new random address is taken each time the service is created.
        btMac = Util.getRandomAddr();

        MeshCommon.getInstance().init (bluetoothAdapter);

        PlMeshPeripheral.getInstance().init();
        PlMeshCentral.getInstance().init (this);
        GroupNameManagement.getInstance().init(this);
        AttributesManagement.getInstance().init(this);
        FingerPrint.getInstance().init(this);

        gattServer = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE))
                .openGattServer(this, PlMeshPeripheral.getInstance());
        // openGattServer may return null, and then no services are set up.
        if (gattServer != null) {
            // Start with empty Bluetooth services.
            gattServer.clearServices();
            PlMeshPeripheral.getInstance().setupServices(gattServer);
            PlMeshPeripheral.getInstance().printConnected(bluetoothManager);

            // Join method 1 also clears peripheral state at startup.
            if (1 == MeshJoinMethod.join_method)
            {
                PlMeshPeripheral.getInstance().clear(bluetoothManager);
            }
        }


        PlLog.d(TAG, "MeshService  " + lib_ver + ", mac:" + btMac);
        broadcastUpdate (MESH_SERVICE_CREATE, "");

        BroadcastReceiver receiver = stateReceiver;
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Only adapter state changes are registered. The receiver is unregistered in onDestroy.
        this.registerReceiver(receiver, theFilter);

        DeviceLog.init();
        TestLog.init();
    }

    @Override
    public void onDestroy() {
        // Scanning is stopped and the GATT server closed before the destroy broadcast goes out.
        PlMeshCentral.getInstance().startScan(false, 0);
        if (gattServer != null) {
            gattServer.close();
        }

        broadcastUpdate(MESH_SERVICE_DESTROY, "");
        PlLog.d(TAG, "=== MeshService onDestroy()");

        // Drops a pending sync-time request so it cannot run after destroy.
        mHandler.removeCallbacks(delayedExitTask);

        unregisterReceiver(stateReceiver);

        super.onDestroy();
    }

    private static boolean isLengthMismatch(byte[] data, final int length) {
        return data.length != length;
    }


    /**
     * Sends one outgoing mesh packet. Null or empty input is dropped. When connection checking is
     * off and a callback is set, the bytes go to the callback and not the radio. With no callback
     * they fall through to the normal send path.
     */
    private void sendData(byte[] data) {

        if (data == null || data.length == 0)
            return;

        if (!connectionCheckEnabled)
        {
            if (mCallback != null)
            {
                // A non-empty gTxMeshID selects the overload that also carries the mesh ID.
                if (gTxMeshID.length() > 0)
                    mCallback.onDataGenerated(data, gTxMeshID);
                else
                    mCallback.onDataGenerated(data);

                return;
            }
        }

        /*
           With sync commands enabled, packets of type 3 on the MAC channel or on
           channels 0x20-0x3f get a trailer carrying the command's execution time.
           */
        if (true == useSyncCmd && 0 < cmdExecTime && 3 == data[0] && 5 < data.length &&
                (CHANNEL_MAC == data[5] || (CHANNEL_0 <= data[5] && 63 >= data[5])  )
                ) {
            // The data.length > 5 test above guards the data[5] index. data[5] is compared as a
            // signed byte, so the 0x20-0x3f range can never match values of 0x80 and up. The delay
            // is the execution time plus the time elapsed since systemBaseTime.
            long curDelay = cmdExecTime + System.currentTimeMillis() - systemBaseTime;
            if (0 == cmdDelayTime)
            {
                // With no fixed delay set, each device adds 4 in currentTimeMillis units. For
                // example, 10 devices add 40.
                curDelay += device_num << 2;  /* delay scales with the number of devices */
            }
            else
            {
                curDelay += cmdDelayTime;
            }

            // This local array shadows the static cmdDelay, which is why the trailer below is
            // written as MeshService.cmdDelay. The output is the packet plus 16 bytes. For
            // example, a 10-byte packet becomes 26 bytes, with the magic number at 22-25.
            byte[] cmdDelay = new byte[ data.length+4*4 ];
            System.arraycopy(data, 0, cmdDelay, 0, data.length);
            // The delay is cast to int and written into the static trailer from offset 0. That
            // array is shared, so it holds the last value written between calls.
            Util.int2byte((int)curDelay, MeshService.cmdDelay, 0);
            System.arraycopy(MeshService.cmdDelay, 0, cmdDelay, data.length,4*4);

            PlLog.d(TAG, join_mode+" "+(null != PlMeshPeripheral.remote_device ? PlMeshPeripheral.remote_device.device_type : "")+ ", " + curDelay
                    + " mesh_send_data " + Util.byte2HexStr_haspace(cmdDelay));

            // From here on, the extended packet is used in place of the caller's array.
            data = cmdDelay;
        } else {
            PlLog.d(TAG, join_mode+" "+(null != PlMeshPeripheral.remote_device ? PlMeshPeripheral.remote_device.device_type : "")+ ", " + "mesh_send_data "
                    + Util.byte2HexStr_haspace (data));
        }

        // join_mode selects the transport. Any value other than 0 or 1 sends nothing.
        if (0 == join_mode) {  /* central */
            if (true == PlMeshCentral.deviceSecurity)
            {
                PlMeshCentral.getInstance().sendData(data);
            }
            else
            {
                PlMeshCentral.getInstance().sendPacket(data);
            }
        } else if (1 == join_mode) { /* peripheral */
            // Device type 1 on the connected remote selects the encrypted send. With no remote
            // device the plain send is used.
            if (null != PlMeshPeripheral.remote_device
                    && 1 == PlMeshPeripheral.remote_device.device_type)
            {
                PlMeshPeripheral.getInstance().sendBtDataEncry(data);
            }
            else
            {
                PlMeshPeripheral.getInstance().sendBtData(data);
            }
        }
    }
}
