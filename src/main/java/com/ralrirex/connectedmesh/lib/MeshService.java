/*
 * Runs a bound Android service that fronts a Bluetooth mesh library for the app. It stores the
 * home id, password and RSSI of the mesh and advertises setup and join payloads through
 * MeshCommon. It joins the mesh either as a central, scanning and connecting through
 * PlMeshCentral, or as a peripheral, advertising and serving GATT through PlMeshPeripheral.
 * Outgoing commands are built as byte packets and passed to sendData, which may append a timing
 * trailer and then picks the central or peripheral link, or hands the bytes to the registered
 * MeshCallback when Bluetooth transport is switched off. Most lighting, scene, sensor and schedule
 * calls only check isConnectionReady, turn a unit index into a mask and delegate to MeshFunc. Much
 * of the state is static and shared: join_mode and connection_st steer routing, and one Handler
 * runs the join, rejoin, timeout and sync-time tasks, which the exit paths cancel.
 */
package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.storage.StoragePingCheck;
import com.ralrirex.connectedmesh.lib.util.AttributesManagement;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.DeviceLog;
import com.ralrirex.connectedmesh.lib.util.FingerPrint;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.HandleStatus;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * <h1>mesh在android上的服务类</h1>
 * MeshService is a singleton class designed to provide service in mesh msg/cmd management, process,
 * and response to upper level.
 */
public class MeshService extends Service {

    private static final String TAG = MeshService.class.getSimpleName();

    /**
     * Set by API_register_mesh_callback. Besides receiving events, sendData reads it to decide
     * whether packets go to the app instead of a Bluetooth link while connectionCheckEnabled is
     * false.
     */
    public MeshCallback mCallback;  // mesh event callback for notify

    /**
     * Intent actions passed to broadcastUpdate. The action string is also used as the extra key,
     * so a receiver reads the address with getStringExtra(action). This class itself sends only
     * MESH_SERVICE_CREATE and MESH_SERVICE_DESTROY.
     */
    public static final String LOCAL_GATT_SERVER_CONNECTED = "com.example.bluetooth.le.LOCAL_GATT_SERVER_CONNECTED";
    public static final String LOCAL_GATT_SERVER_DISCONNECTED = "com.example.bluetooth.le.LOCAL_GATT_SERVER_DISCONNECTED";
    public static final String REMOTE_ADDR = "com.example.bluetooth.le.REMOTE_ADDR";
    public static final String MESHINFO_UPDATE = "com.example.bluetooth.le.MESHINFO_UPDATE";
    public static final String MESH_SERVICE_CREATE = "com.example.bluetooth.le.MESH_SERVICE_CREATE";
    public static final String MESH_SERVICE_DESTROY = "com.example.bluetooth.le.MESH_SERVICE_DESTROY";
    public static final String JOIN_MESH_SUCCESS = "com.example.bluetooth.le.JOIN_MESH_SUCCESS";
    public static final String UPDATE_DEVICE_LIST = "com.example.bluetooth.le.UPDATE_DEVICE_LIST";

    /**
     * Assigned in onCreate. broadcastUpdate sends nothing while it is null, and checkLocationMode
     * reads the location service through it.
     */
    private Context context;
    /**
     * A single binder per service object; every onBind returns this same instance.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Random address from Util.getRandomAddr, drawn in onCreate, so it changes each time the
     * service is created. The peripheral join paths parse it back to bytes with
     * Util.hexStringToBytes for their advertising payloads.
     */
    public String btMac;

    /**
     * A GATT server instance.
     */
    private BluetoothGattServer gattServer;

    /**
     * Class used for the client Binder.
     * Hands the running service to clients bound in the same process.
     */
    public class LocalBinder extends Binder {
        /**
         * Captured when mBinder is built, so getMesh returns the same service object that created
         * the binder.
         */
        private MeshService service = MeshService.this;

        public MeshService getMesh() {
            return service;
        }
    }

    /**
     * Nothing is broadcast before onCreate sets context. The address is stored as an extra keyed
     * by the action itself, and an empty string is passed for the create and destroy notices.
     */
    public void broadcastUpdate(final String action, final String remote_addr) {
        Intent intent = new Intent(action);
        intent.putExtra(action, remote_addr);
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Binding changes no mesh state; it only returns mBinder so a client in the same process can
     * reach the service through LocalBinder.getMesh.
     */
    @Override
    public IBinder onBind(Intent intent) {
        PlLog.d(TAG, "onBind");
        return mBinder;
    }

    /**
     * Defers to the default Service behaviour, which returns false, so onRebind is not requested
     * for later clients.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        PlLog.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /* meshService instance */
    private static MeshService instance = new MeshService();

    /**
     * Reported by API_get_ver and written into the onCreate log line.
     */
    public static String lib_ver = "3.0.55";
    public static String API_get_ver() {
        return lib_ver;
    }

    /**
     * Until onCreate runs this returns the object built in the static initializer, which has not
     * gone through onCreate. onCreate then replaces it with the running service, so calls through
     * getInstance() reach that service's deviceList and Handler.
     */
    public static MeshService getInstance() {
        return instance;
    }

    /**
     * Packet-type bytes. WELCOME and RESPONSE share values with ADV_SINGLE and ADV_BROADCAST, so a
     * byte's meaning depends on the field it sits in.
     */
    public static final byte RESPONSE = 2;
    public static final byte WELCOME = 1;
    /**
     * Advertising type bytes passed as the second argument of startIBeaconAdvertise.
     * ADV_CONNECTABLE, ADV_SINGLE and ADV_BROADCAST are also the types
     * API_get_mesh_homeid_from_scan accepts in scan data.
     */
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
     * Java bytes are signed, so this is the signed form of 0x82.
     */
    public static final byte ADV_CONNECTABLE = -126;

    /**
     * Status codes given to mCallback.onMeshStatusChanged as its first argument. In this class
     * only JoinStarted, Scaning and Peripheral are sent.
     */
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
    /**
     * Opcode bytes. Several values repeat across groups, for example GET_MLIB_VER and
     * ADV_NORMAL_SETMESH_E2_CID_PID are both 36, so compare them only against the field they
     * belong to.
     */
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

    /**
     * Opcodes written at byte 6 of remote commands by API_beacon_config, API_beacon_start and
     * API_beacon_check.
     */
    public static final byte MESH_COMMAND_BEACON_CONFIG  = 67;
    public static final byte MESH_COMMAND_BEACON_START   = 68;
    public static final byte MESH_COMMAND_BEACON_CHECK   = 69;

    /**
     * TAG_SYNC and TAG_FIND are the opcodes apiTagSyncSet and apiTagFind place at byte 6 of their
     * packets.
     */
    public static final byte MESH_COMMAND_TAG_SYNC       = 70;
    public static final byte MESH_COMMAND_TAG_REPORT     = 71;
    public static final byte MESH_COMMAND_TAG_FIND       = 74;
    public static final byte MESH_COMMAND_TAG_FOUND      = 75;

    public static final byte SEND_SEGMENT 	     = 33;

    public static final byte GET_SLAVE_ROLE_INTERVAL	 	= 11;


    public static final byte GET_REMOTE_RSSI        		 = 81;

    /**
     * Channel bytes that go at offset 5 of a data-event packet. DATA_CHANNEL_REMOTE_CMD carries
     * the log, beacon, link, RSSI and sign-status commands built here.
     */
    public static final byte DATA_CHANNEL_REMOTE_CMD       = 17;  // == 0x11
    public static final byte DATA_CHANNEL_REMOTE_RESPONSE  = 18;  // == 0x12
    public static final byte DATA_CHANNEL_OTA_CONFIG       = 22;  // == 0x16


    public static final byte DATA_CHANNEL_UART0         = -96; /* == 0xA0 */
    public static final byte DATA_CHANNEL_UART1         = -95;
    public static final byte DATA_CHANNEL_PWM           = -94; /* 0xA2 */
    public static final byte DATA_CHANNEL_PING_RESPONSE = -1;  /* 0xff */
    /**
     * The cast stores -80, the same kind of signed value as the negative literals above.
     */
    public static final byte DATA_CHANNEL_PWM_STATUS		    = (byte)0xB0;


    /**
     * Lowest channel that sendData treats as eligible for the sync trailer; the eligible range
     * runs up to 63 (0x3F). multiControl and oneCmdMultiControl also send on it.
     */
    public static final byte CHANNEL_0 				= 0x20;


    /* mesh management */
    public static final byte DISABLE_MESH 				    = 4;

    /* Log */
    public static final byte MESH_COMMAND_LOG_LEVEL_GET   = 40;  // or 0x28
    public static final byte MESH_COMMAND_LOG_LEVEL_SET   = 39;  // or 0x27
    public static final byte MESH_COMMAND_LOG_LEVEL_DATA  = 41;  // or 0x29
    public static final byte MESH_COMMAND_LOG_RSSI_SET    = 38;  // or 0x26
    public static final byte MESH_COMMAND_LOG_RSSI_GET    = 37;  // or 0x25
    public static final byte MESH_COMMAND_MESH_BUSY       = 23;  // or 0x17

    /**
     * Opcode written by apiGetSysResource.
     */
    public static final byte SYS_RESOURCE_CHECK           = 42;  // or 0x2a

    public static final byte MESH_LOG 				     = 8;

    /**
     * Opcode written by apiSearchOutOfRssiLimit, followed by the limit as one byte.
     */
    public static final byte SEARCH_OUT_OF_RSSI_LIMIT            = 44;  // 0x2c

    /* opcode sub-command */
    public static final byte CMD = 1;
    /**
     * First byte of every data-event packet built here; sendData looks for this value before it
     * adds the sync trailer. MESH_EVENT and MESH_EVENT_SEGMENT_PACKET share the value 4.
     */
    public static final byte DATA_EVENT = 3;
    public static final byte MESH_EVENT = 4;
    public static final byte MESH_EVENT_SEGMENT_PACKET = 4;


    /**
     * Result codes of a mesh response: success, wrong length, unknown command, bad parameter.
     */
    public static final byte MESH_RESPONSE_SUCCESS 			= 0;
    public static final byte MESH_RESPONSE_INVALID_LENGTH 		= 1;
    public static final byte MESH_RESPONSE_INVALID_CMD 			= 2;
    public static final byte MESH_RESPONSE_INVALID_PARAMETER 		= 3;


    /**
     * The setters copy into this 4-byte array in place rather than replacing it, so a reference
     * taken earlier sees the new home id.
     */
    public static byte[] homeid = new byte[4];
    /**
     * Set only by apiSetVariablePwdMeshInfo and cleared to null by API_set_mesh_info.
     * genRemoteBeaconMeshSetDataLongPwd needs it to be exactly 8 bytes.
     */
    public static byte[] variablePwd;
    /**
     * Fixed 4-byte password, written in place by API_set_mesh_info and overwritten by
     * apiSetVariablePwdMeshInfo.
     */
    public static byte[] pwd = new byte[4];
    /**
     * Copied as the sender address into most remote-command packets, and read by getParentVaddr.
     */
    public static byte[] own_vAddr = new byte[4]; // local node's virtual address(vAddr)
    public static int join_mode = 0;    // 0: join as central, 1: join as peripheral
    /**
     * Set to 1 when a central join starts and to 0 on a central exit. centralJoinTimeoutTask only
     * acts while it is 1.
     */
    public static int join_state = 0;
    public static long startTime;  // to record the time just before some command been sent
    /**
     * With SIGN_BIT set, genUnitMask keeps the low 16 bits, 0xFFFF, which selects every unit.
     */
    public static final int UNIT_MASK_ALL              = 0x8000FFFF;
    /**
     * Compared over its first 4 bytes, and copied into 4-byte address slots of outgoing packets.
     * Passed as the target network by exitDeviceAll so that every device receives the command.
     */
    public static final byte[] broadcast_addr = {-1, -1, -1, -1};
    /**
     * Six 0xFF bytes. It is the broadcast target for 6-byte addressed calls such as
     * pingLowPowerAll and sceneRecall, and the address field of the long-password beacon.
     */
    public static final byte[] broadcast_mac_addr = {-1, -1, -1, -1, -1, -1};
    /**
     * Sent unchanged by API_exit_cmd to each backup link and then to the current link.
     */
    public static final byte[] exit_cmd = {1, 0x15, 0x55};

    /**
     * Chooses the header byte API_get_mesh_homeid_from_scan looks for: 0xC1 when true, 0xC0 when
     * false.
     */
    public static boolean flow_control_enable = false;

    /**
     * Set true by API_auto_join_mesh just before a peripheral join.
     */
    public static boolean peripheral_stop_adv_after_welcome = false;
    public static boolean scan_mac_check = false;
    /**
     * When true, pingAll and broadcast pings with a reset other than 3 empty deviceList before
     * sending. Changed through setlibClearList.
     */
    static public boolean libClearList= true;
    static public boolean libCaclStatus= true;

    /**
     * Mesh id of the last PDU passed to appLayerRecvData; the one-argument form sets it to empty.
     */
    static public String gRxMeshID = "";
    /**
     * When non-empty, the callback path of sendData uses the two-argument onDataGenerated with
     * this id.
     */
    static public String gTxMeshID = "";


    // Trailer appended to synchronised commands: execution time, then the magic number.
    static public byte[] cmdDelay={0,0,0,0,0,0,0,0,0,0,0,0, 42, -124, -37, 50};
    /**
     * Base of the delay sendData writes into the trailer; the trailer is added only while this is
     * above zero.
     */
    static public long cmdExecTime    = 0;
    /**
     * Added to the delay when non-zero; when it is zero, device_num * 4 is added instead.
     */
    static public long cmdDelayTime   = 0;
    /**
     * Subtracted from the current time, so the delay grows with the milliseconds elapsed since
     * this base was set.
     */
    static public long systemBaseTime = 0;

    /**
     * Master switch for the trailer in sendData; cmdExecTime must also be positive.
     */
    static public boolean useSyncCmd      = false;
    static public byte[]  cmdDelayMagicNum= { 42, -124, -37, 50};  // 0x2a, 0x84, 0xdb, 0x32

    /**
     * Recorded by apiGetSyncTimeByAdv together with starting or stopping the sync-time scan.
     */
    static public boolean syncTimeGetByAdv = false;

    /**
     * Set by API_add_device and cleared by every join call. g_add_device_str and deviceAddLevel
     * hold the address and level of the device being added.
     */
    public static boolean g_is_add_device = false;
    public static String g_add_device_str = "";
    public static int deviceAddLevel = 0;
    public static boolean test_logging = false;
    public static String test_func = "";
    /**
     * Stored by API_scan_nearby_dev before the nearby scan starts.
     */
    public static int nearbyRssiLimit = -40;
    /**
     * Set by API_auto_join_mesh: true only while the join method is still JOIN_METHOD_INIT.
     */
    public static boolean need_ask_join_method = false;

    /**
     * High bit that marks an argument as a ready-made mask rather than a unit index; see
     * genUnitMask and genUnitMaskSupportUnits.
     */
    private static final int SIGN_BIT = 0x80000000;

    /**
     * Bit 30. isUnitsMode tests it, and genUnitMaskSupportUnits passes values carrying it through
     * unchanged.
     */
    public static final int UNIT_MASK_UNITS_MODE       =  0x40000000;

    /**
     * Second byte of the 2-byte CMD packet sent by apiGetSyncTime.
     */
    public static final byte GET_SYNC_TIME = 0x1a;  //26
    public static final byte CENTRAL_LOGIN = 0x16;  //22
    public static final byte PERIPHERAL_LOGIN = 0x19;  //25
    public static final byte CENTRAL_GET_PWD = 0x20;  //32
    public static final byte CHANNEL_MAC = 0x14;  //20

    /**
     * Cleared whenever new mesh info is set. API_join_mesh uses an 8000 ms fallback timeout when
     * it is true and 3000 ms when it is false.
     */
    public boolean g_central_joined = false;

    // Mesh switch opcode and its sub-operations
    public static final byte MESH_SWITCH = 0x2d;  //45
    /**
     * Byte 5 of the mesh switch packet: PREPARE from apiMeshSwitchPrepare, START from
     * apiMeshSwitchStart.
     */
    public static final byte MESH_SWITCH_SUBOP_PREPARE = 0x01 ;
    public static final byte MESH_SWITCH_SUBOP_START   = 0x02 ;



    /**
     * Scales the default sync delay in sendData and is reset to 0 by the exit paths.
     */
    public static int device_num = 0; // the number of current device in the mesh network
    /**
     * Cleared in onCreate and when the adapter turns off. isConnectionReady and the join calls
     * read it; the join calls refuse to start while it is true.
     */
    public static boolean connection_st = false;

    /**
     * Written by both mesh-info setters and carried in every set-mesh payload built here.
     */
    private byte meshRssi = -80;
    /**
     * The synchronized wrapper makes single calls atomic, but loops that call size() and then
     * get(i) can still see the list shrink between the two calls. That is why several readers
     * catch IndexOutOfBoundsException.
     */
    private List<DeviceBean> deviceList = Collections.synchronizedList(new ArrayList<DeviceBean>());

    /**
     * Reset to FINGER_PRINT_STATE_INIT at the start of each central or peripheral join.
     */
    public int getFingerPrintState = FINGER_PRINT_STATE_INIT;
    public static final int FINGER_PRINT_STATE_INIT = 0;
    public static final int FINGER_PRINT_STATE_GET = 1;
    public static final int FINGER_PRINT_STATE_WAIT_PING = 2;
    public static final int FINGER_PRINT_STATE_FINISH = 3;
    /**
     * Switched by apiSetFingerPrintEnable.
     */
    public boolean enableFingerPrint = false;

    /**
     * When false, isConnectionReady reports ready whatever connection_st says, and sendData hands
     * packets to mCallback instead of a Bluetooth link. Set through setDataTransmitByBLE.
     */
    private boolean connectionCheckEnabled = true;

    /**
     * Shared by apiMeshSwitchPrepare and apiMeshSwitchStart; set by apiMeshSwitchPrepareRandom.
     */
    private int joinCounter = 0;

    /**
     * Data channel ids registered by the app. Duplicates are not added, and the register and
     * unregister calls always return true.
     */
    public List<Byte> type_list = new ArrayList<Byte>();

    /* OTA config sub-commands, carried on DATA_CHANNEL_OTA_CONFIG. */
    public static final byte OTA_CONFIG_CLIENT_GET = 0x06;
    public static final byte OTA_CONFIG_CLIENT_SET = 0x07;
    public static final byte OTA_CONFIG_CLIENT_STATUS = 0x08;

    public static final byte OTA_CONFIG_SERVER_GET = 0x09;
    public static final byte OTA_CONFIG_SERVER_SET = 0x0a;
    public static final byte OTA_CONFIG_SERVER_STATUS = 0x0b;

    /**
     * Created with the no-argument Handler constructor, so it runs posted tasks on the Looper of
     * the thread that built the service object. Every delayed task in this class goes through it.
     */
    public Handler mHandler = new Handler();

    /**
     * Posted by discoverableControl 1000 ms after it starts advertising, so each discoverable
     * advertisement lasts about a second unless a newer call replaces it.
     * clearDiscoverableControlTimeout removes it.
     */
    private Runnable discoverableStopTask = new Runnable()
    {
        @Override
        public void run () {
            MeshCommon.getInstance().stopAdvertise();
            PlLog.d (TAG, "discoverableControl stop");
        }
    };

    /**
     * Sequence byte placed at offset 6 of each discoverable payload and advanced after every call.
     */
    private byte advType = 0;

    /**
     * Fallback from a central join to a peripheral one. API_join_mesh posts it with a 3000 or 8000
     * ms delay; clear_central_join_timeout and the join methods remove it.
     */
    private Runnable centralJoinTimeoutTask = new Runnable()
    {
        @Override
        public void run () {
            // Acts only if join_state is still 1. libExitMesh resets it to 0 on a central exit, so
            // a stale timeout that fires after leaving does nothing.
            if (1 == join_state) {
                // Stops the connectable scan and switches join_mode before advertising, so
                // sendData routes later packets through the peripheral path.
                API_scan_connectable_dev(false);
                join_mode = Util.PL_JOIN_MODE_PERIPHERAL;

                // 10-byte payload: 0-3 homeid, 4-9 six bytes of the address.
                byte[] iBeaconData = new byte[4 + 6];
                System.arraycopy (homeid, 0, iBeaconData, 0, 4);
                // Copies six bytes starting at offset 1 of the bytes parsed from btMac, so that
                // array must hold at least 7 bytes.
                System.arraycopy (Util.hexStringToBytes(btMac), 1, iBeaconData, 4, 6);

                MeshCommon.getInstance().stopAdvertise();
                // The old advertisement is stopped and Util.sleep(100) runs before the new one
                // starts; this blocks the Handler's thread for that pause.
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

    /**
     * Posted 300 ms after an exit by API_rejoin_mesh. libExitMesh removes it, so a queued rejoin
     * does not run after a later exit.
     */
    private Runnable centralJoinTask = new Runnable()
    {
        @Override
        public void run () {
            API_central_join_mesh();
        }
    };

    /**
     * Delayed peripheral join posted by API_peripheral_rejoin_mesh after it leaves the mesh.
     */
    private Runnable peripheralJoinTask = new Runnable()
    {
        @Override
        public void run () {
            API_peripheral_join_mesh();
        }
    };

    /**
     * Delayed auto join posted by API_auto_rejoin_mesh after it leaves the mesh.
     */
    private Runnable autoJoinTask = new Runnable()
    {
        @Override
        public void run () {
            API_auto_join_mesh();
        }
    };

    /**
     * Posted 5000 ms after API_adv_homeid. It reports result 1 with an empty string, stops the
     * share-result scan and stops advertising. stopRunableShareHomeid removes it.
     */
    private Runnable homeidShareTimeoutTask = new Runnable()
    {
        @Override
        public void run () {
            MeshService.getInstance().mCallback.onHomeidShareSendResult("", 1);
            scanShareHomeIdResult(false, false);
            MeshCommon.getInstance().stopAdvertise();
            PlLog.d (TAG, "API_adv_homeid timeout");
        }
    };


    /**
     * Gate for checkLocationMode. Closed when a location change is handled, and reopened 300 ms
     * later by discoverableReopenTask.
     */
    private boolean discoverableActive = true;

    /**
     * Reopens the gate closed by checkLocationMode; it changes nothing else.
     */
    private Runnable discoverableReopenTask = new Runnable()
    {
        @Override
        public void run () {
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
            // EXTRA_STATE defaults to 0 when absent, which matches none of the cases below and
            // falls to default.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        PlLog.e(TAG, "BT STATE_OFF");
                        // On STATE_OFF the peripheral links are dropped and connection_st is
                        // cleared, so the join calls and the readiness check see the mesh as down.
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
                        // Scanning is stopped while the adapter is still turning off, before it
                        // reaches STATE_OFF.
                        PlMeshCentral.getInstance().startScan(false, Util.PL_BLE_SCAN_TYPE_NULL);
                        PlLog.e(TAG, "BT STATE_TURNING_OFF");
                        break;
                    default:
                        break;
                }
                // The callback receives every adapter state, including the ones only logged above
                // and unknown values.
                if (mCallback != null) {
                    mCallback.onBluetoothAdapterChanged(state);
                }
            } else if ("android.location.MODE_CHANGED".equals(action)) {
                // Location mode changes go to checkLocationMode instead of the adapter callback.
                checkLocationMode();
            }
        }
    };

    /* Requests the sync time while a connection is up. */
    Runnable syncTimeTask = new Runnable()
    {
        @Override
        public void run () {
            // Skips the request when the link dropped during the wait. resetTimer is the only
            // method that posts this task; libExitMesh and onDestroy remove it.
            if (connection_st) {
                apiGetSyncTime();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // context and instance are set first. broadcastUpdate below drops intents while context is
        // null, and getInstance() callers must reach this running service rather than the object
        // built at class load.
        context = this;
        instance = this;
        connection_st = false;

        // The private "mesh_lib" preferences go to MeshJoinMethod.init before the GATT setup below
        // reads MeshJoinMethod.join_method.
        SharedPreferences pref = getSharedPreferences("mesh_lib", MODE_PRIVATE);

        MeshJoinMethod.getInstance().init (pref);

        // getAdapter can return null on hardware without Bluetooth; API_is_mesh_supported and
        // API_add_device test for that.
        bluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // A fresh random address on every create, so btMac differs across service restarts.
        btMac = Util.getRandomAddr();

        MeshCommon.getInstance().init (bluetoothAdapter);

        // The helpers are initialised before the GATT server opens, since PlMeshPeripheral is
        // passed as the server callback.
        PlMeshPeripheral.getInstance().init();
        PlMeshCentral.getInstance().init (this);
        GroupNameManagement.getInstance().init(this);
        AttributesManagement.getInstance().init(this);
        FingerPrint.getInstance().init(this);

        // openGattServer can return null. In that case no services are set up and gattServer stays
        // null, which onDestroy checks before closing.
        gattServer = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE))
                .openGattServer(this, PlMeshPeripheral.getInstance());
        if (gattServer != null) {
            // Start with empty Bluetooth services.
            gattServer.clearServices();
            PlMeshPeripheral.getInstance().setupServices(gattServer);
            PlMeshPeripheral.getInstance().printConnected(bluetoothManager);

            // Only with the peripheral join method are existing peripheral connections cleared at
            // startup.
            if (MeshJoinMethod.JOIN_METHOD_PERIPHERAL == MeshJoinMethod.join_method)
            {
                PlMeshPeripheral.getInstance().clear(bluetoothManager);
            }
        }


        PlLog.d(TAG, "MeshService  " + lib_ver + ", mac:" + btMac);
        // Announces creation to receivers with an empty address extra.
        broadcastUpdate (MESH_SERVICE_CREATE, "");

        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registers stateReceiver for adapter state changes; onDestroy unregisters it.
        this.registerReceiver(stateReceiver, theFilter);

        // Log helpers are initialised last, after the Bluetooth setup.
        DeviceLog.init();
        TestLog.init();
    }

    @Override
    public void onDestroy() {
        // Scanning stops before the GATT server closes, and the destroy broadcast goes out while
        // context is still set.
        PlMeshCentral.getInstance().startScan(false, Util.PL_BLE_SCAN_TYPE_NULL);
        if (gattServer != null) {
            gattServer.close();
        }

        broadcastUpdate(MESH_SERVICE_DESTROY, "");
        PlLog.d(TAG, "=== MeshService onDestroy()");

        // Removes the pending sync-time request so it cannot run after the service is gone.
        mHandler.removeCallbacks(syncTimeTask);

        unregisterReceiver(stateReceiver);

        super.onDestroy();
    }

    /**
     * Dereferences data, so a null array throws NullPointerException; callers that accept null
     * check it first.
     */
    private static boolean isLengthMismatch(byte[] data, final int length) {
        return data.length != length;
    }


    private void sendData(byte[] data) {

        // Null or empty packets are dropped without a callback or log.
        if (data == null || data.length == 0)
            return;

        // With Bluetooth transport switched off through setDataTransmitByBLE(false), packets go to
        // the app through onDataGenerated, tagged with gTxMeshID when one is set.
        if (!connectionCheckEnabled)
        {
            if (mCallback != null)
            {
                if (gTxMeshID.length() > 0)
                    mCallback.onDataGenerated(data, gTxMeshID);
                else
                    mCallback.onDataGenerated(data);

                // Returns only when a callback exists. Without one, the packet falls through to
                // the trailer and Bluetooth path below.
                return;
            }
        }

        /*
           With sync commands enabled, packets of type 3 on the MAC channel or on
           channels 0x20-0x3f get a trailer carrying the command's execution time.
           */
        if (true == useSyncCmd && 0 < cmdExecTime && DATA_EVENT == data[0] && 5 < data.length &&
                (CHANNEL_MAC == data[5] || (CHANNEL_0 <= data[5] && 63 >= data[5])  )
                ) {
            // Delay is cmdExecTime, plus the milliseconds since systemBaseTime, plus either
            // cmdDelayTime or device_num * 4. Example: cmdExecTime 5000, 200 ms elapsed,
            // cmdDelayTime 0 and 10 devices give 5000 + 200 + 40 = 5240.
            long curDelay = cmdExecTime + System.currentTimeMillis() - systemBaseTime;
            if (0 == cmdDelayTime)
            {
                curDelay += device_num << 2;  /* delay scales with the number of devices */
            }
            else
            {
                curDelay += cmdDelayTime;
            }

            // The output is the packet plus 16 bytes. For example, a 10-byte packet becomes 26
            // bytes, with the magic number at 22-25.
            byte[] extendedData = new byte[ data.length+4*4 ];
            System.arraycopy(data, 0, extendedData, 0, data.length);
            // Only the low 32 bits of curDelay survive the int cast. They overwrite bytes 0-3 of
            // the static cmdDelay array, which every trailer shares.
            Util.int2byte((int)curDelay, MeshService.cmdDelay, 0);
            // All 16 bytes of cmdDelay are appended: the delay, bytes 4-11 as currently held in
            // cmdDelay, and the magic number in bytes 12-15.
            System.arraycopy(MeshService.cmdDelay, 0, extendedData, data.length,4*4);

            PlLog.d(TAG, join_mode+" "+(null != PlMeshPeripheral.remote_device ? PlMeshPeripheral.remote_device.device_type : "")+ ", " + curDelay
                    + " mesh_send_data " + Util.byte2HexStr_haspace(extendedData));

            data = extendedData;
        } else {
            PlLog.d(TAG, join_mode+" "+(null != PlMeshPeripheral.remote_device ? PlMeshPeripheral.remote_device.device_type : "")+ ", " + "mesh_send_data "
                    + Util.byte2HexStr_haspace (data));
        }

        // Routing depends only on join_mode. Central packets use PlMeshCentral.sendData when
        // deviceSecurity is set and sendPacket otherwise; any join_mode other than central or
        // peripheral sends nothing.
        if (Util.PL_JOIN_MODE_CENTRAL == join_mode) {  /* central */
            if (true == PlMeshCentral.deviceSecurity)
            {
                PlMeshCentral.getInstance().sendData(data);
            }
            else
            {
                PlMeshCentral.getInstance().sendPacket(data);
            }
        } else if (Util.PL_JOIN_MODE_PERIPHERAL == join_mode) { /* peripheral */
            // On the peripheral side a remote device of type 1 gets sendBtDataEncry. Any other
            // type, or no remote device at all, gets sendBtData.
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



    public String API_get_mesh_homeid_from_scan(String hex_str, byte[] rsp_data) {
        // hex_str must parse to at least 6 bytes, since bytes 3-5 of the array hexStringToBytesInv
        // returns are compared below.
        byte[] addr_bytes = Util.hexStringToBytesInv(hex_str);

        // Only addresses whose bytes 3-5 match one of two fixed 3-byte patterns are examined; any
        // other address returns null at once.
        if ((((105 == addr_bytes[3]) && (-107 == addr_bytes[4]) && (0 == addr_bytes[5])) ||
                (((-41 == addr_bytes[3]) && (-84 == addr_bytes[4])) && (-16) == addr_bytes[5]))) {
            // Tries start offsets 0 to 6 for the header. Reading up to rsp_data[i + 6] means
            // rsp_data must hold at least 13 bytes.
            for (int i = 0; i < 7; i++) {
                byte reconnect_head = flow_control_enable ? (byte) 0xC1 : (byte) 0xC0;

                // Example with flow control off: rsp_data starting C0 FF 01 0A 0B 0C 0D matches at
                // i = 0, since 01 is ADV_SINGLE, and the home id comes from 0A 0B 0C 0D.
                if ((reconnect_head == rsp_data[i]) && (-1 == rsp_data[i + 1]))
                    if ((rsp_data[i + 2] == ADV_CONNECTABLE) || (rsp_data[i + 2] == ADV_SINGLE) || (rsp_data[i + 2] == ADV_BROADCAST)) {
                        byte[] homeid = new byte[4];
                        homeid[0] = rsp_data[i + 3];
                        homeid[1] = rsp_data[i + 4];
                        homeid[2] = rsp_data[i + 5];
                        homeid[3] = rsp_data[i + 6];
                        // Returns the decimal text of the int Util.byte2int builds from those four
                        // bytes. The local homeid shadows the static field, which stays untouched.
                        return String.valueOf(Util.byte2int(homeid));
                    }
            }
        }
        // Also reached when the address matches but no offset holds the header with an accepted
        // type.
        return null;
    }

    public boolean API_set_mesh_info(byte[] input_homeid, byte[] input_pwd, byte rssi) {
        // Both arrays must be exactly 4 bytes; a null array throws in isLengthMismatch rather than
        // returning false.
        if(isLengthMismatch(input_homeid, 4) || isLengthMismatch(input_pwd, 4)) {
            return false;
        }

        //把homeid和pwd以及rssi中输入的homeid，pwd和rssi信息放在本地
        PlLog.d(TAG, "API_set_mesh_info homeid:" + Util.byte2HexStr(input_homeid) + ", rssi:" + rssi);
        // Copies in place into the static arrays, then hands the same arrays to MeshCommon below.
        System.arraycopy(input_homeid, 0, homeid, 0, 4);
        System.arraycopy(input_pwd, 0, pwd, 0, 4);
        // The RSSI travels in every set-mesh payload built later.
        meshRssi = rssi;
        // Dropping the variable password makes the fixed pwd the current credential, and
        // genRemoteBeaconMeshSetDataLongPwd returns null until a new variable password is set.
        variablePwd = null;
        // A cleared flag makes the next API_join_mesh use the shorter 3000 ms fallback timeout.
        g_central_joined = false;//得到新的pwd，连接的中心未加入

        MeshCommon.getInstance().setHomeidPassword(homeid, pwd);
        // Group-name and fingerprint state are keyed by the hex form of the home id, so they
        // switch to the new mesh here.
        GroupNameManagement.getInstance().initMeshGroupNameInfo(Util.byte2HexStr(homeid));
        FingerPrint.getInstance().initMeshFingerPrint(Util.byte2HexStr(homeid));
        return true;
    }

    /**
     * Sets the home id together with a password of variable length; the fixed password is cleared.
     * @param input_homeid 4 byte home id
     * @param input_pwd variable password, at least 4 bytes
     * @param rssi rssi value used for the mesh
     * @return success or not
     */
    public boolean apiSetVariablePwdMeshInfo(byte[] input_homeid, byte[] input_pwd, byte rssi) {

        // Only the home id must be exactly 4 bytes; the variable password may be any length from 4
        // bytes up.
        if(isLengthMismatch(input_homeid, 4)) {
            return false;
        }

        if(input_pwd == null || input_pwd.length < 4) {//可变密码空的或者小于四位
            return false;
        }

        //把homeid和pwd以及rssi中输入的homeid，pwd和rssi信息放在本地
        PlLog.d(TAG, "API_set_mesh_info homeid:" + Util.byte2HexStr(input_homeid) + ", rssi:" + rssi);
        System.arraycopy(input_homeid, 0, homeid, 0, 4);
        // A private copy is kept, so later changes to the caller's array do not affect it.
        variablePwd = new byte[input_pwd.length];
        System.arraycopy(input_pwd, 0, variablePwd, 0, input_pwd.length);
        meshRssi = rssi;
        // The fixed password is zeroed, so API_get_mesh_info and the fixed-password payload
        // builders read zeros in its place.
        pwd[0] = 0;
        pwd[1] = 0;
        pwd[2] = 0;
        pwd[3] = 0;
        g_central_joined = false;//得到新的pwd，连接的中心未加入

        // MeshCommon receives the variable password with its length instead of the 4-byte pwd.
        MeshCommon.getInstance().setHomeidVariablePassword(homeid, variablePwd, variablePwd.length);
        GroupNameManagement.getInstance().initMeshGroupNameInfo(Util.byte2HexStr(homeid));
        FingerPrint.getInstance().initMeshFingerPrint(Util.byte2HexStr(homeid));
        return true;
    }

    /**
     * Returns a fresh 8-byte copy, so the caller may change it freely.
     */
    public byte[] API_get_mesh_info() {
        byte[] rsp_arr = new byte[8];//返回8个字节的homeid和固定pwd
        System.arraycopy(homeid, 0, rsp_arr, 0, 4);
        System.arraycopy(pwd, 0, rsp_arr, 4, 4);
        return rsp_arr;
    }

    /**
     * Advertise with a beacon mesh set data for joining mesh
     */
    public void API_create_mesh() {
        // Plain layout: 0-3 homeid, 4-7 pwd, 8 meshRssi, advertised with type 0x0D.
        byte[] mesh_set_data = new byte[9];
        System.arraycopy(homeid, 0, mesh_set_data, 0, 4);
        System.arraycopy(pwd, 0, mesh_set_data, 4, 4);
        mesh_set_data[8] = meshRssi;
        MeshCommon.getInstance().startIBeaconAdvertise(mesh_set_data, ADV_NORMAL_SETMESH_E1);
        PlLog.d(TAG, "API_create_mesh");
    }

    /**
     * Output is 11 bytes: 0-7 encrypted homeid+pwd, 8 meshRssi, 9-10 checksum. The
     * checksum sums the plain bytes, not the encrypted ones. Example: homeid 01 02 03 04 with pwd
     * 05 06 07 08 gives 36 (0x0024). The maximum of 8*255 = 2040 fits a short.
     */
    public byte[] genMeshSetData() {
        // The 8 plain bytes, homeid then pwd, are kept in crypt_data because the checksum below is
        // computed over them.
        byte[] crypt_data = new byte[8];
        byte[] mesh_set_data = new byte[11];//8个字节加密后的homeid和pwd 和 1个字节meshRssi 和 2个字节的校验和
        System.arraycopy(homeid, 0, crypt_data, 0, 4);
        System.arraycopy(pwd, 0, crypt_data, 4, 4);

        // A null result from MeshCommon.genCreateData aborts with null. Callers such as
        // API_create_mesh_encry then advertise nothing.
        byte[] crypt_result = MeshCommon.getInstance().genCreateData(crypt_data, 8);
        if(crypt_result == null) {
            PlLog.e(TAG, "genMeshSetData fail");
            return null;
        }

        System.arraycopy(crypt_result, 0, mesh_set_data, 0, 8);
        mesh_set_data[8] = meshRssi;

        int checksum = 0;
        for(int i = 0; i < 8; i++)
            checksum += crypt_data[i] & 0xFF;

        // The checksum is cut to 16 bits and written at 9-10 in Util.short2byte's byte order.
        Util.short2byte((short)checksum, mesh_set_data, 9);

        return mesh_set_data;
    }

    public byte[] genMeshSetDataNoSecurity()
    {
        // Plain 12-byte form: 0-3 homeid, 4-7 pwd, 8-11 zero. No encryption, RSSI or checksum.
        int mesh_set_data_len = 4 + 4 + 4; //4 homeid, 4 pwd, 4 zero
        byte[] mesh_set_data = new byte[mesh_set_data_len];

        System.arraycopy(homeid, 0, mesh_set_data, 0, 4);
        System.arraycopy(pwd, 0, mesh_set_data, 4, 4);
        byte[] afill = Util.hexStringToBytes("00000000");
        System.arraycopy(afill, 0, mesh_set_data, 8, 4);

        return mesh_set_data;
    }
    public byte[] genRemoteBeaconMeshSetData(byte[] tail_data) {

        // Returns null when the encrypted set data cannot be built.
        byte[] mesh_set_data = genMeshSetData();
        if(mesh_set_data == null)
            return null;

        // Size is 7 header bytes, 11 set-data bytes and the tail. With no tail the result is 18
        // bytes and byte 0 holds 17.
        byte[] adv_data = new byte[6 /*always */ + 1 /*length of ad_Type */ + mesh_set_data.length + (tail_data == null ? 0 : tail_data.length)];

        // Byte 0 counts every byte after itself.
        adv_data[0] = (byte) (adv_data.length - 1);

        adv_data[1] = (byte) 0xFF; //means manufacturer defined!

        short manu_id = 1465;
        // 1465 and then 0xFFC0 are written as two 16-bit values at 2-3 and 4-5, in
        // Util.short2byte's byte order.
        Util.short2byte(manu_id, adv_data, 2);

        manu_id = (short) 0xFFC0;
        Util.short2byte(manu_id, adv_data, 4);

        // Byte 6 carries the advertising type ADV_NORMAL_SETMESH_E2; the 11-byte set data starts
        // at 7 and the optional tail follows it.
        adv_data[6] = ADV_NORMAL_SETMESH_E2;
        System.arraycopy(mesh_set_data, 0, adv_data, 7, mesh_set_data.length);

        if(tail_data != null)
            System.arraycopy(tail_data, 0, adv_data, 7 + mesh_set_data.length, tail_data.length);

        PlLog.w(TAG, "genRemoteBeaconMeshSetData " + Util.byte2HexStr(adv_data));

        return adv_data;
    }

    public byte[] genRemoteBeaconMeshSetDataLongPwd() {

        // 31 bytes in all: 7 header bytes, a 6-byte address, a 2-byte value and 16 encrypted
        // bytes. Byte 0 becomes 30.
        byte[] adv_data = new byte[6 /*always */ + 1 /*length of ad_Type */ + 6 /*broadcast mac */ + 2 + 16/*encrypted homeid + pwd + rssi + check sum */];

        byte[] crypt_data = new byte[16];//获取16个字节的加密码
        byte[] crypt_result;
        // Requires a variable password of exactly 8 bytes, so homeid, password, RSSI and checksum
        // fit the 16-byte block.
        if(variablePwd == null || 8 != variablePwd.length) {//可变密码为空或者不等于8个字节
            return null;
        }

        adv_data[0] = (byte) (adv_data.length - 1);

        adv_data[1] = (byte) 0xFF; //means manufacturer defined!

        short manu_id = 1465;
        Util.short2byte(manu_id, adv_data, 2);

        manu_id = (short) 0xFFC0;
        Util.short2byte(manu_id, adv_data, 4);

        adv_data[6] = ADV_NORMAL_DISCOVERABLE_RAW;

        // The address field holds the broadcast address, six 0xFF bytes.
        System.arraycopy(broadcast_mac_addr, 0, adv_data, 7, 6);

        short adv_type_len = (short) 0x8E2A;
        // A fixed 16-bit value written at 13-14 ahead of the encrypted block.
        Util.short2byte(adv_type_len, adv_data, 13);

        // crypt_data layout: 0-3 homeid, 4-11 variablePwd, 12 meshRssi, 13-14 checksum of
        // bytes 0-12, 15 left zero. The maximum 13*255 = 3315 fits a short.
        System.arraycopy(homeid, 0, crypt_data, 0, 4);
        System.arraycopy(variablePwd, 0, crypt_data, 4, variablePwd.length);
        crypt_data[12] = meshRssi;

        int checksum = 0;
        for(int i = 0; i < 13; i++)
            checksum += crypt_data[i] & 0xFF;

        Util.short2byte((short)checksum, crypt_data, 13);


        // genCreateData is called with a length of 8, so the 16-byte block is encrypted in two
        // halves. This call covers bytes 0-7 and lands at 15-22.
        crypt_result = MeshCommon.getInstance().genCreateData(crypt_data, 8);//得到加密后8个字节的信息

        if(crypt_result == null || 8 != crypt_result.length)
            return null;

        System.arraycopy(crypt_result, 0, adv_data, 15, 8);
        // The second half, bytes 8-15, lands at 23-30. Either half returning null, or a result
        // other than 8 bytes, makes the whole method return null.
        crypt_result = MeshCommon.getInstance().genCreateData(Arrays.copyOfRange(crypt_data, 8, 16), 8);

        if(crypt_result == null || 8 != crypt_result.length)
            return null;

        System.arraycopy(crypt_result, 0, adv_data, 15 + 8, 8);

        PlLog.w(TAG, "genRemoteBeaconMeshSetDataLongPwd " + Util.byte2HexStr(adv_data));

        return adv_data;
    }
    /**
     * Advertise with an encrypt beacon mesh set data for joining mesh
     */
    public void API_create_mesh_encry() {
        // Same 11-byte payload as genMeshSetData, advertised with type ADV_NORMAL_SETMESH_E2.
        // Nothing is advertised when the build fails.
        byte[] mesh_set_data = genMeshSetData();
        if(mesh_set_data == null)
            return;

        PlLog.w(TAG, "encry adv create mesh:" + Util.byte2HexStr(mesh_set_data));
        MeshCommon.getInstance().startIBeaconAdvertise(mesh_set_data, ADV_NORMAL_SETMESH_E2);
    }

    public byte[] genMeshSetData(short company_id, short product_id) {
        byte[] crypt_data = new byte[8];
        byte[] mesh_set_data = new byte[11];//8个字节加密后的homeid和pwd 和 1个字节meshRssi 和 2个字节的校验和
        System.arraycopy(homeid, 0, crypt_data, 0, 4);
        System.arraycopy(pwd, 0, crypt_data, 4, 4);

        // Packs the product id into the high 16 bits and the company id into the low 16. Example:
        // company 0x1234 with product 0x0001 gives 0x00011234. The & 0xFFFF stops sign extension,
        // so product (short)0x8001 stays 0x8001 rather than 0xFFFF8001.
        int cid_pid_data = ((product_id & 0xFFFF) << 16) | (company_id & 0xFFFF);
        PlLog.e(TAG, "cidpid " + Integer.toHexString(cid_pid_data) + ", " + Integer.toHexString(product_id) + ", " + Integer.toHexString(product_id & 0xFFFF)
                +", " + Integer.toHexString((product_id & 0xFFFF) << 16) +", " + Integer.toHexString(company_id | ((product_id & 0xFFFF) << 16)));
        // Same layout and plain-byte checksum as genMeshSetData(). Only the encryption call
        // differs, taking the packed ids as an extra input.
        byte[] crypt_result = MeshCommon.getInstance().genCreateDataCidPid(crypt_data, 8, cid_pid_data);
        if(crypt_result == null) {
            PlLog.e(TAG, "genMeshSetData fail");
            return null;
        }

        System.arraycopy(crypt_result, 0, mesh_set_data, 0, 8);
        mesh_set_data[8] = meshRssi;

        int checksum = 0;
        for(int i = 0; i < 8; i++)
            checksum += crypt_data[i] & 0xFF;

        Util.short2byte((short)checksum, mesh_set_data, 9);

        return mesh_set_data;
    }

    public void API_create_mesh_encry(short company_id, short product_id) {
        // Advertised with its own type, ADV_NORMAL_SETMESH_E2_CID_PID, so receivers can tell it
        // from the plain encrypted payload.
        byte[] mesh_set_data = genMeshSetData(company_id, product_id);
        if(mesh_set_data == null)
            return;

        PlLog.w(TAG, "encry adv create mesh:" + Util.byte2HexStr(mesh_set_data));
        MeshCommon.getInstance().startIBeaconAdvertise(mesh_set_data, ADV_NORMAL_SETMESH_E2_CID_PID);
    }

    public void API_create_mesh_with_groupAdd(int GroupAdd) {

        byte[] mesh_set_data = genMeshSetData();
        // Proceeds only with a full 11-byte set data; otherwise it logs the failure and advertises
        // nothing.
        if((mesh_set_data != null && 11 == mesh_set_data.length)) {
            byte[] adv_data = new byte[11 + 5];
            System.arraycopy(mesh_set_data, 0, adv_data, 0, 11);
            // 16-byte payload: 0-10 set data, 11-12 the value 23, 13 the low byte of GroupAdd,
            // 14-15 0xFFFF.
            short mac_add_len = 23;
            Util.short2byte(mac_add_len, adv_data, 11);

            // Only the low 8 bits of GroupAdd are sent; 0x105, for example, goes out as 0x05.
            adv_data[13] = (byte) GroupAdd;
            short cmd_type = (short)0xFFFF;
            Util.short2byte(cmd_type, adv_data, 14);

            PlLog.w(TAG, "encry adv create mesh with_groupAdd" + GroupAdd + Util.byte2HexStr(adv_data));
            MeshCommon.getInstance().startIBeaconAdvertise(adv_data, ADV_NORMAL_SETMESH_E2);
        } else {
            PlLog.e(TAG, "genMeshSetData fail " + (null == mesh_set_data ? "null" : mesh_set_data.length));
            return;
        }
    }

    public void clearDiscoverableControlTimeout() {
        // Cancels a pending stop without stopping the current advertisement.
        mHandler.removeCallbacks(discoverableStopTask);
    }

    public void discoverableControl(byte[] macAddr, short time, byte[] mesh_set_data) {

        // mesh_set_data must be non-null and macAddr at least 6 bytes. Layout: 0-5 macAddr, 6
        // sequence byte, 7-8 time, then mesh_set_data from 9; an 11-byte set data gives a 20-byte
        // payload.
        byte[] adv_data = new byte[9 + mesh_set_data.length];

        System.arraycopy(macAddr, 0, adv_data, 0, 6);
        adv_data[6] = advType;
        // advType is a signed byte, so it passes from 127 to -128 on the way; read as unsigned it
        // still counts up through 0xFE.
        advType++;
        // 0xFF is skipped as a sequence value: after 0xFE it starts again at 0
        if((byte) 0xFF == advType)
            advType = 0;
        Util.short2byte(time, adv_data, 7);
        System.arraycopy(mesh_set_data, 0, adv_data, 9, mesh_set_data.length);

        // The old stop task and the running advertisement are cancelled first, so only the newest
        // call's one-second window applies. The time argument travels only in the payload and does
        // not change the local 1000 ms stop.
        clearDiscoverableControlTimeout();
        MeshCommon.getInstance().stopAdvertise();
        mHandler.postDelayed(discoverableStopTask, 1000);
        MeshCommon.getInstance().startIBeaconAdvertise(adv_data, ADV_NORMAL_DISCOVERABLE_RAW);
        PlLog.d(TAG, "discoverableControl " + Util.byte2HexStr(adv_data));
    }


    /**
     * Connects to the device with the given address to add it to the mesh
     *
     * @param scan_result device address
     */
    public void API_add_device(String scan_result) {

        // With no adapter the call returns before touching any add-device state.
        if(bluetoothAdapter == null) {
            PlLog.e(TAG, "API_add_device fail, adapter null");
            return;
        }

        // The add-device globals are set before connecting, so they are already in place once the
        // connection starts. The level is reset to PL_ADD_DEVICE_LEVEL_NONE.
        g_is_add_device = true;
        g_add_device_str = scan_result;
        deviceAddLevel = Util.PL_ADD_DEVICE_LEVEL_NONE;

        // getRemoteDevice throws IllegalArgumentException for a malformed address string. The
        // connect call also switches join_mode to central.
        API_central_connect_dev(bluetoothAdapter.getRemoteDevice(scan_result));
    }

    public void API_add_device(String scan_result, int add_level) {

        if(bluetoothAdapter == null) {
            PlLog.e(TAG, "API_add_device fail, adapter null");
            return;
        }

        g_is_add_device = true;
        g_add_device_str = scan_result;
        // Same as the one-argument form but keeps the caller's add level.
        deviceAddLevel = add_level;

        PlLog.d(TAG, "API_add_device " + add_level);
        API_central_connect_dev(bluetoothAdapter.getRemoteDevice(scan_result));
    }

    /**
     * Specify the out of band settings for group adding
     * @param oob_type OOB type
     * @param oob_size OOB password size
     * @param oob_action OOB action
     * @param password OOB password, not passed on for OOB types 0 and 2
     */
    public void apiChooseOob(int oob_type, int oob_size, int oob_action, byte[] password) {
        // OOB types 0 and 2 take no password, so null and length 0 are passed. Every other type
        // needs a password and returns silently without one.
        if(0 == oob_type || 2 == oob_type) {
            MeshCommon.getInstance().provisionSetOOb(oob_type, oob_size, oob_action, null, 0);
        } else {
            if(null == password)
                return;
            MeshCommon.getInstance().provisionSetOOb(oob_type, oob_size, oob_action, password, password.length);
        }
    }

    /**
     * Provide the OOB password for group adding
     * @param oob OOB password
     */
    public void apiSetOob(byte[] oob) {
        // oob must be non-null; its length is read for the log and the call.
        PlLog.d(TAG, "apiSetOob len:" + oob.length);
        MeshCommon.getInstance().provisionOobInput(oob, oob.length);
    }

    public void API_exit_create_mesh() {
        // Stops whatever advertisement is running, not only a create-mesh one.
        MeshCommon.getInstance().stopAdvertise();
    }

    public void clear_central_join_timeout() {
        // Removes a pending peripheral fallback without changing join_state or scanning.
        mHandler.removeCallbacks(centralJoinTimeoutTask);
    }

    /**
     * Starts detecting the join method, leaving the mesh first when connected
     */
    public int API_join_mesh_method_detect() {
        PlLog.e(TAG, "API_join_mesh_method_detect enter  " + MeshJoinMethod.getInstance().getJoinCheckType());

        // When connected, the mesh is left first and detection starts 500 ms later; otherwise it
        // starts at once. Always returns PL_OK.
        if (connection_st) {
            libExitMesh();
            MeshJoinMethod.getInstance().joinMeshMethodDetectStart(500);
        } else {
            MeshJoinMethod.getInstance().joinMeshMethodDetectStart(0);
        }

        return Util.PL_OK;
    }

    /**
     * Joins as central or peripheral according to the join method,
     * returns PL_INTERNAL_ERR for an unknown join method
     */
    public int API_auto_join_mesh() {

        // need_ask_join_method is true only while the join method is still JOIN_METHOD_INIT. That
        // undecided case still joins as central.
        if(MeshJoinMethod.JOIN_METHOD_INIT == MeshJoinMethod.join_method)
            need_ask_join_method = true;
        else
            need_ask_join_method = false;

        if((MeshJoinMethod.JOIN_METHOD_CENTRAL == MeshJoinMethod.join_method) || (MeshJoinMethod.JOIN_METHOD_INIT == MeshJoinMethod.join_method))
            API_central_join_mesh();
        else if(MeshJoinMethod.JOIN_METHOD_PERIPHERAL == MeshJoinMethod.join_method) {
            // peripheral_stop_adv_after_welcome is set only on this path; a direct
            // API_peripheral_join_mesh call leaves it unchanged.
            peripheral_stop_adv_after_welcome = true;
            API_peripheral_join_mesh();
        } else
            return Util.PL_INTERNAL_ERR;

        return Util.PL_OK;
    }

    public void API_auto_rejoin_mesh() {
        PlLog.w(TAG, "API_auto_rejoin_mesh");

        // Removing a pending autoJoinTask first keeps repeated calls from stacking joins. After an
        // exit the join waits 300 ms.
        mHandler.removeCallbacks(autoJoinTask);
        if (connection_st) {
            libExitMesh();
            mHandler.postDelayed(autoJoinTask, 300);
        } else {
            API_auto_join_mesh();
        }
    }

    /**
     * Joins the mesh as central
     *
     * @param join_method not used
     */
    public int API_join_mesh(int join_method) {
        // Always starts the central join, whatever value is passed.
        return API_central_join_mesh();
    }

    public int API_central_join_mesh() {
        PlLog.w(TAG, "API_central_join_mesh " + connection_st);
        // Each join clears g_is_add_device, so an earlier add-device connection flag does not
        // carry into this join.
        g_is_add_device = false;

        // Refuses to start while connected and returns PL_BT_ALREADY_CONNECTED.
        if (connection_st == false) {//未连接
            if (mCallback != null)
                mCallback.onMeshStatusChanged(MeshStatusJoinStarted, "");
            // join_state 1 marks a central join in progress for centralJoinTimeoutTask.
            join_state = 1;
            API_scan_connectable_dev(true);
            // A pending peripheral fallback is cancelled, and this path posts no new one; only
            // API_join_mesh arms it.
            mHandler.removeCallbacks(centralJoinTimeoutTask);
            if (mCallback != null)
                mCallback.onMeshStatusChanged(MeshStatusScaning, "");
            // Fingerprint state starts over with each join.
            getFingerPrintState = FINGER_PRINT_STATE_INIT;
            return Util.PL_OK;
        }
        return Util.PL_BT_ALREADY_CONNECTED;
    }

    public int API_peripheral_join_mesh() {
        PlLog.w(TAG, "API_peripheral_join_mesh " + connection_st);
        g_is_add_device = false;

        if (false == connection_st) {//未连接

            // Logs the peripheral connections known to bluetoothManager before joining.
            PlMeshPeripheral.getInstance().printConnected(bluetoothManager);
            if (mCallback != null)
                mCallback.onMeshStatusChanged(MeshStatusJoinStarted, "");

            // PlMeshPeripheral is re-initialised and join_mode set before advertising starts, so
            // sendData routes later packets through the peripheral path.
            PlMeshPeripheral.getInstance().init();
            join_mode = Util.PL_JOIN_MODE_PERIPHERAL;
            byte[] adv_data = new byte[10];
            // 10-byte payload: 0-3 homeid, 4-9 the first six bytes parsed from btMac.
            System.arraycopy(homeid, 0, adv_data, 0, 4);

            byte[] MacData=Util.hexStringToBytes(btMac);

            System.arraycopy(MacData, 0, adv_data, 4, 6);

            // Stop, Util.sleep(100), start: the calling thread is held for the pause.
            MeshCommon.getInstance().stopAdvertise();
            Util.sleep(100);
            MeshCommon.getInstance().startIBeaconAdvertise(adv_data, ADV_PHONE);
            if (mCallback != null)
                mCallback.onMeshStatusChanged(MeshStatusPeripheral, "");
            PlLog.d(TAG, "API_peripheral_join_mesh: " + join_state);
            getFingerPrintState = FINGER_PRINT_STATE_INIT;
            return Util.PL_OK;
        }
        PlLog.d(TAG, "API_peripheral_join_mesh fail, connected");
        return Util.PL_BT_ALREADY_CONNECTED;
    }
    public void API_peripheral_rejoin_mesh() {
        PlLog.w(TAG, "API_peripheral_rejoin_mesh");
        // Removes a pending delayed join first. When connected it leaves the mesh and joins 300 ms
        // later; otherwise it joins at once.
        mHandler.removeCallbacks(peripheralJoinTask);
        if (connection_st) {
            libExitMesh();
            mHandler.postDelayed(peripheralJoinTask, 300);
        } else {
            API_peripheral_join_mesh();
        }
    }

    public void API_rejoin_mesh() {
        PlLog.w(TAG, "API_rejoin_mesh");
        // Exits whether or not connected, then always joins as central through the 300 ms delayed
        // centralJoinTask.
        libExitMesh();
        mHandler.removeCallbacks(centralJoinTask);
        mHandler.postDelayed(centralJoinTask, 300);
    }

    public int API_join_mesh() {
        PlLog.w(TAG, "API_join_mesh " + connection_st);
        g_is_add_device = false;

        if (connection_st == false) {//未连接
            // 8000 ms when a central join already happened for the current mesh info, else 3000
            // ms. Both mesh-info setters clear the flag.
            int timeout = g_central_joined ? 8000 : 3000;
            PlLog.d(TAG, "API_join_mesh " + timeout);
            join_state = 1;
            if (mCallback != null)
                mCallback.onMeshStatusChanged(MeshStatusScaning, "");
            API_scan_connectable_dev(true);
            mHandler.removeCallbacks(centralJoinTimeoutTask);
            // The timeout replaces any earlier one. If join_state is still 1 when it fires, the
            // service falls back to peripheral advertising.
            mHandler.postDelayed(centralJoinTimeoutTask, timeout);
            return Util.PL_OK;
        }
        PlLog.e(TAG, "API_join_mesh fail, connected");
        return Util.PL_BT_ALREADY_CONNECTED;
    }

    /**
     * Pending rejoin and sync-time tasks are cancelled first so none fires after leaving.
     * Scanning stops and device_num resets for any join_mode.
     */
    public void libExitMesh() {
        mHandler.removeCallbacks(centralJoinTask);
        mHandler.removeCallbacks(syncTimeTask);

        if (Util.PL_JOIN_MODE_PERIPHERAL == join_mode) {
            // Peripheral exit sets peripheralAppConnectionStatus to 1 before the exit commands go
            // out.
            PlMeshPeripheral.getInstance().peripheralAppConnectionStatus = 1;
            API_exit_cmd();
            PlLog.d(TAG, "API_exit_mesh peripheral");
        } else if (Util.PL_JOIN_MODE_CENTRAL == join_mode) {
            PlLog.d(TAG, "API_exit_mesh central");
            // join_state 0 disarms any pending centralJoinTimeoutTask.
            join_state = 0;
            PlMeshCentral.getInstance().disconnect();
        }
        PlMeshCentral.getInstance().startScan(false, Util.PL_BLE_SCAN_TYPE_NULL);

        MeshService.device_num = 0;
    }

    public void API_exit_mesh() {
        PlLog.w(TAG, "API_exit_mesh ");

        // Fingerprint status is saved before the links go down.
        FingerPrint.getInstance().saveStatus();
        libExitMesh();
    }

    public void stopRunableShareHomeid() {
        // Stops the advertisement and the pending share timeout; the share-result scan is left
        // running.
        MeshCommon.getInstance().stopAdvertise();
        mHandler.removeCallbacks(homeidShareTimeoutTask);
    }

    public void API_adv_homeid(byte[] homeid, byte[] pwd) {
        // Layout: 0xF0, 0xFA, 4-byte homeid, 4-byte pwd, then 0x01. Both arguments need at least 4
        // bytes; they shadow the static homeid and pwd, which stay untouched.
        byte[] adv_data = new byte[11];
        adv_data[0] = (byte) 0xF0;
        adv_data[1] = (byte) 0xFA;
        System.arraycopy(homeid, 0, adv_data, 2, 4);
        System.arraycopy(pwd, 0, adv_data, 6, 4);
        adv_data[10] = 0x01;
        MeshCommon.getInstance().startIBeaconAdvertise(adv_data, ADV_HOMEID);

        // Starts the share-result scan, with nwkScope false, together with the advertisement.
        scanShareHomeIdResult(true, false);
        mHandler.removeCallbacks(homeidShareTimeoutTask);
        // A new call replaces the pending 5 s timeout instead of adding a second one.
        mHandler.postDelayed(homeidShareTimeoutTask, 5000);

        PlLog.d(TAG, "adv homeid: " + Util.byte2HexStr(adv_data));
    }

    public void API_exit_cmd() {//发送退出网络的连接
        // Advertising is stopped before the exit commands are sent.
        MeshCommon.getInstance().stopAdvertise();

        // Each backup link gets exit_cmd addressed to its own device, then the current link gets
        // it through the default sendBtData.
        for (int i = 0; i < PlMeshPeripheral.MeshBackupDevList.size(); i++) {
            PlMeshPeripheral.getInstance().sendBtData(exit_cmd, PlMeshPeripheral.MeshBackupDevList.get(i).device);
            Log.d(TAG, "exit back" + PlMeshPeripheral.MeshBackupDevList.get(i).device.getAddress());
        }
        PlMeshPeripheral.getInstance().sendBtData(exit_cmd);
        MeshService.device_num = 0;
    }




    /********** MeshService work relate ********** START */
    // restart advertising as an iBeacon carrying the given payload
    public void resetDevice(byte[] iBeaconData) {
        MeshCommon.getInstance().stopAdvertise();
        MeshCommon.getInstance().startIBeaconAdvertise(iBeaconData, ADV_RESET);
        PlLog.d(TAG, "adv reset");
    }

    public boolean API_get_connection_status() {
        return connection_st;
    }

    public int API_get_mtu() {
        // Reports MeshCommon.real_mtu as it stands; this class never sets it.
        return MeshCommon.getInstance().real_mtu;
    }

    public int API_get_dev_num()
    {
        return device_num;
    }

    public List<DeviceBean> API_get_list() {
        // Returns the live list, not a copy; a caller's changes affect what the pings and lookups
        // here see.
        return deviceList;
    }

    /**
     * Counts devices whose online flag is set, re-reading the list through getInstance() on each
     * step. An IndexOutOfBoundsException from a concurrent removal is logged and that index
     * skipped.
     */
    public int getOnlineNum() {
        int num = 0;
        for (int i = 0; i < getInstance().API_get_list().size(); i++) {
            try {
                if(getInstance().API_get_list().get(i).online) {
                    num++;
                }
            } catch (IndexOutOfBoundsException e) {
                PlLog.d(TAG, "online IndexOutOfBoundsException " + i + ", " + getInstance().API_get_list().size());
            }
        }
        return num;
    }


    public DeviceBean getDeviceBeanFromList(int index) {
        // Out-of-range indexes give null. The catch covers the list shrinking between the size
        // check and get. A negative index also lands in the catch.
        if(deviceList == null) return null;
        if(index >= deviceList.size()) return null;

        DeviceBean deviceBean;
        try {
            deviceBean = deviceList.get(index);
        } catch (IndexOutOfBoundsException e) {
            deviceBean = null;
            PlLog.w(TAG, "getDeviceBeanFromList err "+ index);
        }

        return deviceBean;
    }

    public DeviceBean API_get_device_by_vaddr(byte[] vaddr)
    {
        // vaddr needs at least 4 bytes; only the first 4 are compared.
        if(vaddr == null) return null;
        if(vaddr.length < 4) return null;

        // Linear scan that returns the first device whose vAddr matches, or null.
        for (int i = 0; i < getInstance().API_get_list().size(); i++) {
            DeviceBean deviceBean = getInstance().getDeviceBeanFromList(i);
            if( deviceBean != null && Util.byte_equal(deviceBean.getvAddr(), vaddr, 0, 4) ) {
                return deviceBean;
            }
        }
        return null;
    }

    public DeviceBean API_get_device_by_mac(byte[] mac)
    {
        if(mac == null) return null;
        if(mac.length < 6) return null;

        for (int i = 0; i < getInstance().API_get_list().size(); i++) {
            DeviceBean deviceBean = getInstance().getDeviceBeanFromList(i);
            // Each stored address string is converted with hexStringToBytesInv before the first 6
            // bytes are compared, so mac must be in that converted byte order.
            if( deviceBean != null && Util.byte_equal(Util.hexStringToBytesInv(deviceBean.btAddrStr), mac, 0, 6) ) {
                return deviceBean;
            }
        }
        return null;
    }

    public DeviceBean getDeviceBean(byte[] addr) {
        if(addr == null) return null;

        // The length picks the lookup: 4 bytes is a virtual address, 6 a Bluetooth address,
        // anything else gives null.
        if(addr.length == 4)
        {
            return API_get_device_by_vaddr(addr);
        }
        else if(addr.length == 6)
        {
            return API_get_device_by_mac(addr);
        }
        else
        {
            return null;
        }
    }

    // get device by mac typeByte: 1 = virtual address, 2 = bluetooth mac
    public DeviceBean getDeviceBeanByType(byte macTypeByte, byte[] addr) {
        if(1 == macTypeByte)
        {
            return API_get_device_by_vaddr(addr);
        }
        else if(2 == macTypeByte)
        {
            return API_get_device_by_mac(addr);
        }
        else
        {
            return null;
        }
    }

	public DeviceBean getDeviceByMac(String mac) {
		// Only 17-character strings, the length of a colon-separated address such as
		// 00:11:22:33:44:55, are searched; matching ignores case.
		if (null == mac || 17 != mac.length())
			return null;
		for (int i = 0; i < getInstance().API_get_list().size(); i++) {
			DeviceBean deviceBean = getInstance().getDeviceBeanFromList(i);
			if (deviceBean != null && deviceBean.btAddrStr.equalsIgnoreCase(mac))
				return deviceBean;
		}
		return null;
	}
    /********** MeshService work relate ********** END */



    /********** Mesh library common APIs ********** START */
    public void API_register_mesh_callback(final MeshCallback callback) {
        // Replaces any earlier callback; passing null stops notifications and the callback route
        // in sendData.
        mCallback = callback;
        PlLog.d(TAG, "API_register_mesh_data_callback");
    }

    /**
     * target register data channel
     * @param type data channel ID
     * @return operation result
     */

    public boolean API_register_mesh_data_channel(byte type) {
        // type is boxed to Byte for contains and add, so a channel is listed at most once.
        if(!type_list.contains(type)) {
            type_list.add(type);
        }
        return true;
    }

    /**
     * target unregister data channel
     * @param type data channel ID
     * @return operation result
     */
    public boolean API_unregister_mesh_data_channel(byte type) {
        if(type_list.contains(type)) {
            // Removal goes by indexOf. remove(type) with a byte would widen to remove(int index)
            // and drop the wrong element.
            type_list.remove(type_list.indexOf(type));
        }
        return true;
    }


    private boolean isConnectionReady() {
        // While Bluetooth transport is off, every command counts as ready whatever connection_st
        // says.
        if(!connectionCheckEnabled) return true;

        return connection_st;
    }

    /**
     * Ping all nodes in the mesh network
     *
     * API_get_list will return the device list of pinged devices
     *
     * @return operation result
     */
    public boolean API_ping_all() {
        byte[] data = new byte[10];

        if(!isConnectionReady()) {
            return false;
        }

        PlLog.d(TAG, "API_ping_all");

        // The device list is emptied before the broadcast ping goes out.
        deviceList.clear();

        // 10-byte packet: DATA_EVENT, the broadcast address, 0xFE in the channel slot, then
        // own_vAddr.
        data[0] = DATA_EVENT;
        System.arraycopy(broadcast_addr, 0, data, 1, 4);
        data[5] = (byte)0xFE;
        System.arraycopy(own_vAddr, 0, data, 6, 4);

        TestLog.writeData(test_func, "#  #   API_ping_all ");
        sendData(data);

        // startTime is taken after sendData returns, as the reference for timing replies.
        startTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Get the rssi of the nodes behind the target device
     *
     * @param vaddr virtual address(vAddr) of the target device
     * @return operation result
     */
    public boolean API_get_rssi(byte[] vaddr) {
        // vaddr must be exactly 4 bytes; a broadcast vaddr addresses every device.
        byte[] data = new byte[11];

        if (!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        // A broadcast target clears child_rssi_list and setting_rssi on every listed device. A
        // single target clears only the first device with that vaddr.
        if(Util.byte_equal(vaddr, broadcast_addr, 0, 4)) {
            // clear rssi of all devices
            for(int i=0; i<deviceList.size(); i++) {
                deviceList.get(i).child_rssi_list.clear();
                deviceList.get(i).setting_rssi = 0;
            }
        } else {
            // clear rssi of the device with this vaddr
            for(int i=0; i<deviceList.size(); i++) {
                if(Util.byte_equal(vaddr, deviceList.get(i).getvAddr(), 0, 4)) {
                    deviceList.get(i).child_rssi_list.clear();
                    deviceList.get(i).setting_rssi = 0;
                    break;
                }
            }
        }

        PlLog.d(TAG, "API_get_rssi");

        // Remote-command layout shared by the calls below: 0 DATA_EVENT, 1-4 target vaddr, 5
        // DATA_CHANNEL_REMOTE_CMD, 6 opcode, 7-10 own_vAddr, then any argument bytes from 11.
        data[0] = DATA_EVENT;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = DATA_CHANNEL_REMOTE_CMD;
        data[6] = MESH_COMMAND_LOG_RSSI_GET;
        System.arraycopy(own_vAddr, 0, data, 7, 4);

        sendData(data);

        return true;
    }

    /**
     * Set the rssi of the the nodes behind the target device
     *
     * @param vaddr virtual address(vAddr) of the target device
     * @param tx_pow RSSI config
     * @return operation result
     */
    public boolean API_set_rssi(byte[] vaddr, byte tx_pow) {
        byte[] data = new byte[12];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_set_rssi");

        // Standard remote-command header with tx_pow as the one argument byte at 11, so 12 bytes
        // in all.
        data[0] = DATA_EVENT;
        System.arraycopy(vaddr, 0, data, 1, 4);


        data[5] = DATA_CHANNEL_REMOTE_CMD;
        data[6] = MESH_COMMAND_LOG_RSSI_SET;
        System.arraycopy(own_vAddr, 0, data, 7, 4);
        data[11] = tx_pow;

        sendData(data);
        return true;
    }

    /**
     * Config beacon content on the target device.
     *
     * @param vaddr virtual address (vAddr) of the target device
     * @param interval beacon advertisement interval
     * @param len byte sent ahead of the content length
     * @param data beacon content, binary
     * @return operation result
     */
    public boolean API_beacon_config(byte[] vaddr, short interval, byte len, byte[] data) {
        byte[] dt;

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_beacon_config " + interval + ", " + len + ", " +  Util.byte2HexStr(data));

        // data must be non-null. After the header come 11-12 interval, 13 len, 14 content length
        // and the content from 15; 4 content bytes give 19 bytes.
        dt = new byte[11 + 4 + data.length];

        dt[0] = DATA_EVENT;
        System.arraycopy(vaddr, 0, dt, 1, 4);

        dt[5] = DATA_CHANNEL_REMOTE_CMD;
        dt[6] = MESH_COMMAND_BEACON_CONFIG;
        System.arraycopy(own_vAddr, 0, dt, 7, 4);

        Util.short2byte(interval, dt, 11);
        dt[13] = len;
        dt[14] = (byte) data.length;
        System.arraycopy(data, 0, dt, 15, data.length);

        sendData(dt);
        return true;
    }

    /**
     * Start advertise beacon that is stored at the specified slot.
     *
     * @param vaddr virtual address (vAddr) of the target device
     * @param beaconIndex beacon index to start advertisement
     * @return operation result
     */
    public boolean API_beacon_start(byte[] vaddr, byte beaconIndex) {

        byte[] dt;

        if (!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_beacon_start " + beaconIndex);

        // Header plus the beacon index at 11.
        dt = new byte[12];

        dt[0] = DATA_EVENT;
        System.arraycopy(vaddr, 0, dt, 1, 4);

        dt[5] = DATA_CHANNEL_REMOTE_CMD;
        dt[6] = MESH_COMMAND_BEACON_START;
        System.arraycopy(own_vAddr, 0, dt, 7, 4);

        dt[11] = beaconIndex;

        sendData(dt);
        return true;

    }

    /**
     * Check the beacon status of the target device.
     *
     * @param vaddr virtual address (vAddr) of the target device
     * @return operation result
     */
    public boolean API_beacon_check(byte[] vaddr) {

        byte[] dt;

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_beacon_check ");

        // Header only; no argument bytes.
        dt = new byte[11];

        dt[0] = DATA_EVENT;
        System.arraycopy(vaddr, 0, dt, 1, 4);

        dt[5] = DATA_CHANNEL_REMOTE_CMD;
        dt[6] = MESH_COMMAND_BEACON_CHECK;
        System.arraycopy(own_vAddr, 0, dt, 7, 4);

        sendData(dt);
        return true;
    }

    /**
     * Set the loglevel of the target device
     *
     * @param vaddr virtual address(vAddr) of the target device
     * @param type log level
     * @return operation result
     */
    public boolean API_set_loglevel(byte[] vaddr, byte type) {
        // Header plus the log level at 11.
        byte[] data = new byte[12];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_set_loglevel " + type);

        data[0] = DATA_EVENT;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = DATA_CHANNEL_REMOTE_CMD;
        data[6] = MESH_COMMAND_LOG_LEVEL_SET;
        System.arraycopy(own_vAddr, 0, data, 7, 4);
        data[11] = type;

        sendData(data);
        return true;
    }

    /**
     * Get the loglevel of the target device
     *
     * @param vaddr virtual address (vAddr) of the target device
     * @return operation result
     */
    public boolean API_get_loglevel(byte[] vaddr) {
        // Header only, with MESH_COMMAND_LOG_LEVEL_GET as the opcode.
        byte[] data = new byte[11];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_get_loglevel ");

        data[0] = DATA_EVENT;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = DATA_CHANNEL_REMOTE_CMD;
        data[6] = MESH_COMMAND_LOG_LEVEL_GET;
        System.arraycopy(own_vAddr, 0, data, 7, 4);

        sendData(data);
        return true;
    }

    /**
     * Get logdata form the specified device.
     *
     * @param vaddr virtual address (vAddr) of the target device
     * @param enabled log data selector
     * @return operation result
     */
    public boolean API_get_logdata(byte[] vaddr, byte enabled) {
        // Header plus the selector at 11.
        byte[] data = new byte[12];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_get_logdata " + enabled);

        data[0] = DATA_EVENT;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = DATA_CHANNEL_REMOTE_CMD;
        data[6] = MESH_COMMAND_LOG_LEVEL_DATA;
        System.arraycopy(own_vAddr, 0, data, 7, 4);
        data[11] = enabled;

        sendData(data);
        return true;
    }
    /********** Mesh library common APIs ********** END */


    /********** Mesh library L2 APIs ********** START */
    public boolean apiGetSignStatus(byte[] vaddr) {
        byte[] data = new byte[11];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        // Clears signStatus on every listed device, or on every device with a matching vaddr,
        // before asking.
        if(Util.byte_equal(vaddr, broadcast_addr, 0, 4)) {
            for(int i=0; i<deviceList.size(); i++) {
                deviceList.get(i).signStatus = "";
            }
        } else {
            for(int i=0; i<deviceList.size(); i++) {
                if(Util.byte_equal(vaddr, deviceList.get(i).getvAddr(), 0, 4)) {
                    deviceList.get(i).signStatus = "";
                }
            }
        }

        PlLog.d(TAG, "apiGetSignStatus");

        data[0] = DATA_EVENT;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = DATA_CHANNEL_REMOTE_CMD;
        data[6] = GET_SIGN_STATUS;
        System.arraycopy(own_vAddr, 0, data, 7, 4);

        sendData(data);

        return true;
    }

   	public boolean apiGetSyncTime() {
        if (!isConnectionReady())
        	return false;
        // This 2-byte command goes straight to the link layer and skips sendData: no trailer, no
        // callback route, and nothing is sent when join_mode is neither central nor peripheral.
        byte[] data = new byte[2];
        data[0] = CMD;
        data[1] = GET_SYNC_TIME;
        if (join_mode == Util.PL_JOIN_MODE_CENTRAL){
            PlMeshCentral.getInstance().sendPacket(data);
        } else if (Util.PL_JOIN_MODE_PERIPHERAL == join_mode) {
            PlMeshPeripheral.getInstance().sendBtData(data);
        }
        return true;
    }

   public boolean apiGetMlibVer(byte[] vaddr) {
        byte[] data = new byte[11];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        // Clears mlibVer on the targets before the request.
        if(Util.byte_equal(vaddr, broadcast_addr, 0, 4)) {
            for(int i=0; i<deviceList.size(); i++) {
                deviceList.get(i).mlibVer = "";
                // rtt keeps the last measurement and rtt2 restarts at 0.
                deviceList.get(i).rtt = deviceList.get(i).rtt2;
                deviceList.get(i).rtt2 = 0;
            }
        } else {
            for(int i=0; i<deviceList.size(); i++) {
                if(Util.byte_equal(vaddr, deviceList.get(i).getvAddr(), 0, 4)) {
                    deviceList.get(i).mlibVer = "";
                    deviceList.get(i).rtt = deviceList.get(i).rtt2;
                    deviceList.get(i).rtt2 = 0;
                }
            }
        }

        PlLog.d(TAG, "apiGetMlibVer");

        data[0] = DATA_EVENT;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = DATA_CHANNEL_REMOTE_CMD;
        data[6] = GET_MLIB_VER;
        System.arraycopy(own_vAddr, 0, data, 7, 4);

        // startTime is set just before sending, so replies can be timed from this request.
        startTime = System.currentTimeMillis();

        sendData(data);

        return true;
    }

   public boolean apiGetSysResource(byte[] vaddr, boolean enabled) {
        byte[] data = new byte[12];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        if(Util.byte_equal(vaddr, broadcast_addr, 0, 4)) {
            for(int i=0; i<deviceList.size(); i++) {
                // vendorData on the targets is emptied before the request.
                deviceList.get(i).vendorData = "";
            }
        } else {
            for(int i=0; i<deviceList.size(); i++) {
                if(Util.byte_equal(vaddr, deviceList.get(i).getvAddr(), 0, 4)) {
                    deviceList.get(i).vendorData = "";
                }
            }
        }

        PlLog.d(TAG, "apiGetSysResource");

        data[0] = DATA_EVENT;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = DATA_CHANNEL_REMOTE_CMD;
        data[6] = SYS_RESOURCE_CHECK;
        System.arraycopy(own_vAddr, 0, data, 7, 4);
        // The boolean is sent as one byte, 1 or 0.
        data[11] = enabled ? (byte)1 : (byte)0;

        sendData(data);

        return true;
    }

    public boolean apiSearchOutOfRssiLimit(byte[] vaddr, int limit) {
        byte[] data = new byte[12];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        PlLog.d(TAG, "apiSearchOutOfRssiLimit");

        data[0] = DATA_EVENT;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = DATA_CHANNEL_REMOTE_CMD;
        data[6] = SEARCH_OUT_OF_RSSI_LIMIT;
        System.arraycopy(own_vAddr, 0, data, 7, 4);
        // Only the low 8 bits of limit are sent; -70, for example, goes out as 0xBA.
        data[11] = (byte)limit;

        sendData(data);

        return true;
    }

    public void apiMeshSwitchPrepareRandom() {
        // Picks a value from 0 to 0x0FFFFFFE. Call it once and then send both prepare and start,
        // since both carry this counter.
        joinCounter = (int)(Math.random() * 0x0FFFFFFF);
    }

    public boolean apiMeshSwitchPrepare(byte[] vaddr, int prepareCnt, byte[] macList) {
        // 207-byte buffer, but only 15 + macList.length bytes are sent. macList may hold at most
        // 192 bytes, and its length goes into one byte at offset 14.
        byte[] data = new byte[207];

        // Accepts a 4-byte virtual address or a 6-byte Bluetooth address; any other length, or a
        // null list, returns false.
        if(!isConnectionReady() || vaddr == null ||
                (4 != vaddr.length && 6 != vaddr.length) || macList == null) {
            return false;
        }

        PlLog.d(TAG, "apiMeshSwitchPrepare ");

        data[0] = MESH_SWITCH;
        // The buffer is a profile payload: the opcode, own_vAddr at 1-4, then the sub-operation at
        // 5.
        System.arraycopy(own_vAddr, 0, data, 1, 4);

        // step 1: prepare
        data[5] = MESH_SWITCH_SUBOP_PREPARE;

        // Bytes 6-9 carry joinCounter and bytes 10-13 the prepare count, both through
        // Util.int2byte.
        Util.int2byte(joinCounter, data, 6);

        // prepare count
        Util.int2byte(prepareCnt, data, 10);

        // mac list length
        data[14] = (byte)macList.length;

        // mac list
        System.arraycopy(macList, 0, data, 15, macList.length);

        short data_length = (short)(15 + macList.length);

        // A 6-byte vaddr goes through API_send_btmac_profile_data and a 4-byte one through
        // API_send_profile_data, both on the remote-command channel. Their results are not passed
        // back; true is returned.
        if(6 == vaddr.length) {
            getInstance().API_send_btmac_profile_data(vaddr, data, data_length, DATA_CHANNEL_REMOTE_CMD);
        } else {
            getInstance().API_send_profile_data(vaddr, data, data_length, DATA_CHANNEL_REMOTE_CMD);
        }
        return true;
    }

    public boolean apiMeshSwitchStart(byte[] vaddr, byte delay, byte timeout) {
        byte[] data = new byte[207];

        if(!isConnectionReady() || vaddr == null ||
                (4 != vaddr.length && 6 != vaddr.length)) {
            return false;
        }

        PlLog.d(TAG, "apiMeshSwitchStart " + delay);

        data[0] = MESH_SWITCH;
        System.arraycopy(own_vAddr, 0, data, 1, 4);

        // step 2: switch
        data[5] = MESH_SWITCH_SUBOP_START;

        Util.int2byte(joinCounter, data, 6);

        // switch delay and timeout
        data[10] = delay;
        data[11] = timeout;

        // 12 bytes are sent: opcode, own_vAddr, sub-operation, counter, delay and timeout.
        short data_length = 12;

        if(6 == vaddr.length) {
            getInstance().API_send_btmac_profile_data(vaddr, data, data_length, DATA_CHANNEL_REMOTE_CMD);
        } else {
            getInstance().API_send_profile_data(vaddr, data, data_length, DATA_CHANNEL_REMOTE_CMD);
        }
        return true;
    }

    public boolean apiGetLink(byte[] vaddr) {
        byte[] data = new byte[11];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        // linkList is cleared on the targets before the request.
        if(Util.byte_equal(vaddr, broadcast_addr, 0, 4)) {
            for(int i=0; i<deviceList.size(); i++) {
                deviceList.get(i).linkList.clear();
            }
        } else {
            for(int i=0; i<deviceList.size(); i++) {
                if(Util.byte_equal(vaddr, deviceList.get(i).getvAddr(), 0, 4)) {
                    deviceList.get(i).linkList.clear();
                }
            }
        }

        PlLog.d(TAG, "apiGetLink");

        data[0] = DATA_EVENT;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = DATA_CHANNEL_REMOTE_CMD;
        data[6] = GET_LINK;
        System.arraycopy(own_vAddr, 0, data, 7, 4);

        sendData(data);

        return true;
    }

    public boolean apiSetLink(byte[] vaddr, boolean enabled) {
        byte[] data = new byte[12];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        PlLog.d(TAG, "apiSetLink " + enabled);

        data[0] = DATA_EVENT;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = DATA_CHANNEL_REMOTE_CMD;
        data[6] = SET_LINK_ENABLE;
        System.arraycopy(own_vAddr, 0, data, 7, 4);
        // Header plus 1 or 0 at 11.
        data[11] = (byte)(enabled ? 1 : 0);

        sendData(data);
        return true;
    }

    /**
     * Set the data sync variable.
     *
     * @param vaddr virtual address (vAddr) of the target device
     * @param setTime CurrentTimeMillis
     * @param mDelay  delay ms
     * @param count resend count
     * @param dataLength sync data lengths
     * @return operation result
     */

    public boolean apiTagSyncSet(byte[] vaddr, int setTime, short mDelay, byte count,byte dataLength){
        if (!isConnectionReady())
            return false;
        // vaddr is not checked here and must hold at least 4 bytes. Unlike the other remote
        // commands, no own_vAddr follows the opcode; the arguments start at 7.
        byte[] data = new byte[15];
        //push the target vaddr
        data[0] = DATA_EVENT;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = DATA_CHANNEL_REMOTE_CMD;
        data[6] = MESH_COMMAND_TAG_SYNC;

        // start time
        Util.int2byte(setTime, data, 7);

        // delay
        Util.short2byte(mDelay, data, 11);

        // resend count and sync data length
        data[13] = count;
        data[14] = dataLength;

        sendData(data);
        return true;
    }

    /**
     * Tag find config.
     *
     * @param mac   mac/mesh address
     * @param flag  find flag
     * @param delay find delay
     * @return operation result
     */
    public boolean apiTagFind(byte[] mac, byte flag, byte delay) {
        if (!isConnectionReady())
            return false;

        byte[] data = new byte[19];

        data[0] = DATA_EVENT;
        System.arraycopy(broadcast_addr, 0, data, 1, 4);

        data[5] = DATA_CHANNEL_REMOTE_CMD;
        data[6] = MESH_COMMAND_TAG_FIND;
        System.arraycopy(own_vAddr, 0, data, 7, 4);

        // mac needs at least 6 bytes. The command always goes to broadcast_addr, whatever device
        // is sought.
        System.arraycopy(mac, 0, data, 11, 6);

        data[17] = flag;
        data[18] = delay;

        sendData(data);
        return true;
    }

    /**
     * OTA config.
     *
     * @param vaddr           virtual address (vAddr) of the target device
     * @param isFirmware      firmware ? appData
     * @param isFullImage     fullImage ? BlockImage
     * @param isEnabled       config enabled ? Disabled
     * @return operation result
     */

    public boolean apiOtaConfig(byte[] vaddr, boolean isFirmware, boolean isFullImage, boolean isEnabled) {
        byte[] data = new byte[207];

        if(!isConnectionReady() || vaddr == null ||
                (4 != vaddr.length && 6 != vaddr.length)) {
            return false;
        }

        PlLog.d(TAG, "apiOtaConfig " + isFirmware + ", " + isFullImage + ", " + isEnabled);

        if(isFirmware) {
            if(isFullImage) {
                data[0] = 7;  // Firmware/Full
            } else {
                data[0] = 6; // Firmware/Block
            }
        } else { // Application Data
            if(isFullImage) {
                data[0] = 10; // Data/Full
            } else {
                data[0] = 9; // Data/Block
            }
        }

        // Packet: data[0], own_vAddr at 1-4, and for a full image the enable byte at 5, so 5 or 6
        // bytes are sent.
        int data_len = 1;

        System.arraycopy(own_vAddr, 0, data, data_len, 4);
        data_len += 4;

        // config enable
        if(isFullImage) {
            data[data_len++] = (byte) (isEnabled ? 1 : 0);
        }

        // Routed by address length, like the mesh switch calls, but on DATA_CHANNEL_OTA_CONFIG.
        if(6 == vaddr.length) {
            getInstance().API_send_btmac_profile_data(vaddr, data, (short)data_len, DATA_CHANNEL_OTA_CONFIG);
        } else {
            getInstance().API_send_profile_data(vaddr, data, (short)data_len, DATA_CHANNEL_OTA_CONFIG);
        }
        return true;
    }

    public void apiSetFingerPrintEnable(boolean enable) {
        PlLog.d(TAG, "apiSetFingerPrintEnable "+ enable);
        // Only stores the flag; no packet is sent.
        enableFingerPrint = enable;
    }

    public void apiClearFingerPrint(String deviceType) {
        PlLog.d(TAG, "apiClearFingerPrint "+ deviceType);
        // Forwards the device type to FingerPrint.clearFingerPrint.
        FingerPrint.getInstance().clearFingerPrint(deviceType);
    }

	public boolean apiGetFingerPrint() {
		// Same direct 2-byte path as apiGetSyncTime, with GET_FINGERPRINT as the opcode.
		if (!isConnectionReady())
        	return false;
        byte[] data = new byte[2];
        data[0] = CMD;
        data[1] = GET_FINGERPRINT;
        if (join_mode == Util.PL_JOIN_MODE_CENTRAL) {
            PlMeshCentral.getInstance().sendPacket(data);
        } else if (Util.PL_JOIN_MODE_PERIPHERAL == join_mode) {
            PlMeshPeripheral.getInstance().sendBtData(data);
        }
        return true;
    }

    /********** Mesh library L2 APIs ********** END */



    //delete node, using virtual addr
    public boolean API_CMD_remove_device(byte[] virtual_addr) {
        if (!isConnectionReady()) {
            return false;
        }
        // virtual_addr must be exactly 4 bytes.
        if (null == virtual_addr || isLengthMismatch(virtual_addr, 4))
            return false;
        // layout: type, target address, command bytes, own address, password
        byte[] p = new byte[15];
        p[0] = DATA_EVENT;
        System.arraycopy(virtual_addr, 0, p, 1, virtual_addr.length);
        p[5] = DATA_CHANNEL_REMOTE_CMD;
        // The command byte is 4, the same value as DISABLE_MESH; the 4-byte pwd follows own_vAddr
        // at 11-14.
        p[6] = (byte) 4;
        System.arraycopy(own_vAddr, 0, p, 7, 4);
        System.arraycopy(pwd, 0, p, 11, 4);
        sendData(p);

        return true;
    }

    public boolean apiGetOwnBtAddr() {
        if (!isConnectionReady())
            return false;
        // Direct 2-byte command like apiGetSyncTime, asking for the connected node's own address.
        byte data[] = new byte[2];
        data[0] = CMD;
        data[1] = GET_OWN_BT_ADDRESS;
        if (join_mode == Util.PL_JOIN_MODE_CENTRAL) {
            PlMeshCentral.getInstance().sendPacket(data);
        } else if (Util.PL_JOIN_MODE_PERIPHERAL == join_mode) {
            PlMeshPeripheral.getInstance().sendBtData(data);
        }
        return true;
    }

    public boolean apiGetRemoteRssi() {
        if (!isConnectionReady())
            return false;
        // Direct 2-byte command like apiGetSyncTime, with GET_REMOTE_RSSI as the opcode.
        byte[] buffer = new byte[2];

        buffer[0] = CMD;
        buffer[1] = GET_REMOTE_RSSI;

        if (join_mode == Util.PL_JOIN_MODE_CENTRAL) {
            PlMeshCentral.getInstance().sendPacket(buffer);
        } else if (Util.PL_JOIN_MODE_PERIPHERAL == join_mode) {
            PlMeshPeripheral.getInstance().sendBtData(buffer);
        }

        return true;
    }

    //ping with virtual address
    public boolean API_ping(byte[] virtual_addr) {
        // Unlike most senders here it skips isConnectionReady. The 10-byte packet has the
        // API_ping_all layout but targets virtual_addr and leaves deviceList alone.
        if (null == virtual_addr || isLengthMismatch(virtual_addr, 4)) {
            return false;
        }

        byte[] p = new byte[10];
        p[0] = DATA_EVENT;
        System.arraycopy(virtual_addr, 0, p, 1, virtual_addr.length);
        // Index length + 1 is 5, the channel slot, set to 0xFE as in API_ping_all.
        p[virtual_addr.length + 1] = -2;
        System.arraycopy(own_vAddr, 0, p, 6, 4);
        sendData(p);
        return true;
    }

    //OTA command
    public boolean API_CMD_ota_cmd(byte[] ota_cmd) {
        if (!isConnectionReady() || (null == ota_cmd))
            return false;
        // Broadcast packet: 6 header bytes, then the command copied unchanged.
        byte[] p = new byte[ota_cmd.length + 6];

        p[0] = DATA_EVENT;

        System.arraycopy(broadcast_addr, 0, p, 1, broadcast_addr.length);
        // -4 is 0xFC in the channel slot.
        p[5] = -4;

        System.arraycopy(ota_cmd, 0, p, 6, ota_cmd.length);

        sendData(p);
        return true;
    }

    //OTA data
    public boolean API_CMD_ota_data(byte[] ota_data) {
        if (!isConnectionReady() || (null == ota_data))
            return false;
        byte[] p = new byte[ota_data.length + 6];

        p[0] = DATA_EVENT;

        System.arraycopy(broadcast_addr, 0, p, 1, broadcast_addr.length);

        // -3 is 0xFD in the channel slot, one above the command channel.
        p[5] = -3;
        System.arraycopy(ota_data, 0, p, 6, ota_data.length);

        sendData(p);
        return true;
    }

    //Send user-defined data without using virtual addr
    public boolean API_send_user_defined_data_without_vaddr(byte[] adv_addr, byte vendor_id,
                                                            byte[] user_data) {
        if ((!isConnectionReady())
                || (null == adv_addr)
                || isLengthMismatch(adv_addr, 4)
                || (null == user_data)) {
            Log.e(TAG, "API_send_user_defined_data_without_vaddr fail");
            return false;
        }
        PlLog.d(TAG, "API_send no vaddr, target addr " + Util.byte2HexStr(adv_addr) + " " + vendor_id + " " + Util.byte2HexStr(user_data));

        // Raw 6-byte header: DATA_EVENT, adv_addr, vendor_id in the channel slot, then user_data.
        byte[] data = new byte[user_data.length + 6];
        data[0] = DATA_EVENT;
        System.arraycopy(adv_addr, 0, data, 1, 4);
        data[5] = vendor_id;
        System.arraycopy(user_data, 0, data, 6, user_data.length);
        sendData(data);
        return true;
    }

    //Send user-defined data using virtual addr
    public boolean API_send_user_defined_data(byte[] adv_addr, byte vendor_id, byte[] user_data) {
        if ((!isConnectionReady()) || (null == adv_addr) || isLengthMismatch(adv_addr, 4)
                || (null == user_data)) {
            PlLog.e(TAG, "API_send_user_defined_data fail");
            return false;
        }
        PlLog.d(TAG, "API_send with vaddr, target addr " + Util.byte2HexStr(adv_addr) + " " + vendor_id + " " + Util.byte2HexStr(user_data));
        // The packet is built by MeshCommon.makeDataEventLocalCmd instead of the raw header used
        // by the call above.
        sendData(MeshCommon.makeDataEventLocalCmd(adv_addr, vendor_id, user_data));
        return true;
    }

    public boolean API_is_in_discoverable(byte[] mac_addr) {
        // Any result from Util.is_device_discoverable other than -1 counts as discoverable.
        return (-1 == Util.is_device_discoverable(mac_addr)) ? false : true;
    }

    public int API_scan_homeid(boolean start_or_end) {
        PlLog.d(TAG, "API_scan_homeid:" + start_or_end);
        // Each scan call maps to PlMeshCentral.startScan with its own scan type; false stops that
        // scan. All of them return PL_OK.
        PlMeshCentral.getInstance().startScan(start_or_end, Util.PL_BLE_SCAN_TYPE_HOMEID);

        return Util.PL_OK;
    }

    public int API_scan_connectable_dev(boolean start_or_end) {
        PlLog.d(TAG, "API_scan_connectable_dev " + start_or_end);
        PlMeshCentral.getInstance().startScan(start_or_end, Util.PL_BLE_SCAN_TYPE_CONNECTABLE);

        return Util.PL_OK;
    }

    public int API_scan_discoverable_dev(boolean start_or_end) {
        PlLog.d(TAG, "API_scan_discoverable_dev " + start_or_end);
        PlMeshCentral.getInstance().startScan(start_or_end, Util.PL_BLE_SCAN_TYPE_DISCOVERABLE);

        return Util.PL_OK;
    }

    public int API_scan_nearby_dev(boolean start_or_end, int rssi) {
        PlLog.d(TAG, "API_scan_nearby_dev " + start_or_end + ", " + rssi);
        // The limit is stored before the scan starts, so it is already set when the nearby scan
        // begins.
        nearbyRssiLimit = rssi;
        PlMeshCentral.getInstance().startScan(start_or_end, Util.PL_BLE_SCAN_TYPE_NEARBY);

        return Util.PL_OK;
    }

    public int API_scan_homeid_dev(boolean start_or_end) {
        PlLog.d(TAG, "API_scan_homeid_dev " + start_or_end);
        PlMeshCentral.getInstance().startScan(start_or_end, Util.PL_BLE_SCAN_TYPE_HOMEID_DEV);

        return Util.PL_OK;
    }

    public int apiGetSyncTimeByAdv(boolean start_or_end) {
        // The flag follows the scan state: true while scanning for the sync time, false once
        // stopped.
        syncTimeGetByAdv = start_or_end;
        PlMeshCentral.getInstance().startScan(start_or_end, Util.PL_BLE_SCAN_TYPE_SYNC_TIME);

        return Util.PL_OK;
    }

    public int scanShareHomeIdResult(boolean start_or_end, boolean nwkScope) {
        PlLog.d(TAG, "scanShareHomeIdResult " + start_or_end + " " + nwkScope);
        // The remote-control flag is set on PlMeshCentral before the share scan starts.
        PlMeshCentral.getInstance().gIsRemoteControlSend = nwkScope;
        PlMeshCentral.getInstance().startScan(start_or_end, Util.PL_BLE_SCAN_TYPE_HOMEID_SHARE);

        return Util.PL_OK;
    }

    public int scanMeshDevies(boolean start_or_end) {
        PlLog.d(TAG, " scanMeshDevies " + start_or_end);
        PlMeshCentral.getInstance().startScan(start_or_end, Util.PL_BLE_SCAN_TYPE_MESH_DEVICES);

        return Util.PL_OK;
    }

    public int API_central_connect_dev(BluetoothDevice device) {
        // join_mode and MeshCommon.MeshRemoteAddr are set before connect, so routing and the
        // remote address are already in place when the connection comes up. device must be
        // non-null.
        join_mode = Util.PL_JOIN_MODE_CENTRAL;
        MeshCommon.MeshRemoteAddr = device.getAddress();
        PlLog.e(TAG, "API_central_connect_dev " + device.getAddress());
        PlMeshCentral.getInstance().connect(device);

        return Util.PL_OK;
    }

    public boolean API_is_mesh_supported() {
        // Support only means an adapter object exists; whether Bluetooth is on is not checked.
        if (null == bluetoothAdapter) {
            return false;
        }

        return true;
    }

    public boolean API_CMD_send_pwm(byte[] virtual_addr, byte[] command) {
        // Both the address and the PWM command must be exactly 4 bytes.
        if (!isConnectionReady() || null == virtual_addr || isLengthMismatch(virtual_addr, 4) || null == command
                || isLengthMismatch(command, 4))
            return false;
        byte data[] = MeshCommon.makeDataEventLocalCmd(virtual_addr, DATA_CHANNEL_PWM,
                command);
        sendData(data);
        return true;
    }

    public static void set_filelog_level(int g_level) {
        // Static, so it changes the file log level for every caller.
        Util.g_filelog_level = g_level;
    }

    // composition get
    public int composGet(byte[] address, int unit_index) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // unit goes through genUnitMask; the group variant below sends mask 0 with the group flag
        // set.
        short unitMask = genUnitMask(unit_index);
        MeshFunc.getInstance().composGet(address, unitMask, false, (byte) 0);
        return Util.PL_OK;
    }

    public int composGetGroup(byte group_addr) {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().composGet(null, (short) 0, true, group_addr);
        return Util.PL_OK;
    }

    // ping
    public int ping(byte[] virtual_addr) {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        // Only 4-byte virtual addresses are accepted; anything else gives PL_INPUT_ERR.
        if (virtual_addr == null || virtual_addr.length != 4) {
            return Util.PL_INPUT_ERR;
        }

        // Group-name updates and the storage ping check are stopped before any ping, so they do
        // not run alongside the replies.
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();
        startTime = System.currentTimeMillis();
        MeshFunc.getInstance().ping(virtual_addr, null, false, (byte) 0);
        return Util.PL_OK;
    }

    public int pingGroup(byte group_addr) {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();
        MeshFunc.getInstance().ping(null, null, true, group_addr);
        return Util.PL_OK;
    }

    public int pingAll() {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        // With libClearList false the old entries stay, so replies update the existing list.
        if (libClearList) {
            deviceList.clear();
        }

        startTime = System.currentTimeMillis();
        TestLog.writeData(getInstance().test_func, "#  #   pingAll ");
        MeshFunc.getInstance().ping(broadcast_addr, null, false, (byte) 0);
        return Util.PL_OK;
    }

    public int ping(byte[] virtual_addr, byte reset) {
        // The reset byte is wrapped as a one-byte status payload for MeshFunc.ping.
        byte status[] = new byte[1];
        status[0] = reset;
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        if (virtual_addr == null || virtual_addr.length != 4) {
            return Util.PL_INPUT_ERR;
        }

        // For a broadcast ping, reset 3 marks every device offline instead of clearing the list;
        // other values clear it when libClearList is set.
        if (Util.byte_equal(virtual_addr, broadcast_addr, 0, 4)) {
            if (3 == reset) {
                setAllOffLine();
            } else if (libClearList) {
                deviceList.clear();
            }
        }
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();
        MeshFunc.getInstance().ping(virtual_addr, status, false, (byte) 0);
        return Util.PL_OK;
    }

    public int pingGroup(byte group_addr, byte reset) {
        byte status[] = new byte[1];
        status[0] = reset;
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();
        MeshFunc.getInstance().ping(null, status, true, group_addr);
        return Util.PL_OK;
    }

    public int ping(byte[] virtual_addr, byte reset, short interval) {
        // 3-byte status: reset at 0, interval at 1-2 through Util.short2byte.
        byte status[] = new byte[3];
        status[0] = reset;
        status[1] = 0;
        status[2] = 0;
        Util.short2byte(interval, status, 1);
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        if (Util.byte_equal(virtual_addr, broadcast_addr, 0, 4)) {
            if (3 == reset) {
                setAllOffLine();
            } else if (libClearList) {
                deviceList.clear();
            }
        }
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();
        MeshFunc.getInstance().ping(virtual_addr, status, false, (byte) 0);
        return Util.PL_OK;
    }

    public int pingGroup(byte group_addr, byte reset, short interval) {
        byte status[] = new byte[3];
        status[0] = reset;
        status[1] = 0;
        status[2] = 0;

        Util.short2byte(interval, status, 1);
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();
        MeshFunc.getInstance().ping(null, status, true, group_addr);
        return Util.PL_OK;
    }

    public void setAllOffLine() {
        // Marks each listed device offline in place. If the list shrinks during the loop, the
        // exception stops the loop and is only logged.
        int i = 0;
        try {
            while (i < MeshService.getInstance().API_get_list().size()) {
                MeshService.getInstance().API_get_list().get(i).online = false;
                i++;
            }
        } catch (IndexOutOfBoundsException e) {
            PlLog.d(TAG, "setAllOffLine ");
        }

    }

    //low power
    public int pingLowPowerAll() {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // Low-power ping goes to the 6-byte broadcast_mac_addr, not the 4-byte broadcast_addr.
        MeshFunc.getInstance().pingLowPower(broadcast_mac_addr);
        return Util.PL_OK;
    }

    public int lowPowerGoSleep(byte[] virtual_addr, int scan_count) {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // scan_count is narrowed to a short; 70000, for example, becomes 4464.
        MeshFunc.getInstance().lowPowerGoSleep(virtual_addr, (short) scan_count);
        return Util.PL_OK;
    }

    public int testCountClear() {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        TestLog.writeData(getInstance().test_func, "##testCountClear");
        // Test counters are always cleared on every device through broadcast_addr.
        MeshFunc.getInstance().testCounterClear(broadcast_addr, false);
        return Util.PL_OK;
    }

    public int testCountAdd(short value) {
        int i;
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        // Values above 200 are rejected before the array is built.
        if (value > 200) {
            return Util.PL_INPUT_ERR;
        }
        // Payload of value bytes each holding value: 3 gives {3, 3, 3}; 0 sends an empty payload.
        byte[] counter_data = new byte[value];
        for (i = 0; i < value; i++) {
            counter_data[i] = (byte) value;
        }
        MeshFunc.getInstance().testCounterAdd(broadcast_addr, counter_data, false);
        return Util.PL_OK;
    }

    public int testCountGet() {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        TestLog.writeData(getInstance().test_func, "##testCountGet ");
        // Broadcast read of the test counters, logged to the test log first.
        MeshFunc.getInstance().testCounterGet(broadcast_addr, false);
        return Util.PL_OK;
    }

    //debug command for test mesh code
    public void dbgClear(byte[] debug_flag) {
        // Forwards the flags to MeshFunc without a connection check.
        MeshFunc.getInstance().dbgClear(debug_flag);
    }

    public void dbgGet(byte[] debug_flag) {
        MeshFunc.getInstance().dbgGet(debug_flag);
    }

    public int genUnitMaskSupportUnits(int unit_index_or_unit_id) {
        // Int version of the mask builder that also lets units-mode values through. A SIGN_BIT
        // value is cut to its low 16 bits and sign-extended, so UNIT_MASK_ALL becomes -1 (all bits
        // set) while 0x80000005 becomes 5.
        int units = 0;
        // high bit set: the low 16 bits are used as the mask
        if ((unit_index_or_unit_id & SIGN_BIT) != 0)
            units = (short) unit_index_or_unit_id;
        else {
            // A value with bit 30 set passes unchanged, so 0x40000003 stays 0x40000003. Otherwise
            // the index is shifted: 3 gives 8, and 20 gives 0x00100000, which genUnitMask would
            // cut to 0.
            if (!isUnitsMode(unit_index_or_unit_id)) {
                units = 1 << unit_index_or_unit_id;
            } else {
                units = unit_index_or_unit_id;
            }
        }
        return units;
    }

    public int onoffSet(byte[] address, int unit_index_or_unit_id,
                        boolean onoff, int transition_time, int defer_time, byte vendor_id) {
        PlLog.d(TAG, "onoffSet " + onoff + ", unitIndex " + unit_index_or_unit_id);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Uses the int mask, so units-mode values reach sendUnitControl intact.
        int units = genUnitMaskSupportUnits(unit_index_or_unit_id);

        // The on/off flag is sent as 1 or 0; auto is false and no group list or unit ids are
        // given.
        MeshFunc.getInstance().sendUnitControl(address, units, (byte) (onoff ? 1 : 0), transition_time, defer_time, vendor_id,
                false, false, null, null);
        return Util.PL_OK;
    }

    public int onoffSetGroup(byte group_addr, boolean onoff, int transition_time,
                             int defer_time, byte vendor_id) {
        PlLog.d(TAG, "onoffSetGroup " + group_addr + ", " + onoff);
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // A single group is wrapped in a one-element list; sendUnitControl receives no address and
        // mask 0.
        List<Integer> groupList = new ArrayList<>();
        groupList.add((int) group_addr);

        MeshFunc.getInstance().sendUnitControl(null, 0, (byte) (onoff ? 1 : 0), transition_time, defer_time, vendor_id,
                false, true, groupList, null);
        return Util.PL_OK;
    }

    public int onoffSetGroups(List<Integer> groups, boolean onoff, int transition_time,
                              int defer_time, byte vendor_id) {
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // Same as the single-group call, with the caller's list passed through unchanged.
        MeshFunc.getInstance().sendUnitControl(null, 0, (byte) (onoff ? 1 : 0), transition_time, defer_time, vendor_id,
                false, true, groups, null);
        return Util.PL_OK;
    }

    public int onoffToggle(byte[] address, int unit_index_or_unit_id, byte vendor_id) {
        PlLog.d(TAG, "onoffToggle ");
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }
        // The toggle uses the 16-bit genUnitMask, unlike onoffSet.
        short unitMask = genUnitMask(unit_index_or_unit_id);
        MeshFunc.getInstance().onoffToggle(address, unitMask, vendor_id, false, (byte) 0);

        return Util.PL_OK;
    }

    public int onoffToggleGroup(byte group_addr, byte vendor_id) {
        PlLog.d(TAG, "onoffToggleGroup " + group_addr);
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // Group toggle: null address, mask 0, group flag true.
        MeshFunc.getInstance().onoffToggle(null, (short) 0, vendor_id, true, group_addr);
        return Util.PL_OK;
    }

    public int onoffSetWithAuto(byte[] address, int unit_index_or_unit_id,
                                boolean onoff, int transition_time, int defer_time, byte vendor_id) {
        PlLog.d(TAG, "onoffSet with auto " + onoff + ", unitIndex " + unit_index_or_unit_id);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        int units = genUnitMaskSupportUnits(unit_index_or_unit_id);

        // Same as onoffSet but with the auto flag set to true.
        MeshFunc.getInstance().sendUnitControl(address, units, (byte) (onoff ? 1 : 0), transition_time, defer_time, vendor_id,
                true, false, null, null);
        return Util.PL_OK;
    }

    public int onoffSetWithAutoGroup(byte group_addr, boolean onoff, int transition_time,
                                     int defer_time, byte vendor_id) {
        PlLog.d(TAG, "onoffSetGroup  with auto " + group_addr + ", " + onoff);
        if (!isConnectionReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        List<Integer> groupList = new ArrayList<>();
        groupList.add((int) group_addr);

        // Group form with auto set: the auto and group flags are both true.
        MeshFunc.getInstance().sendUnitControl(null, 0, (byte) (onoff ? 1 : 0), transition_time, defer_time, vendor_id,
                true, true, groupList, null);
        return Util.PL_OK;
    }

    // lighting server
    public int lightDefaultTransitionTimeGet(byte[] address, int unit_index_or_unit_id) {
        PlLog.d(TAG, "lightDefaultTransitionTimeGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Reads the default transition time of the masked units.
        short unitMask = genUnitMask(unit_index_or_unit_id);
        MeshFunc.getInstance().lightDefaultTransitionTimeGet(address, unitMask, false, 0);
        return Util.PL_OK;
    }

    public int lightDefaultTransitionTimeSet(byte[] address, int unit_index_or_unit_id,
                                             int default_transition_time, byte vendor_id) {
        PlLog.d(TAG, "lightDefaultTransitionTimeSet " + default_transition_time);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short unitMask = genUnitMask(unit_index_or_unit_id);
        // Writes the default transition time to the masked units with the given vendor id.
        MeshFunc.getInstance().lightDefaultTransitionTimeSet(address, unitMask, default_transition_time, vendor_id, false, 0);
        return Util.PL_OK;
    }

    public int lightDefaultTransitionTimeSetGroup(byte destination, int default_transition_time,
                                                  byte vendor_id) {
        PlLog.d(TAG, "lightDefaultTransitionTimeSetGroup " + destination + ", " + default_transition_time);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form: null address and mask 0 with the group flag set.
        MeshFunc.getInstance().lightDefaultTransitionTimeSet(null, (short) 0, default_transition_time, vendor_id, true, destination);
        return Util.PL_OK;
    }

    public int lightLevelRangeGet(byte[] address, int unit_index_or_unit_id) {
        PlLog.d(TAG, "lightLevelRangeGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        // Reads the level range of the masked units.
        short unitMask = genUnitMask(unit_index_or_unit_id);
        MeshFunc.getInstance().lightLevelRangeGet(address, unitMask, false, 0);

        return Util.PL_OK;
    }

    public int lightLevelRangeSet(byte[] address, int unit_index_or_unit_id, short min_level,
                                  short max_level, byte vendor_id) {
        PlLog.d(TAG, "lightLevelRangeSet " + (min_level & 0xffff) + " " + (max_level & 0xffff));
        // Bounds are compared as unsigned 16-bit values: min 1 with max (short)0xFFFF is accepted
        // since 65535 > 1. Equal bounds are rejected. This check comes before the connection
        // check, so bad input gives PL_INPUT_ERR even when not joined.
        if ((min_level & 0xffff) >= (max_level & 0xffff)) {
            PlLog.w(TAG, "input err, min:" + (min_level & 0xffff) + ", max:" + (max_level & 0xffff));
            return Util.PL_INPUT_ERR;
        }

        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        short unitMask = genUnitMask(unit_index_or_unit_id);
        MeshFunc.getInstance().lightLevelRangeSet(address, unitMask, min_level, max_level, vendor_id, false, 0);
        return Util.PL_OK;
    }

    public int lightLevelRangeSetGroup(byte destination, short min_level, short max_level,
                                       byte vendor_id) {
        PlLog.d(TAG, "lightLevelRangeSetGroup " + destination + ", " + (min_level & 0xffff) + " " + (max_level & 0xffff));
        // Same unsigned check as the unit form before any connection check.
        if ((min_level & 0xffff) >= (max_level & 0xffff)) {
            PlLog.w(TAG, "input err, min:" + (min_level & 0xffff) + ", max:" + (max_level & 0xffff));
            return Util.PL_INPUT_ERR;
        }

        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        MeshFunc.getInstance().lightLevelRangeSet(null, (short) 0, min_level, max_level, vendor_id, true, destination);
        return Util.PL_OK;
    }

    public int powerupStateGet(byte[] address, int unit_index_or_unit_id) {
        PlLog.d(TAG, "powerupStateGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short unitMask = genUnitMask(unit_index_or_unit_id);
        // Reads the power-up state of the masked units.
        MeshFunc.getInstance().powerupStateGet(address, unitMask, false, 0);
        return Util.PL_OK;
    }




	private BluetoothAdapter mBluetoothAdapter;

	public int powerupStateSet(byte[] meshNetwork, int unit, byte[] p_powerup_state, byte countToSend){
		// A null state also returns PL_MESH_NOT_JOINED, the same code as a missing connection.
		if (isConnectionReady() != true || p_powerup_state == null) return Util.PL_MESH_NOT_JOINED;
		PlLog.d(TAG, "powerupStateSet " + Util.byte2HexStr(p_powerup_state));

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().powerupStateSet(meshNetwork, unitMask, p_powerup_state, countToSend, false, 0);
		return Util.PL_OK;
	}

	public int powerupStateSetGroup(byte group, byte[] p_powerup_state, byte countToSend){
		// Group form with the same null check and return code.
		if (isConnectionReady() != true || p_powerup_state == null) return Util.PL_MESH_NOT_JOINED;
		PlLog.d(TAG, "powerupStateSetGroup " + group + ", " + Util.byte2HexStr(p_powerup_state));

		MeshFunc.getInstance().powerupStateSet(null, (short)0, p_powerup_state, countToSend, true, group);

		return Util.PL_OK;
	}

	public int levelGet(byte [] meshNetwork, int unit){
		PlLog.d(TAG, "ctlGet ");
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// Reads the level of the masked units.
		MeshFunc.getInstance().levelGet(meshNetwork, unitMask, false, (byte)0);
		
		return Util.PL_OK;
	}

	public int levelSet(byte [] meshNetwork, int unit, short level, int transtion, int param, byte responseNum){
		PlLog.d(TAG, "levelSet " + (level&0xffff) + ", " + transtion);
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Uses the int mask, so units-mode values pass through; no group and no unit ids.
		int unitMask = genUnitMaskSupportUnits(unit);
		MeshFunc.getInstance().levelSet(meshNetwork, unitMask, level, transtion, param, responseNum, false, (byte)0, null);
		
		return Util.PL_OK;
	}
	
	public int levelSetGroup(byte stripGroup, short level, int transtion, int param, byte countToSend){
		PlLog.d(TAG, "levelSetGroup " + stripGroup + ", " + (level&0xffff));
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Group form: null address, mask 0, group flag true and the strip group id.
		MeshFunc.getInstance().levelSet(null, 0, level, transtion, param, countToSend, true, stripGroup, null);

		return Util.PL_OK;
	}

	public int levelDeltaSet(byte [] meshNetwork, int unit, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// The delta goes through unchanged with the 16-bit unit mask.
		MeshFunc.getInstance().levelDeltaSet(meshNetwork, unitMask, delta, countToSend, false, null);

		return Util.PL_OK;
	}
	
	public int levelDeltaSetGroup(byte stripGroup, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// The single group is wrapped in a list, the form levelDeltaSet takes for groups.
		List<Integer> targetGroupList = new ArrayList<Integer>();
		targetGroupList.add((int)stripGroup);
		MeshFunc.getInstance().levelDeltaSet(null, (short)0, delta, countToSend, true, targetGroupList);

		return Util.PL_OK;
	}
	
	public int levelDeltaSetGroups(List<Integer> targetGroupList, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Caller's group list passed as is.
		MeshFunc.getInstance().levelDeltaSet(null, (short)0, delta, countToSend, true, targetGroupList);

		return Util.PL_OK;
	}
	
	
	public int levelToggle(byte [] meshNetwork, int unit, int transtion, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// Toggles the level of the masked units with the given transition.
		MeshFunc.getInstance().levelToggle(meshNetwork, unitMask, transtion, countToSend, false, (byte)0);

		return Util.PL_OK;
	}

	public int ctlTemperatureSet(byte [] meshNetwork, int unit, int ctTarget, int time, int param, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// The target temperature is narrowed to a short; 70000, for example, becomes 4464.
		MeshFunc.getInstance().ctlTemperatureSet(meshNetwork, unitMask, (short)ctTarget, time, param, countToSend, false, (byte)0);

		return Util.PL_OK;
	}

	public int ctlTemperatureSetGroup(byte stripGroup, int ctTarget, int time, int param, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Group form with the same narrowing of the target.
		MeshFunc.getInstance().ctlTemperatureSet(null, (short)0, (short)ctTarget, time, param, countToSend, true, stripGroup);

		return Util.PL_OK;
	}

	public int ctlTemperatureDeltaSet(byte [] meshNetwork, int unit, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// Temperature delta with the 16-bit mask and no group list.
		MeshFunc.getInstance().ctlTemperatureDeltaSet(meshNetwork, unitMask, delta, countToSend, false, null);

		return Util.PL_OK;
	}

	public int ctlTemperatureDeltaSetGroup(byte stripGroup, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Single group wrapped in a list for the delta call.
		List<Integer> targetGroupList = new ArrayList<Integer>();
		targetGroupList.add((int)stripGroup);
		MeshFunc.getInstance().ctlTemperatureDeltaSet(null, (short)0, delta, countToSend, true, targetGroupList);

		return Util.PL_OK;
	}

	public int ctlTemperatureDeltaSetGroups(List<Integer> targetGroupList, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Caller's group list passed as is.
		MeshFunc.getInstance().ctlTemperatureDeltaSet(null, (short)0, delta, countToSend, true, targetGroupList);

		return Util.PL_OK;
	}

	public int ctlTemperatureToggle(byte [] meshNetwork, int unit, short transtion, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// Toggles the temperature of the masked units.
		MeshFunc.getInstance().ctlTemperatureToggle(meshNetwork, unitMask, transtion, countToSend, false, null);

		return Util.PL_OK;
	}

	public int ctlTemperatureToggleGroup(byte stripGroup, short transtion, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Single group wrapped in a list for the toggle call.
		List<Integer> targetGroupList = new ArrayList<Integer>();
		targetGroupList.add((int)stripGroup);
		MeshFunc.getInstance().ctlTemperatureToggle(null, (short)0, transtion, countToSend, true, targetGroupList);

		return Util.PL_OK;
	}

	public int ctlTemperatureToggleGroups(List<Integer> targetGroupList, short transtion, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Caller's group list passed as is.
		MeshFunc.getInstance().ctlTemperatureToggle(null, (short)0, transtion, countToSend, true, targetGroupList);

		return Util.PL_OK;
	}

    public int levelOnlySet(byte [] meshNetwork, int unit, short p_level, byte countToSend){
        PlLog.d(TAG, "levelOnlySet " + (p_level&0xffff));
        if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

        short unitMask = genUnitMask(unit);
        // Sets the level alone, with the 16-bit mask.
        MeshFunc.getInstance().levelOnlySet(meshNetwork, unitMask, p_level, countToSend, false, (byte) 0);

        return Util.PL_OK;
    }

    public int levelOnlySetGroup(byte stripGroup, short p_level, byte countToSend){
        PlLog.d(TAG, "levelOnlySetGroup " + stripGroup + ", " + (p_level&0xffff));
        if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

        // Group form of the level-only set.
        MeshFunc.getInstance().levelOnlySet(null, (short)0, p_level, countToSend, true, stripGroup);

        return Util.PL_OK;
    }

	public int ctlSet(byte [] meshNetwork, int unit, short lightness, short temperature, short deltaUV, int transtion, int param, byte countToSend){
		PlLog.d(TAG, "ctlSet " + (lightness&0xffff) + " " + (temperature&0xffff) + " " + (deltaUV&0xffff));
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// Lightness, temperature and delta UV go through as shorts; the log prints them unsigned.
		MeshFunc.getInstance().ctlSet(meshNetwork, unitMask, lightness, temperature, deltaUV, transtion, param, countToSend, false, (byte)0);

		return Util.PL_OK;
	}
	
	public int ctlSetGroup(byte stripGroup, short lightness, short temperature, short deltaUV, int transtion, int param, byte countToSend){
		PlLog.d(TAG, "ctlSetGroup " + stripGroup + ", " + (lightness&0xffff) + " " + (temperature&0xffff) + " " + (deltaUV&0xffff));
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Group form with null address and mask 0.
		MeshFunc.getInstance().ctlSet(null, (short)0, lightness, temperature, deltaUV, transtion, param, countToSend, true, stripGroup);

		return Util.PL_OK;
	}
	
	public int ctlGet(byte [] meshNetwork, int unit){
		PlLog.d(TAG, "ctlGet ");
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// Reads the CTL state of the masked units.
		MeshFunc.getInstance().ctlGet(meshNetwork, unitMask, false, (byte)0);

		return Util.PL_OK;
	}

	public int configLightnessRangeGet(byte [] meshNetwork, int unit){
		PlLog.d(TAG, "configLightnessRangeGet ");
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// Reads the lightness range of the masked units.
		MeshFunc.getInstance().configLightnessRangeGet(meshNetwork, unitMask, false, 0);

		return Util.PL_OK;
	}

	public int configLightnessRangeSet(byte [] meshNetwork, int unit, short min, short max, byte countToSend){
		PlLog.d(TAG, "configLightnessRangeSet " + (min&0xffff) + " " + (max&0xffff));

		// Same unsigned 16-bit bound check as lightLevelRangeSet, done before the connection
		// check.
		if ((min&0xffff) >= (max&0xffff)) {
			PlLog.w(TAG, "input err, min:" + (min&0xffff) + ", max:" + (max&0xffff));
			return Util.PL_INPUT_ERR;
		}

		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().configLightnessRangeSet(meshNetwork, unitMask, min, max, countToSend, false, 0);

		return Util.PL_OK;
	}

	public int configLightnessRangeSetGroup(byte stripgroup,  short min, short max, byte countToSend){
		PlLog.d(TAG, "configLightnessRangeSetGroup " + stripgroup + ", " + (min&0xffff) + " " + (max&0xffff));

		// Group form with the same unsigned check.
		if ((min&0xffff) >= (max&0xffff)) {
			PlLog.w(TAG, "input err, min:" + (min&0xffff) + ", max:" + (max&0xffff));
			return Util.PL_INPUT_ERR;
		}

		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().configLightnessRangeSet(null, (short)0, min, max, countToSend, true, stripgroup);

		return Util.PL_OK;
	}

	public int phoneInMesh(byte [] meshNetwork, int unit, int param){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// Passes param to the masked units through phoneInMesh.
		MeshFunc.getInstance().phoneInMesh(meshNetwork, unitMask, param, false, (byte)0);

		return Util.PL_OK;
	}

	public int phoneInMeshGroup(byte group, int param){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Group form of phoneInMesh.
		MeshFunc.getInstance().phoneInMesh(null, (short)0, param, true, group);

		return Util.PL_OK;
	}

	public int channelGet(byte [] meshNetwork, int unit){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// Reads the channel settings of the masked units.
		MeshFunc.getInstance().channelGet(meshNetwork, unitMask, false, (byte)0);

		return Util.PL_OK;
	}

	public int channelGetGroup(byte stripgroup){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Group form of the channel read.
		MeshFunc.getInstance().channelGet(null, (short)0, true, stripgroup);

		return Util.PL_OK;
	}

	public int channelAddDel(byte [] meshNetwork, int unit, byte delAddr, byte[] delData, boolean flag, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// flag picks between adding and deleting in MeshFunc.channelAddDel.
		MeshFunc.getInstance().channelAddDel(meshNetwork, unitMask, delAddr, delData, flag, countToSend, false, (byte)0);

		return Util.PL_OK;
	}

	public int channelAddDelGroup(byte stripGroup, short addr, byte delAddr, byte[] delData, boolean flag, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;
		// In the group form, addr fills the argument the unit form uses for its mask.
		MeshFunc.getInstance().channelAddDel(null, addr, delAddr, delData, flag, countToSend, true, stripGroup);

		return Util.PL_OK;
	}

	public int channelSet(byte [] meshNetwork, int unit, short creatorAddr, byte[] p_channel_set, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// creatorAddr and the channel bytes go through unchanged.
		MeshFunc.getInstance().channelSet(meshNetwork, unitMask, creatorAddr, p_channel_set, countToSend, false, (byte)0);

		return Util.PL_OK;
	}

	public int channelSetGroup(byte stripgroup, short addr, short creatorAddr, byte[] p_channel_set, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Group form; addr again fills the mask argument.
		MeshFunc.getInstance().channelSet(null, addr, creatorAddr, p_channel_set, countToSend, true, stripgroup);

		return Util.PL_OK;
	}

	public int storageGet(byte [] meshNetwork, byte id, byte addr, byte size){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Payload order is addr, id, size, unlike storageSet, which puts id before addr.
		byte[] data = {addr, id, size};
		MeshFunc.getInstance().storageGet(meshNetwork, data, false, (byte)0);

		return Util.PL_OK;
	}

	public int storageSet(byte [] meshNetwork, byte id, byte addr, byte size, short type, int data32, byte[] data, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// 13-byte header (id, addr, size, type, data32, time in seconds) followed by the payload
		byte[] data8;
		// A null data array sends only the 13-byte header.
		if (data != null) {
			data8 = new byte[13 + data.length];
			System.arraycopy(data, 0, data8, 13, data.length);
		} else {
			data8 = new byte[13];
		}
		data8[0] = id;
		data8[1] = addr;
		data8[2] = size;
		Util.short2byte(type, data8, 3);
		Util.int2byte(data32, data8,5);
		// Seconds since the epoch, narrowed to int, fill bytes 9-12 at the moment of the call.
		Util.int2byte((int)(System.currentTimeMillis()/1000L), data8,9);

		MeshFunc.getInstance().storageSet(meshNetwork, data8, countToSend, false, (byte)0);

		return Util.PL_OK;
	}

	public int hslSet(byte [] meshNetwork, int unit, short hue, short sat, short lightness, byte countToSend){
		PlLog.d(TAG, "hslSet " + (hue&0xffff) + " " + (sat&0xffff) + " " + (lightness&0xffff));
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// Hue, saturation and lightness go through as shorts.
		MeshFunc.getInstance().hslSet(meshNetwork, unitMask, hue, sat, lightness, countToSend, false, (byte)0);

		return Util.PL_OK;
	}
	public int hslSetGroup(byte stripGroup, short hue, short sat, short lightness, byte countToSend){
		PlLog.d(TAG, "ctlSetGroup " + stripGroup + ", " + (hue&0xffff) + " " + (sat&0xffff) + " " + (lightness&0xffff));
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Group form of the HSL set.
		MeshFunc.getInstance().hslSet(null, (short)0, hue, sat, lightness, countToSend, true, stripGroup);

		return Util.PL_OK;
	}

	public int hslHueDeltaSet(byte [] meshNetwork, int unit, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// Hue delta with the 16-bit mask.
		MeshFunc.getInstance().hslHueDeltaSet(meshNetwork, unitMask, delta, countToSend, false, (byte)0);

		return Util.PL_OK;
	}
	public int hslHueToggleSet(byte [] meshNetwork, int unit, short transtion, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// Hue toggle with the given transition.
		MeshFunc.getInstance().hslHueToggleSet(meshNetwork, unitMask, transtion, countToSend, false, (byte)0);

		return Util.PL_OK;
	}
	public int hslSaturationDeltaSet(byte [] meshNetwork, int unit, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// Saturation delta with the 16-bit mask.
		MeshFunc.getInstance().hslSaturationDeltaSet(meshNetwork, unitMask, delta, countToSend, false, (byte)0);

		return Util.PL_OK;
	}
	public int hslSaturationToggleSet(byte [] meshNetwork, int unit, short transtion, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// Saturation toggle with the given transition.
		MeshFunc.getInstance().hslSaturationToggleSet(meshNetwork, unitMask, transtion, countToSend, false, (byte)0);

		return Util.PL_OK;
	}

	public int exitDevice(byte [] meshNetwork){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Sends the exit request to the given address only.
		MeshFunc.getInstance().exitDevice(meshNetwork);
		return Util.PL_OK;
	}
	
	public int exitDeviceAll(){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Send "Exit Device" to every device via the broadcast address
		MeshFunc.getInstance().exitDevice(broadcast_addr);
		return Util.PL_OK;
	}

	public int deleteDevice(byte [] meshNetwork, int device, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// device is narrowed to a byte before it is passed on.
		MeshFunc.getInstance().deleteDevice(meshNetwork, (byte)device, false, countToSend);

		return Util.PL_OK;
	}

	public int deleteDeviceNoExit(byte [] meshNetwork, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// The no-exit delete passes device 0 with the flag set to true.
		MeshFunc.getInstance().deleteDevice(meshNetwork, (byte)0, true, countToSend);

		return Util.PL_OK;
	}

	public int rebootDevice(byte [] meshNetwork){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Reboot request to one address.
		MeshFunc.getInstance().rebootDevice(meshNetwork);

		return Util.PL_OK;
	}

	public int changeMesh(byte [] meshNetwork, byte netkey_idx, int meshID, byte[] name_pass, byte growth, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Passes the net key index, mesh id, name/password bytes and growth value unchanged.
		MeshFunc.getInstance().changeMesh(meshNetwork, netkey_idx, meshID, name_pass, growth, countToSend, false, (byte)0);

		return Util.PL_OK;
	}
	
	public int changeMeshGroup(byte stripGroup, byte netkey_idx, int meshID, byte[] name_pass, byte growth, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Group form: null address with the group flag set.
		MeshFunc.getInstance().changeMesh(null, netkey_idx, meshID, name_pass, growth, countToSend, true, stripGroup);

		return Util.PL_OK;
	}

	public int getStatusChangeHistory(byte [] meshNetwork){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Asks one address for its status change history.
		MeshFunc.getInstance().getStatusChangeHistory(meshNetwork, false, (byte)0);

		return Util.PL_OK;
	}

	public int getStatusChangeHistoryGroup(byte stripGroup){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Group form of the history request.
		MeshFunc.getInstance().getStatusChangeHistory(null, true, stripGroup);

		return Util.PL_OK;
	}

	public int vendorSend(byte[] meshNetwork, int device, int p_val, byte[] opcode){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// device is used as the unit index or mask; p_val is narrowed to a short.
		short unitMask = genUnitMask(device);
		MeshFunc.getInstance().vendorSend(meshNetwork, unitMask, (short)p_val, opcode, false, null);

		return Util.PL_OK;
	}

	public int vendorSendGroup(byte stripGroup, short p_val, byte[] opcode){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Single group wrapped in a list for vendorSend.
		List<Integer> targetGroupList = new ArrayList<Integer>();
		targetGroupList.add((int)stripGroup);
		MeshFunc.getInstance().vendorSend(null, (short)0, p_val, opcode, true, targetGroupList);

		return Util.PL_OK;
	}

	public int vendorSendGroups(List<Integer> targetGroupList, short p_val, byte[] opcode){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Caller's group list passed as is.
		MeshFunc.getInstance().vendorSend(null, (short)0, p_val, opcode, true, targetGroupList);

		return Util.PL_OK;
	}

	public int sceneAdd(byte [] meshNetwork, int device, byte sceneId, int transFrame, short param, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(device);
		// true marks an add in sceneAddDel.
		MeshFunc.getInstance().sceneAddDel(meshNetwork, unitMask, sceneId, transFrame, param, true, countToSend, false, 0);

		return Util.PL_OK;
	}
	
	public int sceneAddGroup(byte stripGroup, byte sceneId, int transFrame, short param, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Group form of the scene add.
		MeshFunc.getInstance().sceneAddDel(null, (short)0, sceneId, transFrame, param, true, countToSend, true, stripGroup);

		return Util.PL_OK;
	}

	public int sceneDel(byte [] meshNetwork, int device, byte sceneId, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(device);
		// false marks a delete; transition and parameter are sent as zero.
		MeshFunc.getInstance().sceneAddDel(meshNetwork, unitMask, sceneId, 0, (short)0, false, countToSend, false, 0);

		return Util.PL_OK;
	}
	
	public int sceneDelGroup(byte stripGroup, byte sceneId, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Group form of the scene delete.
		MeshFunc.getInstance().sceneAddDel(null, (short)0, sceneId, 0, (short)0, false, countToSend, true, stripGroup);

		return Util.PL_OK;
	}

	public int sceneAddWithParameter(byte [] meshNetwork, int device, byte sceneId,  int param0, byte[] data, int group, short unit_mask, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(device);
		// param0 is narrowed to a short; group and unit_mask pass through untouched.
		MeshFunc.getInstance().sceneAddWithParameter(meshNetwork, unitMask, sceneId, (short)param0, data, group, unit_mask, countToSend, false, 0);

		return Util.PL_OK;
	}



    /*******************
    * External APIs APIs - scene
    *****************/

    // add a scene
    public int sceneAddWithParameterGroup(byte devIndex, byte rep, int destUnitAddr, byte[] mask, int sceneId, short transition, byte delay) {
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group-addressed scene store: null address and mask 0, with devIndex as the group.
        MeshFunc.getInstance().sendSceneStoreWithParameterGroup(
                null,
                (short)0,
                rep,
                (short)destUnitAddr,
                mask,
                sceneId,
                transition,
                delay,
                true,
                devIndex
        );
        return Util.PL_OK;
    }
    // Read Scene Status
    public int  sceneRegGet(byte[] mac, int unitIndex){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Reads the scene register of the masked units.
        short dstUnitMask = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendSceneRegGet(mac, dstUnitMask, false, 0);
        return Util.PL_OK;
    }
    // Read Scene Status by Group
    public int  sceneRegGetGroup(byte devIndex){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form of the register read.
        MeshFunc.getInstance().sendSceneRegGet(null,
                (short)0,
                true,
                devIndex
        );
        return Util.PL_OK;
    }

    // Read the Status of a Scene
    public int  sceneStatusGet(byte[] mac, int unitIndex, int sceneIndex){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Reads one scene's status from the masked units.
        short dstUnitMask = genUnitMask(unitIndex);
        MeshFunc.getInstance().sceneStatusGet(mac, dstUnitMask, sceneIndex, false, 0);
        return Util.PL_OK;
    }
    // Read the Status of a Scene by Group
    public int  sceneStatusGetGroup(byte devIndex, int sceneIndex){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form of the single-scene status read.
        MeshFunc.getInstance().sceneStatusGet(null, (short)0, sceneIndex, true, devIndex);
        return Util.PL_OK;
    }

    // Recall a Scene
    public int sceneRecall(byte[] mac, int unitIndex, byte rep, int sceneId, int level, byte delay){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short dstUnitMask = genUnitMask(unitIndex);
        // Recall with auto false, no group list and no extra ids.
        MeshFunc.getInstance().sendSceneRecall(mac, dstUnitMask, rep, sceneId, level, false, delay, false, null, null);
        return Util.PL_OK;
    }
    // Recall a Scene by Group
    public int sceneRecallGroup(byte group, byte rep, int sceneId, int level, byte delay){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // A single group is wrapped in a list for the group recall.
        List<Integer> groups = new ArrayList<Integer>();
        groups.add((int)group);
        MeshFunc.getInstance().sendSceneRecall(null, (short)0, rep, sceneId, level, false, delay, true, groups, null);
        return Util.PL_OK;
    }

    // Recall a Scene for several Groups
    public int sceneRecallGroups(List<Integer> groups, byte rep, int sceneId, int level, byte delay){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Caller's group list passed as is.
        MeshFunc.getInstance().sendSceneRecall(null, (short)0, rep, sceneId, level, false, delay, true, groups, null);
        return Util.PL_OK;
    }
    // Recall a Scene Automatically
    public int sceneRecallAuto(byte[] mac, int unitIndex, byte rep, int sceneId, int level, byte delay){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short dstUnitMask = genUnitMask(unitIndex);
        // Same recall with the auto flag set.
        MeshFunc.getInstance().sendSceneRecall(mac, dstUnitMask, rep, sceneId, level, true, delay, false, null, null);
        return Util.PL_OK;
    }
    // Recall a Scene by Group Automatically
    public int sceneRecallAutoGroup(byte group, byte rep, int sceneId, int level, byte delay){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group recall with the auto flag set.
        List<Integer> groups = new ArrayList<Integer>();
        groups.add((int)group);
        MeshFunc.getInstance().sendSceneRecall(null, (short)0, rep, sceneId, level, true, delay, true, groups, null);
        return Util.PL_OK;
    }

    // Toggle a Scene
    public int sceneToggle(byte[] mac, int unitIndex, byte rep, int sceneId, int level, byte delay){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short dstUnitMask = genUnitMask(unitIndex);
        // Toggle goes through sceneToggle rather than sendSceneRecall, with its flag
        // fixed to true.
        MeshFunc.getInstance().sceneToggle(mac, dstUnitMask, rep, sceneId, level, true, delay, false, (byte)0);
        return Util.PL_OK;
    }
    // Toggle a Scene by Group
    public int sceneToggleGroup(byte group, byte rep, int sceneId, int level, byte delay){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form of the toggle, with its flag fixed to true as in the unit form.
        MeshFunc.getInstance().sceneToggle(null, (short)0, rep, sceneId, level, true, delay, true, group);
        return Util.PL_OK;
    }

    // Custom API
    public int advancedSceneGet(byte[] mac){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Forwards the address to MeshFunc.advancedSceneGet.
        MeshFunc.getInstance().advancedSceneGet(mac);
        return Util.PL_OK;
    }
    public int advancedSceneControl(byte[] mac, byte[] data){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Passes the control bytes through unchanged.
        MeshFunc.getInstance().advancedSceneControl(mac, data);
        return Util.PL_OK;
    }

    public int advancedSceneGetChanged(byte[] mac) {
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Asks the address for its changed advanced scenes.
        MeshFunc.getInstance().advancedSceneGetChanged(mac);
        return Util.PL_OK;
    }


    /*******************
    * External APIs APIs - lightMode
    *****************/
    // Get brightness/white brightness template configurations
    public int lightModeConfigGet(byte[] mac){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Reads the light mode configurations of one address.
        MeshFunc.getInstance().lightModeConfigGet(mac);
        return Util.PL_OK;
    }
    // Set Light Mode Configuration
    public int lightModeConfigSet(byte[] mac, byte modeId, byte type, List<DeviceBean.LightModePoint> lightModePoints, byte repeat){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Point list and repeat value go to sendLightModeConfig unchanged.
        MeshFunc.getInstance().sendLightModeConfig(mac, modeId, type, lightModePoints, repeat, false, (byte)0);
        return Util.PL_OK;
    }
    // Set Light Mode Configuration by Group
    public int lightModeConfigSetGroup(byte group, byte modeId, byte type, List<DeviceBean.LightModePoint> lightModePoints, byte repeat){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form with a null address.
        MeshFunc.getInstance().sendLightModeConfig(null, modeId, type, lightModePoints, repeat, true, group);
        return Util.PL_OK;
    }
    // Set Mixed Light Mode Configuration
    public int lightModeConfigMixSet(byte[] mac, byte modeId, byte type, byte[] modePoints, byte repeat){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Raw mode point bytes instead of a point list.
        MeshFunc.getInstance().sendLightModeData(mac, modeId, type, modePoints, repeat, false, (byte)0);
        return Util.PL_OK;
    }
    // Set Mixed Light Mode Configuration by Group
    public int lightModeConfigMixSetGroup(byte group, byte modeId, byte type, byte[] modePoints, byte repeat){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form of the raw mode data.
        MeshFunc.getInstance().sendLightModeData(null, modeId, type, modePoints, repeat, true, group);
        return Util.PL_OK;
    }
    // Delete Light Mode Configuration
    public int lightModeConfigDelete(byte[] mac, byte modeId, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // The delete goes through sendLightModeSwitch with the mode id and isBright.
        MeshFunc.getInstance().sendLightModeSwitch(mac, modeId, isBright, false, (byte)0);
        return Util.PL_OK;
    }
    // Delete Light Mode Configuration by Group
    public int lightModeConfigDeleteGroup(byte group, byte modeId, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form of the delete.
        MeshFunc.getInstance().sendLightModeSwitch(null, modeId, isBright, true, group);
        return Util.PL_OK;
    }
    // Get the Status of Brightness/White Brightness Templates
    public int lightModeStatusGet(byte[] mac){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Reads the light mode status of one address.
        MeshFunc.getInstance().lightModeStatusGet(mac);
        return Util.PL_OK;
    }
    // Start/Stop a Brightness Template
    public int lightModeControl(byte[] mac, byte modeId, byte repeat, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Start or stop runs through sendLightModeSync.
        MeshFunc.getInstance().sendLightModeSync(mac, modeId, repeat, isBright, false, (byte)0);
        return Util.PL_OK;
    }
    // Start/Stop a Brightness Template by Group
    public int lightModeControlGroup(byte group, byte modeId, byte repeat, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form of the start or stop.
        MeshFunc.getInstance().sendLightModeSync(null, modeId, repeat, isBright, true, group);
        return Util.PL_OK;
    }
    // Immediately Start/Stop a Brightness Template
    public int lightModePreview(byte[] mac, byte repeat, List<DeviceBean.LightModePoint> lightModePoints, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Preview sends the points directly through sendLightModePointsSync.
        MeshFunc.getInstance().sendLightModePointsSync(mac, repeat, lightModePoints, isBright, false, (byte)0);
        return Util.PL_OK;
    }
    // Immediately Start/Stop a Brightness Template by Group
    public int lightModePreviewGroup(byte group, byte repeat, List<DeviceBean.LightModePoint> lightModePoints, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form of the preview.
        MeshFunc.getInstance().sendLightModePointsSync(null, repeat, lightModePoints, isBright, true, group);
        return Util.PL_OK;
    }
    // Immediately Start/Stop a Mixed Brightness Template
    public int lightModePreviewMix(byte[] mac, byte repeat, byte[] lightModePoints, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Mixed preview with raw point bytes.
        MeshFunc.getInstance().sendLightModeDataSync(mac, repeat, lightModePoints, isBright, false, (byte)0);
        return Util.PL_OK;
    }
    // Immediately Start/Stop a Mixed Brightness Template by Group
    public int lightModePreviewMixGroup(byte group, byte repeat, byte[] lightModePoints, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form of the mixed preview.
        MeshFunc.getInstance().sendLightModeDataSync(null, repeat, lightModePoints, isBright, true, group);
        return Util.PL_OK;
    }

    /*****************
    * External APIs APIs - Group/Address
    *****************/
    // Set the Group Access Rights of a Device
    public int  setGroups(byte[] mac, int unitIndex, List<Integer> groups,  byte rep){
        // groups must be non-null; an empty list sends a bitmap with no bits set.
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short dstUnitMask = genUnitMask(unitIndex);
        // one bit per group, 256 groups
        byte[] grpTemp = new byte[32];
        for(int i = 0; i < 32; i++){
            grpTemp[i] = 0;
        }
        for(int i = 0; i < groups.size(); i++){
            // Each group number is taken mod 256 and sets one bit: group 10 sets bit 2 of byte 1,
            // group 255 sets bit 7 of byte 31. Duplicates set the same bit again.
            int grpTem = (groups.get(i)) & 0xff;
            grpTemp[grpTem/8] |= 1 << (grpTem%8);
        }
        PlLog.w(TAG, "setGroups unit:" + Integer.toHexString(unitIndex) +
                ", grouplist:" + groups);
        // The whole 32-byte bitmap goes out, replacing the device's group set.
        MeshFunc.getInstance().sendGroupSet(mac, dstUnitMask, grpTemp, rep);
        return Util.PL_OK;
    }
    // Add Group Access Rights for a Device
    public int  addGroups(byte[] mac, int unitIndex, int group,  byte rep){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short dstUnitMask = genUnitMask(unitIndex);
        // Adds one group; the int is narrowed to a byte first.
        MeshFunc.getInstance().sendGroupAddOrDelete(mac, dstUnitMask, (byte)group, true, rep);
        return Util.PL_OK;
    }
    public int  delGroups(byte[] mac, int unitIndex, int group,  byte rep){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short dstUnitMask = genUnitMask(unitIndex);
        // Removes one group, with the same narrowing.
        MeshFunc.getInstance().sendGroupAddOrDelete(mac, dstUnitMask, (byte)group,false, rep);
        return Util.PL_OK;
    }

    public int  getGroup(byte[] mac, int grpIndex){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // grpIndex is narrowed to a byte before the request.
        MeshFunc.getInstance().groupGet(mac, (byte)grpIndex);
        return Util.PL_OK;
    }

    /*****************
     * External APIs APIs - Name
     *****************/
    // Read the Mesh Name
    public int meshNameGet(byte[] mac){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Reads the mesh name of one address.
        MeshFunc.getInstance().meshNameGet(mac);
        return Util.PL_OK;
    }
    // Set a Mesh Name
    public int meshNameSet(byte[] mac, byte[] name, byte op){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Names longer than 29 bytes, or null, give PL_INPUT_ERR.
        if(null == name || name.length > 29){
            return Util.PL_INPUT_ERR;
        }

        MeshFunc.getInstance().sendMeshNameSet(mac, name, op, false, 0);
        return Util.PL_OK;
    }

    // Set a Mesh Name by Group
    public int meshNameSetGroup(byte grpIdx, byte[] name, byte op){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Same length limit for the group form.
        if(null == name || name.length > 29){
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendMeshNameSet(null, name, op, true, grpIdx);
        return Util.PL_OK;
    }

    // Read the Device Name
    public int deviceNameGet(byte[] mac){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Reads the device name of one address.
        MeshFunc.getInstance().deviceNameGet(mac);
        return Util.PL_OK;
    }

    // Set the Device Name
    public int deviceNameSet(byte[] mac, byte[] name, byte op){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Device names share the 29-byte limit.
        if(null == name || name.length > 29){
            return Util.PL_INPUT_ERR;
        }

        MeshFunc.getInstance().sendDeviceNameSet(mac, name, op, false, 0);
        return Util.PL_OK;
    }

    // Set the Device Name by Group
    public int deviceNameSetGroup(byte grpIdx, byte[] name, byte op){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form with the same limit.
        if(null == name || name.length > 29){
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendDeviceNameSet(null, name, op, true, grpIdx);
        return Util.PL_OK;
    }

    // Read the Unit Name
    public int unitNameGet(byte[] mac, int unitIndex){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Unit indexes must stay below 16.
        if(unitIndex >= 16)
        {
            return Util.PL_INPUT_ERR;
        }

        MeshFunc.getInstance().unitNameGet(mac, (byte)unitIndex);
        return Util.PL_OK;
    }

    // Set the Unit Name
    public int unitNameSet(byte[] mac, int unitIndex, byte[] name, byte op){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Name up to 29 bytes and unit index below 16.
        if(null == name || name.length > 29 || unitIndex >= 16)
        {
            return Util.PL_INPUT_ERR;
        }

        MeshFunc.getInstance().sendUnitNameSet(mac, unitIndex,name, op, false, (byte)0);
        return Util.PL_OK;
    }

    // Set the Unit Name by Group
    public int unitNameSetGroup(byte grpIdx, int unitIndex, byte[] name, byte op){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form with the same name and index limits.
        if(null == name || name.length > 29 || unitIndex >= 16)
        {
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendUnitNameSet(null, unitIndex, name, op, true, grpIdx);
        return Util.PL_OK;
    }

    // Get Group Name
    public int groupNameGet(byte[] mac, byte grpIndex){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Reads one group's name from one address.
        MeshFunc.getInstance().groupNameGet(mac, grpIndex);
        return Util.PL_OK;
    }
    // Set Group Name
    public int groupNameSet(byte[] mac, byte grpIndex, short version, byte[] name, byte op){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group names may be up to 30 bytes, one more than the other names.
        if(null == name || name.length > 30)
        {
            return Util.PL_INPUT_ERR;
        }
        // The name is logged after decoding with Util.FromUtf8.
        PlLog.w(TAG, "groupNameSet, group:" + grpIndex + ", version:" + version + ", name:" + Util.FromUtf8(name));
        MeshFunc.getInstance().sendGroupNameSet(mac, grpIndex, version, name, op);
        return Util.PL_OK;
    }


    /*****************
     * External APIs APIs - Wireless Switch and Sensor Unit
     *****************/


    public int sensorSettingSet(byte[] mac, int unitIndex, byte devIndex, boolean on, short value, byte rep){
        PlLog.d(TAG,  devIndex+
                ", sensorSet "+ on + " " + (value&0xffff));
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitMask = genUnitMask(unitIndex);
        // value is logged unsigned but passed as a short.
        MeshFunc.getInstance().sensorSettingSet(mac, unitMask, devIndex, on, value, rep, false, 0);
        return Util.PL_OK;
    }
    public int sensorSettingSetGroup(byte grpIdx, byte devIndex, boolean on, short value, byte rep){
        PlLog.d(TAG,  devIndex+
                ", sensorSetGroup " +grpIdx+", "+on + " " + (value&0xffff));
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form of the sensor setting.
        MeshFunc.getInstance().sensorSettingSet(null, (short)0, devIndex, on, value, rep, true, grpIdx);
        return Util.PL_OK;
    }

    public int sensorSettingOnoffSet(byte[] mac, int unitIndex, byte devIndex, boolean on, byte rep){
        PlLog.d(TAG,  devIndex+
                ", sensorSetOnoff "+ on);
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitMask = genUnitMask(unitIndex);
        // Switches the sensor setting on or off for the masked units.
        MeshFunc.getInstance().sensorSettingOnoffSet(mac, unitMask, devIndex, on, rep, false, 0);
        return Util.PL_OK;
    }
    public int sensorSettingOnoffSetGroup(byte grpIdx, byte devIndex, boolean on, byte rep){
        PlLog.d(TAG,  devIndex+
                ", sensorSetOnoffGroup " +grpIdx+", "+on);
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form of the on/off switch.
        MeshFunc.getInstance().sensorSettingOnoffSet(null, (short)0, devIndex, on, rep, true, grpIdx);
        return Util.PL_OK;
    }

    // Set the Sensor Sensitivity of a Sensor Device
    public int sensorSettingSensitivitySet(byte[] mac, int unitIndex, byte devIndex, short value, byte rep){
        PlLog.d(TAG,  devIndex+
                ", sensorSetSensitivity " + (value&0xffff));
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitMask = genUnitMask(unitIndex);
        // Sensitivity passed as a short with the 16-bit mask.
        MeshFunc.getInstance().sensorSettingSensitivitySet(mac, unitMask, devIndex, value, rep, false, 0);
        return Util.PL_OK;
    }
    // Set the Sensor Sensitivity for a Group of Sensor Devices
    public int sensorSettingSensitivitySetGroup(byte grpIdx, byte devIndex, short value, byte rep){
        PlLog.d(TAG,  devIndex+
                ", sensorSetSensitivityGroup " + grpIdx + ", " +(value&0xffff));
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form of the sensitivity set.
        MeshFunc.getInstance().sensorSettingSensitivitySet(null, (short)0, devIndex, value, rep, true, grpIdx);
        return Util.PL_OK;
    }

    //Set the Sensor Calibration Information
    public int sensorSettingCadenceSet(byte[] mac, int unitIndex, byte devIndex, int enable, short freq, short fa,short fb, short fc, short fd, short fe, byte rep){
        PlLog.d(TAG,  devIndex+", sensorSettingCadenceSet ");
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitMask = genUnitMask(unitIndex);
        // Cadence parameters fa to fe pass through unchanged.
        MeshFunc.getInstance().sensorSettingCadenceSet(mac, unitMask, devIndex, enable, freq, fa, fb, fc, fd, fe, rep, false, 0);
        return Util.PL_OK;
    }
    //Set the Sensor Calibration Information by Group
    public int sensorSettingCadenceSetGroup(byte grpIdx, byte devIndex, int enable, short freq, short fa,short fb, short fc, short fd, short fe, byte rep){
        PlLog.d(TAG,  devIndex+
                ", sensorSettingCadenceSetGroup " + grpIdx);
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form of the cadence set.
        MeshFunc.getInstance().sensorSettingCadenceSet(null, (short)0, devIndex, enable, freq, fa, fb, fc, fd, fe, rep, true, grpIdx);
        return Util.PL_OK;
    }

    // Request Status of a Sensor Device
    public int sensorSettingGet(byte[] mac, int unitIndex, byte devIndex){
        PlLog.d(TAG,  "sensorSettingGet " );
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitMask = genUnitMask(unitIndex);
        // The status request is sent through sensorSettingGet, with the unit mask built from
        // unitIndex.
        MeshFunc.getInstance().sensorSettingGet(mac, unitMask, devIndex, false, 0);
        return Util.PL_OK;
    }

    /**
     * * Setting Condition Parameters
     * @param mac MAC address wanted to set condition.
     * @param msk unit index used to build the unit mask.
     * @param para condition parameters.
     * @param rep number of repeat operation.
     * @return PL_OK if success
     */
    public int conditionSet(byte[] mac, int msk, MeshFunc.ConditionParameter para, byte rep){
        PlLog.d(TAG,  "conditionSet ");
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitMask = genUnitMask(msk);
        // msk goes through genUnitMask, so it is a unit index unless SIGN_BIT is set.
        MeshFunc.getInstance().setCondition(mac, unitMask, para, rep, false, 0);
        return Util.PL_OK;
    }

    public int conditionSetGroup(byte grpIdx, MeshFunc.ConditionParameter para, byte rep){
        PlLog.d(TAG,  "conditionSetGroup " + grpIdx);
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group form of the condition set.
        MeshFunc.getInstance().setCondition(null, (short)0, para, rep, true, grpIdx);
        return Util.PL_OK;
    }

    public int conditionGet(byte[] mac, int msk){
        PlLog.d(TAG,  "conditionGet ");
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitMask = genUnitMask(msk);
        // Reads the condition of the masked units.
        MeshFunc.getInstance().conditionGet(mac, unitMask, false, 0);
        return Util.PL_OK;
    }

    public int sensorMotionActiveLimitAdd(byte[] mac, int unitIndex, int index, int devIndex, byte[] area, int enable, int day, int hourBg, int hourEd, byte rep) {
        PlLog.d(TAG,  "sensorMotionActiveLimitAdd "+index+", "+devIndex+", " + Util.byte2HexStr(area) + ", " + enable+":"+day+"-"+hourBg+":"+hourEd);
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitMask = genUnitMask(unitIndex);
        // true marks an add. index, day and hours are narrowed to bytes and devIndex to a short.
        MeshFunc.getInstance().motionActiveLimitSet(mac, unitMask, true, (byte)index, (short)devIndex, area,
                (byte)enable, (byte)day, (byte)hourBg, (byte)hourEd, rep, false, 0);
        return Util.PL_OK;
    }




    /**
     * add sensor motion active limit by group
     *
     * @param id gid
     * @return see Util.PL_OK
     */
    public int sensorMotionActiveLimitAddGroup(byte id, int unit, int limit, byte[] token, int onHr, int onMin,
                                               int offHr, int offMin, byte type) {
        PlLog.d(TAG, id + ", sensorMotionActiveLimitAddGroup "
                + unit + ", " + limit + ", " + Util.byte2HexStr(token) + ", " + onHr + ":" + onMin + "-" + offHr + ":" + offMin);

        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form of the add; the narrowed arguments are unit, limit and the on/off times.
        MeshFunc.getInstance().motionActiveLimitSet(null, (short) 0, true,
                (byte) unit, (short) limit, token, (byte) onHr, (byte) onMin, (byte) offHr, (byte) offMin, type, true, id);

        return Util.PL_OK;
    }

    //////////////////////////////////////////////////////////////////////////////
    // sensor range
    public int sensorMotionActiveLimitDel(byte[] dstAddress, int dstUnitIndex, byte[] token, int unit, byte type) {
        PlLog.d(TAG, "sensorMotionActiveLimitDel " + Util.byte2HexStr(token));

        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        short dstUnitMask = genUnitMask(dstUnitIndex);
        // This is the same motionActiveLimitSet as the add, with the third argument false and the limit
        // and on/off times zeroed. Only address, unit mask, unit, token and type distinguish what
        // is sent.
        MeshFunc.getInstance().motionActiveLimitSet(dstAddress, dstUnitMask, false,
                (byte) unit, (short) 0, token, (byte) 0, (byte) 0, (byte) 0, (byte) 0, type, false, 0);

        return Util.PL_OK;
    }

    public int sensorMotionActiveLimitDelGroup(byte id, byte[] token, int unit, byte type) {
        PlLog.d(TAG, id + ", sensorMotionActiveLimitDelGroup " + Util.byte2HexStr(token));
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form of the delete, with limit and times zeroed as in the unit form.
        MeshFunc.getInstance().motionActiveLimitSet(null, (short) 0, false,
                (byte) unit, (short) 0, token, (byte) 0, (byte) 0, (byte) 0, (byte) 0, type, true, id);

        return Util.PL_OK;
    }

    public int sensorMotionActiveLimitGet(byte[] dstAddress, int dstUnitIndex) {
        PlLog.d(TAG, "sensorMotionActiveLimitGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Reads the motion limits of the masked units.
        MeshFunc.getInstance().motionActiveLimitGet(dstAddress, dstUnitMask, false, 0);

        return Util.PL_OK;
    }

    public int sensorDataGet(byte[] dstAddress, int dstUnitIndex, byte bitMap) {
        PlLog.d(TAG, "sensorSettingGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // bitMap picks which sensor data is requested.
        MeshFunc.getInstance().sensorDataGet(dstAddress, dstUnitMask, bitMap, false, 0);
        return Util.PL_OK;
    }

    public int sensorDataStatus(byte[] dstAddress, int dstUnitIndex, byte[] status) {
        PlLog.d(TAG, "sensorSettingGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Sends the status bytes to the masked units through sensorDataSet.
        MeshFunc.getInstance().sensorDataSet(dstAddress, dstUnitMask, status, false, 0);
        return Util.PL_OK;
    }

    public int sensorMotionStepSettingSet(byte[] dstAddress, int dstUnitIndex, byte index, short stepMode,
                                          short range1Mode, short range1Time, short range2Mode,
                                          short range2Time, short range3Mode, short range3Time,
                                          short range4Mode, short range4Time, byte type) {
        PlLog.d(TAG, "sensorMotionStepSettingSet " + index + ", " + stepMode + ", " + range1Mode + ", " + range1Time + ", "
                + range2Mode + ", " + range2Time + ", " + range3Mode + ", " + range3Time + ", " + range4Mode + ", " + range4Time);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Four range modes and times pass through unchanged with the step index.
        MeshFunc.getInstance().motionStepSet(dstAddress, dstUnitMask, index, stepMode,
                range1Mode, range1Time, range2Mode, range2Time, range3Mode, range3Time, range4Mode, range4Time, type, false, 0);
        return Util.PL_OK;
    }

    public int sensorMotionStepSettingSetGroup(byte id, byte index, short stepMode,
                                               short range1Mode, short range1Time, short range2Mode,
                                               short range2Time, short range3Mode, short range3Time,
                                               short range4Mode, short range4Time, byte type) {
        PlLog.d(TAG, "sensorMotionStepSettingSetGroup " + index + ", " + stepMode + ", " + range1Mode + ", " + range1Time + ", "
                + range2Mode + ", " + range2Time + ", " + range3Mode + ", " + range3Time + ", " + range4Mode + ", " + range4Time);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form of the step setting.
        MeshFunc.getInstance().motionStepSet(null, (short) 0, index, stepMode,
                range1Mode, range1Time, range2Mode, range2Time, range3Mode, range3Time, range4Mode, range4Time, type, true, id);
        return Util.PL_OK;
    }

    public int sensorMotionStepSettingGet(byte[] dstAddress, int dstUnitIndex) {
        PlLog.d(TAG, "sensorMotionStepSettingGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Reads the step settings of the masked units.
        MeshFunc.getInstance().motionStepGet(dstAddress, dstUnitMask, false, 0);
        return Util.PL_OK;
    }

    public int sensorMotionStepSettingGetGroup(byte id) {
        PlLog.d(TAG, "sensorMotionStepSettingGetGroup " + id);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form of the step read.
        MeshFunc.getInstance().motionStepGet(null, (short) 0, true, id);

        return Util.PL_OK;
    }

    public int sensorLuxSettingSet(byte[] dstAddress, int dstUnitIndex, byte flag, short min, short max, byte type) {
        PlLog.d(TAG, "sensorLuxSettingSet " + flag + ", " + min);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Lux minimum and maximum pass through as shorts.
        MeshFunc.getInstance().luxSettingSet(dstAddress, dstUnitMask, flag, min, max, type, false, 0);
        return Util.PL_OK;
    }
    public int sensorLuxSettingSetGroup(byte id, byte flag, short min, short max, byte type) {
        PlLog.d(TAG, "sensorLuxSettingSetGroup " + flag + ", " + min);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form of the lux setting.
        MeshFunc.getInstance().luxSettingSet(null, (short) 0, flag, min, max, type, true, id);

        return Util.PL_OK;
    }
    public int sensorLuxSettingGet(byte[] dstAddress, int dstUnitIndex) {
        PlLog.d(TAG, "sensorLuxSettingGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Reads the lux settings of the masked units.
        MeshFunc.getInstance().luxSettingGet(dstAddress, dstUnitMask, false, 0);

        return Util.PL_OK;
    }
    ////////////////////////////////////////////////////////////
    // unit timer
    /**
     * get unit time
     *
     * @param dstAddress mesh address
     * @param dstUnitIndex unit index
     * @return see Util.PL_OK
     */
    public int timeGet(byte[] dstAddress, int dstUnitIndex) {
        PlLog.d(TAG, "timeGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Reads the time of the masked units.
        MeshFunc.getInstance().timeGet(dstAddress, dstUnitMask, false, (byte) 0);
        return Util.PL_OK;
    }

    /**
     * get unit time by group
     *
     * @param id gid
     * @return see Util.PL_OK
     */
    public int timeGetGroup(byte id) {
        PlLog.d(TAG, "timeGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        // Group form of the time read.
        MeshFunc.getInstance().timeGet(null, (short) 0, true, id);

        return Util.PL_OK;
    }

    /**
     * set unit time(calendar information)
     *
     * @param dstAddress mesh address
     * @param dstUnitIndex unit index
     * @param calendar time value, Util.PL_INPUT_ERR if null
     * @param flag flag
     * @param type type
     * @return see Util.PL_OK
     */
    public int timeSet(byte[] dstAddress, int dstUnitIndex, Calendar calendar, byte flag, byte type) {
        if (calendar==null) {
            return Util.PL_INPUT_ERR;
        }
        PlLog.d(TAG, "timeSet " + calendar.toString());
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Calendar.MONTH is zero-based (January is 0) and is sent as is. DAY_OF_WEEK runs from 1
        // (Sunday) to 7, so subtracting one sends Sunday as 0 and Saturday as 6. YEAR is narrowed
        // to a short.
        MeshFunc.getInstance().setTimeValue(dstAddress, dstUnitMask,
                (short) calendar.get(Calendar.YEAR),
                (byte) calendar.get(Calendar.MONTH),
                (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND),
                (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1),
                flag,
                type,
                false,
                0);
        return Util.PL_OK;
    }

    /**
     * set unit time(calendar information) by group
     *
     * @param id gid
     * @param calendar time value, Util.PL_INPUT_ERR if null
     * @param flag flag
     * @param type type
     * @return see Util.PL_OK
     */
    public int timeSetGroup(byte id, Calendar calendar, byte flag, byte type) {
        if (calendar==null) {
            return Util.PL_INPUT_ERR;
        }
        PlLog.d(TAG, "timeSetGroup " + calendar.toString());
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        // Group form with the same field conversions as timeSet.
        MeshFunc.getInstance().setTimeValue(null, (short) 0,
                (short) calendar.get(Calendar.YEAR),
                (byte) calendar.get(Calendar.MONTH),
                (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND),
                (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1),
                flag,
                type,
                true, id);
        return Util.PL_OK;
    }

    /**
     * set unit time(sync information)
     *
     * @param dstAddress mesh address
     * @param dstUnitIndex unit index
     * @param tz time zone value
     * @param hour hour alignment value
     * @param minute minute alignment value
     * @param second second alignment value
     * @param weekday weekday alignment value
     * @param type type
     * @return see Util.PL_OK
     */
    public int timeSyncSettingSet(byte[] dstAddress, int dstUnitIndex, byte tz, byte hour, short minute, byte second, byte weekday, byte prop, byte type) {
        PlLog.d(TAG, "timeSyncSettingSet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);

        // Sync fields pass through unchanged; minute is a short while the others are bytes.
        MeshFunc.getInstance().setTimeSync(dstAddress,
                dstUnitMask,
                tz,
                hour,
                minute,
                second,
                weekday,
                prop,
                type,
                false,
                (byte) 0);

        return Util.PL_OK;
    }

    /**
     * set unit time(sync information) by group
     *
     * @param id gid
     * @param tz time zone value
     * @param hour hour alignment value
     * @param minute minute alignment value
     * @param second second alignment value
     * @param weekday weekday alignment value
     * @param type type
     * @return see Util.PL_OK
     */
    public int timeSyncSettingGroup(byte id, byte tz, byte hour, short minute, byte second, byte weekday, byte prop, byte type) {
        PlLog.d(TAG, "timeSyncSettingGroup " + id);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form of the sync setting.
        MeshFunc.getInstance().setTimeSync(null, (short) 0,
                tz,
                hour,
                minute,
                second,
                weekday,
                prop,
                type,
                true, id);
        return Util.PL_OK;
    }

    public int scheduleOnoff(byte[] dstAddress, int dstUnitIndex, byte index, byte pattern, byte eid) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Pattern and event id go to setScheduleOnoff for one address.
        MeshFunc.getInstance().setScheduleOnoff(dstAddress, dstUnitMask, index, pattern, eid, false, (byte) 0);
        return Util.PL_OK;
    }

    public int scheduleOnoffGroup(byte id, byte index, byte pattern, byte eid) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form of the schedule on/off.
        MeshFunc.getInstance().setScheduleOnoff(null, (short) 0, index, pattern, eid, true, id);
        return Util.PL_OK;
    }

    public int scheduleSet(byte[] dstAddress, int dstUnitIndex, byte day, byte hour, byte minute, byte cmd, byte cmdlen, byte app, byte tag, byte[] payload, byte payloadLen, byte first, byte next, byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // All schedule fields, including payload and payloadLen, pass through without checks here.
        MeshFunc.getInstance().setScheduleAdd(dstAddress, dstUnitMask, day, hour, minute, cmd, cmdlen, app, tag, payload, payloadLen, first, next, type, false, (byte) 0);
        return Util.PL_OK;
    }

    public int scheduleSetGroup(byte id, byte day, byte hour, byte minute, byte cmd, byte cmdlen, byte app, byte tag, byte[] payload, byte payloadLen, byte first, byte next, byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form of the schedule add.
        MeshFunc.getInstance().setScheduleAdd(null, (short) 0, day, hour, minute, cmd, cmdlen, app, tag, payload, payloadLen, first, next, type, true, id);
        return Util.PL_OK;
    }

    public int scheduleDel(byte[] dstAddress, int dstUnitIndex, byte index, byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // This delete uses scheduleDelete with the schedule index and type. Nothing else in the
        // schedule is sent.
        MeshFunc.getInstance().scheduleDelete(dstAddress, dstUnitMask, index, type, false, (byte) 0);
        return Util.PL_OK;
    }

    public int scheduleDelGroup(byte id, byte index, byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form of the delete.
        MeshFunc.getInstance().scheduleDelete(null, (short) 0, index, type, true, id);
        return Util.PL_OK;
    }

    public int scheduleGet(byte[] dstAddress, int dstUnitIndex) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Reads the schedules of the masked units.
        MeshFunc.getInstance().scheduleGet(dstAddress, dstUnitMask, false, (byte) 0);
        return Util.PL_OK;
    }

    public int scheduleGetGroup(byte id) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form of the schedule read.
        MeshFunc.getInstance().scheduleGet(null, (short) 0, true, id);
        return Util.PL_OK;
    }

    /////////////////////////////////////////////////////////////
    //// astro unit
    public int astroSet(byte[] dstAddress, int dstUnitIndex, boolean enable, byte onoffType, byte onoff, float longitude, float latitude, byte sunriseOffset, byte sunsetOffset) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Coordinates go through as floats; the offsets as bytes.
        MeshFunc.getInstance().setAstro(dstAddress, dstUnitMask, enable, onoffType, onoff, longitude, latitude, sunriseOffset, sunsetOffset, false, (byte) 0);
        return Util.PL_OK;
    }

    public int astroSetGroup(byte id, boolean enable, byte onoffType, byte onoff, float longitude, float latitude, byte sunriseOffset, byte sunsetOffset) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form of the astro setting.
        MeshFunc.getInstance().setAstro(null, (short) 0, enable, onoffType, onoff, longitude, latitude, sunriseOffset, sunsetOffset, true, id);
        return Util.PL_OK;
    }

    public int astroGet(byte[] dstAddress, int dstUnitIndex) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Reads the astro settings of the masked units.
        MeshFunc.getInstance().astroGet(dstAddress, dstUnitMask);
        return Util.PL_OK;
    }

    public int astroRegSet(byte[] dstAddress, int dstUnitIndex, List<DeviceBean.AstroClock> times, byte bitflag) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // The clock list and bit flags go through unchanged.
        MeshFunc.getInstance().setAstroRegister(dstAddress, dstUnitMask, times, bitflag, false, (byte) 0);
        return Util.PL_OK;
    }

    public int astroRegSetGroup(byte id, List<DeviceBean.AstroClock> times, byte bitflag) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form of the astro register set.
        MeshFunc.getInstance().setAstroRegister(null, (short) 0, times, bitflag, true, id);
        return Util.PL_OK;
    }

    public int astroRegGet(byte[] dstAddress, int dstUnitIndex, byte index) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Reads one astro register by index.
        MeshFunc.getInstance().astroRegGet(dstAddress, dstUnitMask, index, false, (byte) 0);
        return Util.PL_OK;
    }

    /**
     * dynamic info for unit
     *
     * @param dstAddress	mesh address
     * @param dstUnitIndex	unit index
     * @param enable		enable
     * @param type			type
     * @param runCount		run count
     * @return see Util.PL_OK
     */
    public int dynamicSet(byte[] dstAddress,
                          int dstUnitIndex,
                          boolean enable,
                          byte type,
                          byte runCount,
                          int tr,
                          int a1,
                          int t1,
                          int th,
                          int a2,
                          int t2,
                          byte pt) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        PlLog.d(TAG, "dynamic set " + type + ", " + runCount + ", " + tr + ", " + a1 + ", " + t1 + ", " + th + ", " + a2 + ", " + t2);
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // The dynamic parameters pass through unchanged after the log line.
        MeshFunc.getInstance().setDynamic(dstAddress, dstUnitMask, enable,type, runCount, tr, a1, t1, th, a2, t2, pt, false, (byte) 0);
        return Util.PL_OK;
    }

    /**
     * dynamic info for group
     *
     * @param id		gid
     * @param enable	enable
     * @param type		type
     * @param runCount	run count
     * @return see Util.PL_OK
     */
    public int dynamicSetGroup(byte id,
                               boolean enable,
                               byte type,
                               byte runCount,
                               int tr,
                               int a1,
                               int t1,
                               int th,
                               int a2,
                               int t2,
                               byte pt) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form of the dynamic setting.
        MeshFunc.getInstance().setDynamic(null, (short) 0, enable, type, runCount, tr, a1, t1, th, a2, t2, pt, true, id);

        return Util.PL_OK;
    }

    /**
     * dynamic status info for unit
     *
     * @param dstAddress	mesh address
     * @param dstUnitIndex	unit index
     * @return see Util.PL_OK
     */
    public int dynamicGet(byte[] dstAddress, int dstUnitIndex) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Reads the dynamic status of the masked units.
        MeshFunc.getInstance().dynamicGet(dstAddress, dstUnitMask);
        return Util.PL_OK;
    }

    public int dynamicFastSet(byte[] dstAddress, int dstUnitIndex, byte enable, byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // type is accepted but not passed to setDynamicFast; only enable is sent.
        MeshFunc.getInstance().setDynamicFast(dstAddress, dstUnitMask, enable, false, (byte) 0);
        return Util.PL_OK;
    }

    public int dynamicFastSetGroup(byte id, byte enable, byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form; type is likewise not forwarded.
        MeshFunc.getInstance().setDynamicFast(null, (short) 0, enable, true, id);
        return Util.PL_OK;
    }


    /**
     * set day/night status
     *
     * @param dstAddress	mesh address
     * @param dstUnitIndex	unit index
     * @param range1Cct		day1 color temperature
     * @param range1Lightness	day1 lightness
     * @param range2Cct		day2 color temperature
     * @param range2Lightness	day2 lightness
     * @param range3Cct		night color temperature
     * @param range3Lightness	night lightness
     * @param type			type
     * @return see Util.PL_OK
     */
    public int dynamicDayNightSet(byte[] dstAddress,
                                  int dstUnitIndex,
                                  int range1Cct,
                                  int range1Lightness,
                                  int range2Cct,
                                  int range2Lightness,
                                  int range3Cct,
                                  int range3Lightness,
                                  byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        PlLog.d(TAG, "dynamicDayNightSet " + range1Cct + ", " + range1Lightness
                + ", " + range2Cct + ", " + range2Lightness
                + ", " + range3Cct + ", " + range3Lightness);
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Three colour temperature and lightness pairs pass through unchanged.
        MeshFunc.getInstance().setDynamicDayNight(dstAddress, dstUnitMask,
                range1Cct, range1Lightness, range2Cct, range2Lightness, range3Cct, range3Lightness, type, false, (byte) 0);
        return Util.PL_OK;
    }

    /**
     * set day/night status by group
     *
     * @param id	gid
     * @param range1Cct		day1 color temperature
     * @param range1Lightness	day1 lightness
     * @param range2Cct		day2 color temperature
     * @param range2Lightness	day2 lightness
     * @param range3Cct		night color temperature
     * @param range3Lightness	night lightness
     * @param type			type
     * @return see Util.PL_OK
     */
    public int dynamicDayNightSetGroup(byte id,
                                       int range1Cct,
                                       int range1Lightness,
                                       int range2Cct,
                                       int range2Lightness,
                                       int range3Cct,
                                       int range3Lightness,
                                       byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form of the day/night setting.
        MeshFunc.getInstance().setDynamicDayNight(null, (short) 0,
                range1Cct, range1Lightness, range2Cct, range2Lightness, range3Cct, range3Lightness, type, true, id);

        return Util.PL_OK;
    }

    /**
     * get dynamic day/night for unit
     *
     * @param dstAddress	mesh address
     * @param dstUnitIndex	unit index
     * @return	see Util.PL_OK
     */
    public int dynamicDayNightGet(byte[] dstAddress, int dstUnitIndex) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Reads the day/night settings of the masked units.
        MeshFunc.getInstance().dynamicDayNightGet(dstAddress, dstUnitMask);
        return Util.PL_OK;
    }

    ////////////////////////////////////////////////////////////////
    //// client control
    public int clientControlTargetSet(byte[] dstAddress, int dstUnitIndex, byte ttatime, byte[] target, byte bitflag) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // ttatime, target bytes and bit flags go through unchanged.
        MeshFunc.getInstance().setClientControlTarget(dstAddress, dstUnitMask, ttatime, target, bitflag, false, (byte) 0);
        return Util.PL_OK;
    }

    public int clientControlTargetSetGroup(byte id, byte ttatime, byte[] target, byte bitflag) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form of the client control target.
        MeshFunc.getInstance().setClientControlTarget(null, (short) 0, ttatime, target, bitflag, true, id);
        return Util.PL_OK;
    }

    public int clientControlTargetGet(byte[] dstAddress, int dstUnitIndex) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Reads the client control target of the masked units.
        MeshFunc.getInstance().clientControlGet(dstAddress, dstUnitMask, false, (byte) 0);
        return Util.PL_OK;
    }

    /**
     * set unit on/off
     *
     * @param dstAddress 	mesh address
     * @param dstUnitIndex 	unit index
     * @param onoff			true:on, false: off
     * @param pattern		pattern value
     * @param transition	transition value
     * @param delay			message delay
     * @param auto			auto recovery
     * @param unitIds		unit IDs
     * @return see Util.PL_OK
     */
    public int onoffSet(byte[] dstAddress, int dstUnitIndex, boolean onoff, int pattern, int transition, byte delay,
                        boolean auto, byte[] unitIds) {
        PlLog.d(TAG, "onoffSet " + onoff + ", unitIndex " + dstUnitIndex + ", auto " + auto + ", " + (unitIds==null?0:unitIds.length));
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Uses the int mask and forwards pattern, transition, delay, auto and unit ids unchanged.
        MeshFunc.getInstance().sendUnitControl(dstAddress, genUnitMaskSupportUnits(dstUnitIndex), (byte) (onoff ? 1 : 0),
                pattern, transition, delay, auto, false, null, unitIds);
        return Util.PL_OK;
    }

    /**
     * set group on/off
     *
     * @param id			gid
     * @param onoff			true:on, false: off
     * @param pattern		pattern value
     * @param transition	transition value
     * @param delay			message delay
     * @param auto			auto recovery
     * @param unitIds		unit IDs
     * @return see Util.PL_OK
     */
    public int onoffSetGroup(byte id, boolean onoff, int pattern, int transition, byte delay, boolean auto, byte[] unitIds) {
        PlLog.d(TAG, "onoffSetGroup  " + id + ", " + onoff + ", auto " + auto);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        // The group id is wrapped in a one-element list for sendUnitControl.
        List<Integer> nodes = new ArrayList<>();
        nodes.add((int) id);
        MeshFunc.getInstance().sendUnitControl(null, 0, (byte) (onoff ? 1 : 0), pattern, transition, delay, auto, true, nodes, unitIds);

        return Util.PL_OK;
    }


    /**
     * set unit lightness(light percentage)
     *
     * @param dstAddress 	mesh address
     * @param dstUnitIndex 	unit index
     * @param lightness		light percentage
     * @param transition	transition value
     * @param delay			message delay
     * @param type			type
     * @param unitIds		unit IDs
     * @return see Util.PL_OK
     */
    public int levelSet(byte[] dstAddress, int dstUnitIndex, short lightness, int transition,
                        int delay, byte type, byte[] unitIds) {
        PlLog.d(TAG, "levelSet " + (lightness & 0xffff) + ", " + transition);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // levelSetWithType takes the int mask, so units-mode values reach it intact.
        MeshFunc.getInstance().levelSetWithType(dstAddress, genUnitMaskSupportUnits(dstUnitIndex), lightness, transition,
                delay, type, false, (byte) 0, unitIds);

        return Util.PL_OK;
    }

    /**
     * set group lightness(light percentage)
     *
     * @param id			gid
     * @param lightness		light percentage
     * @param transition	transition value
     * @param delay			message delay
     * @param type			type
     * @param unitIds		unit IDs
     * @return see Util.PL_OK
     */
    public int levelSetGroup(byte id, short lightness, int transition, int delay, byte type, byte[] unitIds) {
        PlLog.d(TAG, "levelSetGroup " + id + ", " + (lightness & 0xffff));
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form with mask 0 and the group flag set.
        MeshFunc.getInstance().levelSetWithType(null, 0, lightness, transition, delay, type,
                true, id, unitIds);

        return Util.PL_OK;
    }




    public int sceneRecall(byte[] dst, int groupList, byte sceneId, int setList, int delay, byte opMode, boolean ack, byte[] meshId) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        // groupList goes to genUnitMask, so it is read as a unit index, or as a mask when SIGN_BIT
        // is set.
        short units = genUnitMask(groupList);
        // A 4-byte broadcast destination is swapped for the 6-byte broadcast_mac_addr. Any other
        // dst, including null, passes unchanged, and the scene id rides in the byte argument the
        // on/off calls fill with 1 or 0.
        if (dst != null && 4 == dst.length && Util.byte_equal(dst, broadcast_addr, 0, 4)) {
            MeshFunc.getInstance().sendUnitControl(broadcast_mac_addr, units, sceneId, setList, delay, opMode, ack, false, null, meshId);
        } else {
            MeshFunc.getInstance().sendUnitControl(dst, units, sceneId, setList, delay, opMode, ack, false, null, meshId);
        }

        return Util.PL_OK;
    }

    public int oneCmdMultiControl(byte[] data) {
        // The 207-byte buffer leaves room for at most 198 data bytes after the 9-byte header;
        // longer input throws in arraycopy.
        byte[] buffer = new byte[207];
        // Null data also reports PL_MESH_NOT_JOINED.
        if (!isConnectionReady() || data == null) return Util.PL_MESH_NOT_JOINED;
        // Header: byte 0 is 3 here and 4 in multiControl, byte 1 is 7, bytes 2-3 zero, byte 4 is
        // 1, and bytes 5-8 own_vAddr.
        buffer[0] = 3;
        buffer[1] = 7;
        buffer[2] = 0;
        buffer[3] = 0;
        buffer[4] = 0x01;

        System.arraycopy(MeshService.own_vAddr, 0, buffer, 5, 4);
        System.arraycopy(data, 0, buffer, 5 + 4, data.length);
        // Broadcast on CHANNEL_0 with header plus data; the local dispatch below runs whether or
        // not this send succeeded.
        API_send_profile_data(MeshService.broadcast_addr, buffer, (short)(data.length + 5 + 4),  CHANNEL_0);

        byte[] meshData = new byte[213];// 前面预留6字节头
        System.arraycopy(buffer, 0, meshData, 6, 5 + 4 + data.length);
        // The same header and data are placed after a 6-byte gap and given to
        // MeshFunc.dispatchPacket with length data + 15, so the mesh and this dispatch see the
        // same bytes.
        MeshFunc.getInstance().dispatchPacket((byte) 0, meshData, (short) (5 + 4 + data.length + 6), false);
        return Util.PL_OK;
    }

    public int multiControl(byte[] data) {
        byte[] buffer = new byte[207];
        if (!isConnectionReady() || data == null) return Util.PL_MESH_NOT_JOINED;
        // Same construction as oneCmdMultiControl except for the first header byte, 4.
        buffer[0] = 4;
        buffer[1] = 7;
        buffer[2] = 0;
        buffer[3] = 0;
        buffer[4] = 0x01;

        System.arraycopy(MeshService.own_vAddr, 0, buffer, 5, 4);
        System.arraycopy(data, 0, buffer, 5 + 4, data.length);
        API_send_profile_data(MeshService.broadcast_addr, buffer, (short)(data.length + 5 + 4),  CHANNEL_0);

        byte[] meshData = new byte[213];// 前面预留6字节头
        System.arraycopy(buffer, 0, meshData, 6, 5 + 4 + data.length);
        MeshFunc.getInstance().dispatchPacket((byte) 0, meshData, (short) (5 + 4 + data.length + 6), false);
        return Util.PL_OK;
    }

    public int getBatterCache(byte[] dst) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        // Asks one address for its battery cache.
        MeshFunc.getInstance().getBatterCache(dst, false, (byte) 0x00);
        return Util.PL_OK;
    }

    public int get3rdBtaddr(byte[] dst) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().get3rdBtaddr(dst, false, (byte) 0x00);
        return Util.PL_OK;
    }

    public int set3rdBtaddr(byte[] dst, byte[] addr) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        // The new address is sent with the fixed value 3.
        MeshFunc.getInstance().set3rdBtaddr(dst, addr, (byte) 3, false, (byte) 0x00);
        return Util.PL_OK;
    }

    public int startRemoteBeacon(byte[] dst, byte mode, short interval, byte[] meshId){
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        // Mode, interval and mesh id pass through to MeshFunc.beaconStart.
        MeshFunc.getInstance().beaconStart(dst, mode, interval, meshId);
        return Util.PL_OK;
    }

    public int getMeshBeacon(byte[] meshId) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().getMeshBeacon(meshId, false, (byte) 0x00);
        return Util.PL_OK;
    }

    public int setMeshBeacon(byte[] dst, byte val, short mesh_factory_code, byte mesh_mode, byte[] meshid, byte[] meshPassowrds, byte withId) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        // Beacon settings, including the mesh id and password bytes, pass through unchanged.
        MeshFunc.getInstance().beaconConfig(dst, val, mesh_factory_code, mesh_mode, meshid, meshPassowrds, withId, false, (byte) 0x00);
        return Util.PL_OK;
    }

    public int setReconfigKeepSetting(byte[] dst){
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        // Control packet with fixed values 1 and 120 and no payload.
        MeshFunc.getInstance().sendControlPacket(dst, 1, (short) 120, null, 0, false, 0);
        return Util.PL_OK;
    }
    //for send data
    public int sendDeviceConfigChanged(byte[] data) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Broadcast control packet with fixed values 1 and 1411; a null payload is sent with
        // length 0.
        MeshFunc.getInstance().sendControlPacket(broadcast_addr, 1, (short) 1411, data, (short) (data != null ? data.length : 0), false, 0);
        return Util.PL_OK;
    }

    public int getIpInfo(byte[] dst) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        // Requests IP information from one address.
        MeshFunc.getInstance().getIpInfo(dst);
        return Util.PL_OK;
    }

    public int getIpSetting(byte[] dst) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().getIpSetting(dst);
        return Util.PL_OK;
    }

    public int setIpDHCP(byte[] dst, byte status) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        // Sends the DHCP status byte to one address.
        MeshFunc.getInstance().setIpDHCP(dst, status);
        return Util.PL_OK;
    }

    public int setIpStatic(byte[] dst, byte[] ip, byte serverIp) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        // Sends the static IP bytes and server byte to one address.
        MeshFunc.getInstance().setIpStatic(dst, ip, serverIp);
        return Util.PL_OK;
    }

    public int channelOnoffSet(byte channel, byte iValue, byte[] dst) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        // Channel and value pass through unchanged.
        MeshFunc.getInstance().channelOnoffSet(channel, iValue, dst);
        return Util.PL_OK;
    }

    public int channelLevelDeltaSet(int selectType, byte value, byte[] dst) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().channelLevelDeltaSet(selectType, value, dst);
        return Util.PL_OK;
    }

    public int channelTemperatureDeltaSet(int selectType, byte value, byte[] dst) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().channelTemperatureDeltaSet(selectType, value, dst);
        return Util.PL_OK;
    }

    public int channelSceneRecall(byte channel, byte value, byte[] dst) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().channelSceneRecall(channel, value, dst);
        return Util.PL_OK;
    }

    public int channelVendorSend(byte model, short opcode, byte[] data, byte[] dst) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        // Subtracting 32768 and narrowing to a short flips the top bit of the opcode: 0x0001
        // becomes 0x8001, and 0x8005 (-32763) becomes 0x0005. Null data is sent with length 0.
        MeshFunc.getInstance().sendChannelControl(model, (short) (opcode-32768), data, data == null ? 0 : data.length, dst);
        return Util.PL_OK;
    }


    //--------------------------------------APP setting

    /**
     * 设置单个灯开关状态
     */
    public boolean setDeviceOnoff(String mac, int unit, byte onOff) {
        // Updates only the cached DeviceBean through applyDeviceStatus; no packet is sent.
        return applyDeviceStatus(mac, genUnitMask(unit), 2, new byte[]{onOff});
    }

    public boolean setDeviceLevel(String mac, int unit, int level) {
        byte[] payload = new byte[2];
        short unit_mask = genUnitMask(unit);
        // The level is narrowed to 16 bits for the 2-byte payload.
        Util.short2byte((short)level, payload, 0);
        return applyDeviceStatus(mac, unit_mask, 3, payload);
    }

    public boolean setDeviceCtl(String mac, int unit, int level, int temperature) {
        byte[] payload = new byte[6];
        short unit_mask = genUnitMask(unit);
        Util.short2byte((short)level, payload, 0);
        Util.short2byte((short)temperature, payload, 2);
        // The four-argument form stores a delta UV of 0.
        Util.short2byte((short)0, payload, 4);
        return applyDeviceStatus(mac, unit_mask, 4, payload);
    }

    public boolean setDeviceCtl(String mac, int unit, int level, int temperature, int deltaUV) {
        byte[] payload = new byte[6];
        short unit_mask = genUnitMask(unit);
        Util.short2byte((short)level, payload, 0);
        Util.short2byte((short)temperature, payload, 2);
        Util.short2byte((short)deltaUV, payload, 4);
        // Same payload as above with the caller's delta UV.
        return applyDeviceStatus(mac, unit_mask, 4, payload);
    }

    public boolean setDeviceHsl(String mac, int unit, int light, int hue, int saturation) {
        byte[] payload = new byte[6];
        short unit_mask = genUnitMask(unit);
        Util.short2byte((short)light, payload, 0);
        Util.short2byte((short)hue, payload, 2);
        Util.short2byte((short)saturation, payload, 4);
        // HSL payload: lightness, hue, saturation, each 16 bits.
        return applyDeviceStatus(mac, unit_mask, 5, payload);
    }

    public void setGroupOnoff(int group, byte onOff) {
        List<Integer> vAddr_lst = new ArrayList<Integer>();
        byte[] data = new byte[]{onOff};
        vAddr_lst.add(group);
        // Group on/off goes to HandleStatus with mask 0 and a one-byte payload.
        HandleStatus.getInstance().groupControlHandler(vAddr_lst, (short)0, data);
    }

    public boolean setDeviceSceneToggle(String mac, int unit, short sceneId) {
        DeviceBean bean = getDeviceByMac(mac);
        // unit must be below the cached unit count; otherwise nothing is stored and false is
        // returned.
        if (null != bean
                && bean.unitInfoList.size() > unit
                ) {
            bean.unitInfoList.get(unit).sceneToggle = sceneId;
            return true;
        } else {
            PlLog.d(TAG, "setDeviceSceneToggleStatus not found " + mac);
            return false;
        }
    }

    public short getDeviceSceneToggle(String mac, int unit) {
        DeviceBean bean = getDeviceByMac(mac);
        // Returns -1 when the device or unit is not cached.
        if (null != bean
                && bean.unitInfoList.size() > unit
                ) {
            return bean.unitInfoList.get(unit).sceneToggle;
        } else {
            PlLog.d(TAG, "getDeviceSceneToggle not found " + mac);
            return -1;
        }
    }

    private boolean applyDeviceStatus(String mac, short unit_mask, int functionId, byte[] payload) {
        // Every function id needs the device cached under that address string; otherwise false.
        DeviceBean bean = getDeviceByMac(mac);
        if (null == bean) {
            PlLog.d(TAG, "setDeviceStatus not found " + mac);
            return false;
        }

        switch (functionId) {
            case 2: {
                // Function 2 needs one byte; any non-zero value means on.
                if (payload == null || payload.length == 0) {
                    PlLog.d(TAG, "setDeviceStatus len err " + functionId);
                    return false;
                }

                // Only units inside the cached list are touched; mask bits past its end are
                // ignored.
                for(int unit=0; unit<bean.unitInfoList.size(); ++unit) {
                    if (Util.isBitSet(unit_mask, unit)) {
                        bean.unitInfoList.get(unit).onoff = payload[0] != 0;
                    }
                }
                break;
            }
            case 3: {
                if (payload == null || payload.length < 2) {
                    PlLog.d(TAG, "setDeviceStatus len err " + functionId);
                    return false;
                }
                // Function 3: level 0 keeps the stored level and lightness but turns the unit off,
                // so the last brightness survives an off.
                int level = Util.byte2short2int(payload, 0);
                for(int unit=0; unit<bean.unitInfoList.size(); ++unit) {
                    if (Util.isBitSet(unit_mask, unit)) {
                        bean.unitInfoList.get(unit).level = level==0 ? bean.unitInfoList.get(unit).level : level;
                        bean.unitInfoList.get(unit).ctl.lightness = level==0 ? bean.unitInfoList.get(unit).ctl.lightness : level;
                        bean.unitInfoList.get(unit).hsl.lightness = level==0 ? bean.unitInfoList.get(unit).hsl.lightness : level;
                        bean.unitInfoList.get(unit).onoff = level != 0;
                        PlLog.d(TAG, mac + "#" + unit + ", setDeviceStatus level " + level);
                    }
                }
                break;
            }
            case 4: {
                if (payload == null || 6 > payload.length) {
                    PlLog.d(TAG, "setDeviceStatus len err " + functionId);
                    return false;
                }

                // Function 4 needs 6 bytes: level, temperature, delta UV. Level 0 keeps lightness
                // as in function 3.
                int level = Util.byte2short2int(payload, 0);
                int temperature = Util.byte2short2int(payload, 2);
                int deltaUV = Util.byte2short2int(payload, 4);
                for(int unit=0; unit<bean.unitInfoList.size(); ++unit) {
                    if (Util.isBitSet(unit_mask, unit)) {
                        bean.unitInfoList.get(unit).functionId = 4;
                        bean.unitInfoList.get(unit).level = level==0 ? bean.unitInfoList.get(unit).level : level;
                        bean.unitInfoList.get(unit).ctl.lightness = level==0 ? bean.unitInfoList.get(unit).ctl.lightness : level;
                        bean.unitInfoList.get(unit).ctl.temperature = temperature;
                        bean.unitInfoList.get(unit).ctl.deltaUv = deltaUV;
                        bean.unitInfoList.get(unit).onoff = level != 0;
                        PlLog.d(TAG, mac + "#" + unit + ", setDeviceStatus ctl " + level + ", " + temperature);
                    }
                }
                break;
            }
            case 5: {
                if (payload == null || 6 > payload.length) {
                    PlLog.d(TAG, "setDeviceStatus len err " + functionId);
                    return false;
                }

                // Function 5 needs 6 bytes: level, hue, saturation. functionId on the unit records
                // which colour model was set last.
                int level = Util.byte2short2int(payload, 0);
                int hue = Util.byte2short2int(payload, 2);
                int saturation = Util.byte2short2int(payload, 4);
                for(int unit=0; unit<bean.unitInfoList.size(); ++unit) {
                    if (Util.isBitSet(unit_mask, unit)) {
                        bean.unitInfoList.get(unit).functionId = 5;
                        bean.unitInfoList.get(unit).level = level==0 ? bean.unitInfoList.get(unit).level : level;
                        bean.unitInfoList.get(unit).hsl.lightness = level==0 ? bean.unitInfoList.get(unit).hsl.lightness : level;
                        bean.unitInfoList.get(unit).hsl.hue = hue;
                        bean.unitInfoList.get(unit).hsl.saturation = saturation;
                        bean.unitInfoList.get(unit).onoff = level != 0;
                        PlLog.d(TAG, mac + "#" + unit + ", setDeviceStatus hsl " + level + ", " + hue + ", " + saturation);
                    }
                }
                break;
            }
            default: {
                // Unknown function ids change nothing but still return true.
                PlLog.d(TAG, "setDeviceStatus unHandled " + functionId);
                break;
            }
        }

        return true;
    }

    public void setDataTransmitByBLE(boolean enable) {
        // false sends outgoing packets to mCallback and makes isConnectionReady report ready.
        connectionCheckEnabled = enable;
        Log.e(TAG, "setDataTransmitByBLE " + enable);
    }

    public boolean getDataTransmitByBLE() {
        return connectionCheckEnabled;
    }

    public void setDataTransmitMeshID(String meshID) {
        gTxMeshID = meshID;
    }

    public void appLayerRecvData(byte[] receiveData) {
        // Clears gRxMeshID before handing the PDU to MeshCommon.processMeshPDU.
        gRxMeshID =  "";
        MeshCommon.getInstance().processMeshPDU(receiveData, null);
    }

    public void appLayerRecvData(byte[] receiveData, String meshID) {
        // Records the mesh id in gRxMeshID before handing the PDU to MeshCommon.processMeshPDU.
        gRxMeshID = meshID;
        MeshCommon.getInstance().processMeshPDU(receiveData, null);
    }

    public void setlibClearList(boolean status) {
        // Controls whether the ping calls empty deviceList first.
        libClearList = status;
    }

    public boolean getlibCaclStatus() {
        return libCaclStatus;
    }

    public void setlibCaclStatus(boolean status) {
        libCaclStatus = status;
    }

    public void groupNameManagementEnable(boolean enable) {
        // Sets the flag on GroupNameManagement directly.
        GroupNameManagement.getInstance().group_management_enable = enable;
    }

    public void groupNameManagementClear(String meshId) {
        GroupNameManagement.getInstance().clearMeshGroupNameInfo(meshId);
    }

    public void groupNameManagementClear(String meshId, int group) {
        GroupNameManagement.getInstance().clearMeshGroupNameInfo(meshId, group);
    }

    public GroupNameManagement.MeshGroupNameInfo groupNameManagementGet(String meshId) {
        // Returns what GroupNameManagement holds for the mesh id.
        return GroupNameManagement.getInstance().getMeshGroupNameInfo(meshId);
    }
    //for send data
    public boolean API_send_profile_data(byte[] dst, byte[] data, short len, byte channel) {
        if (!isConnectionReady() ||
                dst == null ||
                isLengthMismatch(dst,4)
                || data == null) {
            Log.e(TAG, "API_send_profile_data fail");
            return false;
        }
        // len bytes are copied from data, so data must hold at least len. The packet is len + 6
        // bytes: DATA_EVENT, dst, channel, then data.
        byte[] m_tx_data = new byte[len+6];
        m_tx_data[0] = DATA_EVENT;
        System.arraycopy(dst, 0, m_tx_data, 1, 4);
        m_tx_data[5] = channel;
        System.arraycopy(data, 0, m_tx_data, 6, len);
        sendData(m_tx_data);
        return true;
    }

    /**
     * Addressed to the mesh broadcast address with sub-type 20. The 6-byte dst and channel follow
     * at offsets 6 and 12, then data from offset 13, giving len + 13 bytes in all.
     */
    public boolean API_send_btmac_profile_data(byte[] dst, byte[] data, short len, byte channel) {
        if (!isConnectionReady() ||
                dst == null ||
                isLengthMismatch(dst,6)
                || data == null) {
            Log.e(TAG, "API_send_btmac_profile_data fail");
            return false;
        }
        // dst must be exactly 6 bytes; data must hold at least len bytes.
        PlLog.d(TAG, "API_send_btmac_profile_data " + Util.byte2HexStr(dst) + " " + Util.byte2HexStr(data, 0, len));
        byte[] m_tx_data = new byte[len + 7+6];
        m_tx_data[0] = DATA_EVENT;
        System.arraycopy(broadcast_addr, 0, m_tx_data, 1, 4);
        m_tx_data[5] = CHANNEL_MAC;
        System.arraycopy(dst, 0, m_tx_data,6, 6);
        m_tx_data[12] = channel;
        System.arraycopy(data, 0, m_tx_data, 13,len);
        sendData(m_tx_data);
        return true;
    }

    /**
     * Derives a parent address from own_vAddr, read as the int Util.byte2int builds from it.
     */
    public int getParentVaddr() {
        int parentId = Util.byte2int(own_vAddr) ;
        // Util.isBitSet decides the branch; when it reports set, Util.clearBit clears that same
        // position and the result is returned.
        if (Util.isBitSet(parentId, 1)) {
            parentId = Util.clearBit(parentId, 1);
        } else {
            int mask = 0;
            // Otherwise the int is read as sixteen 2-bit fields from the low end. Each non-zero
            // field adds 0b11 to the mask; at the first zero field, the field just before it is
            // removed. Example: 0x15 has fields 01, 01, 01, 00, so the mask grows to 0x3F, loses
            // bits 4-5 and becomes 0x0F, giving 0x05.
            for (int i = 0; i < 16; i++) {
                if (((parentId >> (i * 2)) & 0x03) == 0x00) {
                    mask = (mask & (~(0x03 << ((i - 1) * 2))));
                    break;
                } else {
                    mask |= 0x03 << (i * 2);
                }
            }
            // If the lowest field is already zero the mask is still 0 and the result is 0. If no
            // field is zero the mask is all ones and the address comes back unchanged.
            parentId = parentId & mask;
        }
        return parentId;
    }

    /*--------------------------------------------------------------------------------------------*/
    private static IntentFilter createBluetoothStateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * Reads LOCATION_MODE from secure settings and falls back to the GPS and network providers
     * when the setting is missing; the value is only logged. discoverableActive acts as a 300 ms
     * gate, so calls inside that window skip the log.
     */
    private void checkLocationMode() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        int gpsIsOn;

        try {
            gpsIsOn = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            // Fallback value: 1 when either provider is enabled, else 0.
            gpsIsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? 1 : 0;
        }

        // Needs a registered callback as well; without one the gate never closes.
        if (discoverableActive && mCallback != null) {
            discoverableActive = false;
            mHandler.postDelayed(discoverableReopenTask, 300);
            PlLog.d(TAG, "gps " + gpsIsOn);
        }
    }

    /**
     * Removing before posting keeps at most one pending sync-time task. Each call restarts the
     * 5-second wait.
     */
    final void resetTimer() {
        mHandler.removeCallbacks(syncTimeTask);
        mHandler.postDelayed(syncTimeTask, 5000);
    }

    /**
     * Turns a unit index into a 16-bit one-hot mask, or passes a ready mask through when SIGN_BIT
     * is set. Examples: unit 2 gives 0x0004, unit 15 gives 0x8000 (negative as a short), and
     * UNIT_MASK_ALL keeps 0xFFFF. Indexes 16 to 31 shift past 16 bits and leave 0 after the cast.
     */
    public short genUnitMask(int unit) {

        int level_mask = (SIGN_BIT&unit);
        if (level_mask == 0) {
            return (short)(1 << unit);
        } else {
            return (short)unit;
        }
    }

    public void init(boolean enable, int flags) {
    }

    public boolean isUnitsMode(int unit) {
        // True when bit 30 is set, except for -1, which is excluded explicitly. Example:
        // 0x40000001 is units mode; 5 and -1 are not.
        int level_mask = (UNIT_MASK_UNITS_MODE&unit);
        if (-1==unit
                || level_mask==0
                ) {
            return false;
        } else {
            return true;
        }
    }
}
