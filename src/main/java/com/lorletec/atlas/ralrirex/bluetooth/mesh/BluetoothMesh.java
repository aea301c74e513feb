/*
 * A Cordova plugin that connects a web page to a Bluetooth mesh service. It scans for devices,
 * adds them one at a time, deletes devices, sends vendor data and tracks which devices are
 * connected. Page calls land on the public methods, which check their arguments, call MeshService
 * and return a PluginUtils.result string. Later events come back through MeshCallbackImpl, which
 * matches them to stored JavaScript callback ids, using observers for scans and watches and a
 * per-address queue for vendor replies. BluetoothMeshHandler runs the delayed and chained work on
 * the main looper: stopping a scan, starting the next queued add, and ending an add that timed
 * out. pluginInitialize must finish with both permissions granted before any page call, because
 * handler and meshCallback stay null until then.
 */
package com.lorletec.atlas.ralrirex.bluetooth.mesh;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.blankj.utilcode.util.CollectionUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ReflectUtils;
import com.lorletec.atlas.ralrirex.bluetooth.mesh.bean.BluetoothObjects;
import com.lorletec.atlas.ralrirex.bluetooth.mesh.bean.DiscoveredDevice;
import com.lorletec.atlas.ralrirex.bluetooth.mesh.bean.RalriRexBluetoothMesh;
import com.lorletec.atlas.ralrirex.bluetooth.mesh.interceptor.VendorDataInterceptor;
import com.lorletec.atlas.plugin.AtlasPlugin;
import com.lorletec.atlas.util.JSUtils;
import com.lorletec.atlas.util.PluginUtils;
import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.ralrirex.connectedmesh.lib.MeshCallback;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.BleUtil;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public methods report through PluginUtils.result, with code 1 for success, -1 for a missing
 * or invalid argument, and -2 for a failure reported by the service or by JSON conversion.
 */
public class BluetoothMesh extends AtlasPlugin {

    private static final String TAG = BluetoothMesh.class.getSimpleName();

    /**
     * Set only by bindMeshService, so onDestroy unbinds only when a bind was actually made.
     */
    private ServiceConnection meshServiceConnection;
    /**
     * Created only in pluginInitialize once both permissions are granted, and bound to the main
     * looper, so every delayed or chained step runs on the main thread.
     */
    private BluetoothMeshHandler handler;
    /**
     * Optional, built by reflection from the config. When it is set, vendorSend lets it decide
     * whether a send goes out directly or is taken over.
     */
    private VendorDataInterceptor vendorDataInterceptor;
    // key是设备addr，value是js回调标识
    private final TreeMap<String, String> addingDevices = new TreeMap<>();
    /**
     * Registered with MeshService only when the service connection comes up, so it gets no events
     * before that point.
     */
    private MeshCallbackImpl meshCallback;


    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // The first path is the default config and the second is the app config, and the loaded
        // object drives the permission check and the interceptor class.
        RalriRexBluetoothMesh config = PluginUtils.loadConfig("default-configs/ralrirex-bluetooth-mesh.json",
                "app-configs/ralrirex-bluetooth-mesh.json",
                RalriRexBluetoothMesh.class);

        // If the config turns the check off, nothing requests permissions here, and set-up happens
        // only when both are already granted.
        if (config.getPermissionCheck()) {
            checkPermissions();
        }

        // The permission request above is asynchronous, so this check sees the state at startup.
        // If either permission is missing here, the service is not bound and handler and
        // meshCallback stay null until the request grants them and this runs again.
        if (hasPermissions()) {
            // The bind connects asynchronously. onServiceConnected reads the meshCallback field
            // when it fires, not now, so it picks up the instance created two lines below.
            bindMeshService();
            handler = new BluetoothMeshHandler(this);
            meshCallback = new MeshCallbackImpl(webView, handler);
            // The map is shared by reference, not copied, so the add queue has a single state for
            // both objects.
            meshCallback.setAddingDevices(addingDevices);

            // This has to come after meshCallback is created, because initInterceptor calls
            // meshCallback.setVendorSendInterceptor.
            initInterceptor(config);
        }
    }

    /**
     * The config holds a class name. ReflectUtils builds an instance of it, passing the Context to
     * its constructor. Only an instance of VendorDataInterceptor is kept, and it is wired both
     * ways: the plugin field is used for sends, and the callback becomes its listener for replies.
     * An empty name means no interceptor. A failed reflection or a wrong type logs a warning and
     * leaves the field null.
     */
    private void initInterceptor(RalriRexBluetoothMesh config) {
        String interceptor = config.getVendorSendInterceptor();
        if (!TextUtils.isEmpty(interceptor)) {
            ReflectUtils reflectUtils;
            try {
                // A class that has no constructor usable with a Context argument, or that cannot
                // be loaded, ends in the ReflectException caught below.
                reflectUtils = ReflectUtils.reflect(interceptor)
                        .newInstance(cordova.getContext());
                Object obj = reflectUtils.get();
                if (obj instanceof VendorDataInterceptor) {
                    vendorDataInterceptor = (VendorDataInterceptor) obj;
                    meshCallback.setVendorSendInterceptor(vendorDataInterceptor);
                } else {
                    XLog.tag(TAG)
                            .w("Vendor send interceptor is not implements interface VendorSendInterceptor, class = " + interceptor);
                }
            } catch (ReflectUtils.ReflectException e) {
                XLog.tag(TAG)
                        .w("Vendor send interceptor is invalid, class = " + interceptor);
            }
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. Registration of the callback
     * happens only once the connection is reported, and a disconnect does nothing here.
     */
    private void bindMeshService() {
        meshServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The callback is registered on the MeshService singleton, not through the binder,
                // so the binder passed in is not used.
                MeshService.getInstance().API_register_mesh_callback(meshCallback);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };

        Intent meshServiceIntent = new Intent(cordova.getContext(), MeshService.class);
        cordova.getActivity().bindService(meshServiceIntent, meshServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is null when permissions were missing at start-up, so no bind was made;
        // unbinding then would throw.
        if (meshServiceConnection != null) {
            cordova.getActivity().unbindService(meshServiceConnection);
        }
    }

    // 请求相关权限
    private void checkPermissions() {

        // Only the missing permissions go into the request list. If both are granted, the list
        // stays empty and no request is made.
        boolean isGrantedBt = PermissionUtils.isGranted(Manifest.permission.BLUETOOTH);
        boolean isGrantedLoc = PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> requestPermissionList = new ArrayList<>();
        if (!isGrantedBt) {
            requestPermissionList.add(Manifest.permission.BLUETOOTH);
        }
        if (!isGrantedLoc) {
            requestPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (requestPermissionList.size() > 0) {
            // onGranted reruns pluginInitialize. By then hasPermissions is true, so the service is
            // bound and the handler and callbacks get created. onDenied leaves the plugin without
            // them.
            PermissionUtils.permission(requestPermissionList.toArray(new String[]{}))
                    .callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            // the set-up that the missing permissions held back
                            pluginInitialize();
                        }

                        @Override
                        public void onDenied() {
                        }
                    })
                    .request();
        }
    }

    // 是否具有蓝牙操作权限
    private boolean hasPermissions() {
        // Both are required: having only one of the two counts as not permitted, and
        // pluginInitialize skips all set-up.
        boolean isGrantedBt = PermissionUtils.isGranted(Manifest.permission.BLUETOOTH);
        boolean isGrantedLoc = PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        return isGrantedBt && isGrantedLoc;
    }

    /**
     * Registers a scan observer keyed by the callback id, empties earlier results and starts the
     * discoverable scan. Each sighting then sends the full list of devices found so far to that
     * id. The optional "timeout" is in seconds; when it is absent or -1, the scan runs until
     * stopScan. For example, timeout 10 posts MSG_STOP_SCAN with a 10000 ms delay, carrying the
     * callback id.
     */
    public String startScan(JSONArray args, String callbackId) {
        JSONObject option = args.optJSONObject(0);
        String message;
        int code = 1;
        try {
            if (PluginUtils.isEmpty(callbackId)) {
                throw new IllegalArgumentException(getString(R.string.missing_callback));
            }
            // Registration comes before the scan starts so the first sighting reaches this id.
            // Observable ignores an observer equal to one already added, and equality is by
            // callback id, so reusing an id does not register it twice.
            meshCallback.addDiscoverableCallback(new DiscoverableObserver(webView, callbackId));
            // The list is shared by every scan observer, so after this call each one gets only
            // devices found since the most recent startScan.
            meshCallback.clearDiscoveredDevices();
            MeshService.getInstance().API_scan_discoverable_dev(true);
            int timeout = -1;
            if (option != null) {
                timeout = option.optInt("timeout", -1);
            }
            // Any value other than -1 posts the stop. With 0 or a negative value, such as -3, the
            // stop runs as soon as the main looper reaches it, because Handler treats a negative
            // delay as zero.
            if (timeout != -1) {
                Message msg = handler.obtainMessage(BluetoothMeshHandler.MSG_STOP_SCAN);
                msg.obj = callbackId;
                handler.sendMessageDelayed(msg, timeout * 1000L);
            }
            message = "success";
        } catch (IllegalArgumentException e) {
            code = -1;
            message = e.getMessage();
        }
        return PluginUtils.result(code, message);
    }

    /**
     * Takes the callback id from argument 0. This is also the path the handler uses when a scan
     * timeout fires. Scanning stops only once no scan observer remains, so other pages' scans keep
     * running.
     */
    public String stopScan(JSONArray args) {
        String message;
        int code = 1;
        String callbackId = args.optString(0, "");
        try {
            if (PluginUtils.isEmpty(callbackId)) {
                throw new IllegalArgumentException(getString(R.string.missing_watch_id));
            }
            // A new observer with the same id equals the registered one, because equals compares
            // only callbackId, so deleteObserver finds and removes it.
            meshCallback.deleteDiscoverableCallback(new DiscoverableObserver(webView, callbackId));
            message = "success";
        } catch (IllegalArgumentException e) {
            code = -1;
            message = e.getMessage();
        } catch (Exception e) {
            code = -2;
            message = e.getMessage();
        }
        return PluginUtils.result(code, message);
    }

    /**
     * Arguments are uuid, mesh id as decimal text, password, and tx power with a default of -90.
     * Both the id and the password must be non-empty. A service result of false gives code -2.
     */
    public String setMeshInfo(JSONArray args) {
        String meshUuid = args.optString(0, "");
        String meshId = args.optString(1, "");
        String password = args.optString(2, "");
        int txPower = args.optInt(3, -90);
        String message;
        int code = 1;
        try {
            if (PluginUtils.isEmpty(meshId)) {
                throw new IllegalArgumentException(getString(R.string.missing_mesh_id));
            }
            if (PluginUtils.isEmpty(password)) {
                throw new IllegalArgumentException(getString(R.string.missing_password));
            }
            // A non-numeric id such as "abc" throws NumberFormatException, which is an
            // IllegalArgumentException, so it returns code -1 with the parse message.
            int type = Integer.parseInt(meshId);
            // The password is sent as UTF-8 bytes. The cast keeps only the low 8 bits of txPower:
            // -90 stays -90, but 200 becomes -56.
            boolean result = MeshService.getInstance().API_set_mesh_info(BleUtil.int2byte(type), password.getBytes(StandardCharsets.UTF_8), (byte) txPower);
            if (result) {
                message = "success";
            } else {
                code = -2;
                message = getString(R.string.set_mesh_info_failed);
            }
        } catch (IllegalArgumentException e) {
            code = -1;
            message = e.getMessage();
        }

        return PluginUtils.result(code, message);
    }

    /**
     * Queues an address for adding and returns "success" as soon as it is queued. The real outcome
     * reaches callbackId later: OK with the address when a mesh list change contains it, or ERROR
     * when its timeout fires first. The optional "timeout" is in seconds and counts from this
     * call, not from when the add actually starts.
     */
    public String addDevice(JSONArray args, String callbackId) {
        String address = args.optString(0, "");
        int timeout = -1;
        JSONObject defCfg = args.optJSONObject(1);

        String message;
        int code = 1;

        try {
            if (PluginUtils.isEmpty(address)) {
                throw new IllegalArgumentException(getString(R.string.missing_bluetooth_address));
            }

            if (PluginUtils.isEmpty(callbackId)) {
                throw new IllegalArgumentException(getString(R.string.missing_callback));
            }

            if (defCfg != null) {
                timeout = defCfg.optInt("timeout", -1);
            }
            // The condition reduces to timeout < 0, so every negative value, such as -5, becomes
            // -1, meaning no timeout. Zero is kept, so that timeout fires as soon as the main
            // looper runs it.
            if (timeout == -1 || timeout < 0) {    // 默认超时时间
                timeout = -1;
            }

            // Adds run one at a time. Only the first entry into an empty queue posts
            // MSG_ADD_DEVICE. Later entries wait until a status 8 list change or a timeout removes a
            // finished address and posts the next one. Adding an address that is already queued just
            // replaces its callback id.
            if (addingDevices.size() > 0) {
                addingDevices.put(address, callbackId);
            } else {
                addingDevices.put(address, callbackId);
                // The message is handled later, and onAddDevice then takes whatever firstKey is at
                // that time. That may be a smaller address queued after this one.
                handler.sendEmptyMessage(BluetoothMeshHandler.MSG_ADD_DEVICE);
            }

            // The timeout carries the address, not the callback id. If a list change has already
            // removed the entry, onAddDeviceTimeout finds nothing and does nothing.
            if (timeout != -1) {
                Message msg = handler.obtainMessage(BluetoothMeshHandler.MSG_ADD_DEVICE_TIMEOUT);
                msg.obj = address;
                handler.sendMessageDelayed(msg, timeout * 1000L);
            }
            message = "success";
        } catch (IllegalArgumentException e) {
            message = e.getMessage();
            code = -1;
        }

        return PluginUtils.result(code, message);
    }

    /**
     * Arguments are address, neighbour (default 0) and ack type (default ALL, 2). The device must
     * already be known to the service. A non-PL_OK result gives code -2, with the numeric result
     * put into the message.
     */
    public String deleteDevice(JSONArray args) {
        String address = args.optString(0, "");
        int neighbour = args.optInt(1, 0);
        int ackType = args.optInt(2, ACK_TYPE.ALL.getType());

        int code;
        String message;
        try {
            if (PluginUtils.isEmpty(address)) {
                throw new IllegalArgumentException(getString(R.string.missing_bluetooth_address));
            }

            // Only 0, 1 or 2 pass. For example, 3 makes findByType return null and the call return
            // -1.
            if (ACK_TYPE.findByType(ackType) == null) {
                throw new IllegalArgumentException(getString(R.string.invalid_ack_type));
            }

            byte[] mac = new byte[6];
            // getBtAddr writes the parsed address into the six-byte mac array, which is then used
            // both for the lookup and for the delete.
            BleUtil.getBtAddr(address, mac);
            if (MeshService.getInstance().API_get_device_by_mac(mac) == null) {
                throw new IllegalArgumentException(String.format(getString(R.string.device_not_found), address));
            }

            int result = MeshService.getInstance().deleteDevice(mac, neighbour, (byte) ackType);
            code = result == Util.PL_OK ? 1 : -2;
            message = result == Util.PL_OK ? "success" : String.format(getString(R.string.delete_device_failed), result);
        } catch (IllegalArgumentException e) {
            code = -1;
            message = e.getMessage();
        }

        return PluginUtils.result(code, message);
    }

    public String joinMesh(JSONArray args) {
        // Two checks run. First the enabled flag, then the exact adapter state, so that a state
        // other than STATE_ON gets its own message.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            return PluginUtils.result(-2, getString(R.string.join_mesh_failed_bt_is_disable));
        }
        int state = bluetoothAdapter.getState();
        if (state != BluetoothAdapter.STATE_ON) {
            String message;

            // TURNING_ON, TURNING_OFF and OFF each get their own message. Any other non-ON value
            // falls to the unknown message. All of them return code -2.
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    message = getString(R.string.join_mesh_failed_bt_is_off);
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    message = getString(R.string.join_mesh_failed_bt_is_turning_on);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    message = getString(R.string.join_mesh_failed_bt_is_turning_off);
                    break;
                default:
                    message = getString(R.string.join_mesh_failed_bt_is_unknown);
            }

            return PluginUtils.result(-2, message);
        }

        // Only PL_OK counts as success. If the service later reports MeshStatusJoinStarted,
        // meshCallback turns on reconnect after a disconnect.
        int joinMesh = MeshService.getInstance().API_peripheral_join_mesh();
        int code;
        String message;
        if (Util.PL_OK == joinMesh) {
            code = 1;
            message = "success";
        } else {
            code = -2;
            message = getString(R.string.join_mesh_failed);
        }
        return PluginUtils.result(code, message);
    }

    public String getMeshState(JSONArray args) {
        // Only JOINED or EXITED can come out here, never UNKNOWN. The numeric status (2 or 1) is
        // what goes in the result message.
        MESH_STATE state = MeshService.getInstance().API_get_connection_status() ? MESH_STATE.JOINED : MESH_STATE.EXITED;
        return PluginUtils.result(1, state.getStatus());
    }

    public String exitMesh(JSONArray args) {
        // The reconnect flag is cleared so that a MeshStatusDisconnected handled after this does
        // not call join again.
        MeshService.getInstance().API_exit_mesh();
        meshCallback.setNeedReconnect(false);
        return PluginUtils.result(1, "success");
    }

    /**
     * Returns the device as Gson serializes it, with Gson's field names. Unlike deviceList, no key
     * is renamed here. An unknown address gives -1, and a JSON parse failure gives -2.
     */
    public String deviceInfo(JSONArray args) {
        String address = args.optString(0, "");

        String message;
        int code;
        try {
            if (PluginUtils.isEmpty(address)) {
                throw new IllegalArgumentException(getString(R.string.missing_bluetooth_address));
            }
            byte[] mac = new byte[6];
            BleUtil.getBtAddr(address, mac);
            DeviceBean deviceBean = MeshService.getInstance().API_get_device_by_mac(mac);
            if (deviceBean == null) {
                throw new IllegalArgumentException(String.format(getString(R.string.device_not_found), address));
            }
            Gson gson = new Gson();
            JSONObject jsonObject = new JSONObject(gson.toJson(deviceBean));
            return PluginUtils.result(1, jsonObject);
        } catch (IllegalArgumentException e) {
            code = -1;
            message = e.getMessage();
        } catch (JSONException e) {
            code = -2;
            message = e.getMessage();
        }

        return PluginUtils.result(code, message);
    }

    public String deviceList(JSONArray args) {
        try {
            // Each device is converted separately. An empty list gives an empty array with code 1.
            List<DeviceBean> deviceBeans = MeshService.getInstance().API_get_list();
            JSONArray jsonArray = new JSONArray();
            for (DeviceBean deviceBean : deviceBeans) {
                Gson gson = new Gson();
                JSONObject jsonObject = new JSONObject(gson.toJson(deviceBean));
                // This drops any btAddrStr key Gson wrote and puts the same string under btAddr,
                // which is the key the watch events and page callbacks use.
                jsonObject.remove("btAddrStr");
                jsonObject.put("btAddr", deviceBean.getBtAddrStr());
                jsonArray.put(jsonObject);
            }
            return PluginUtils.result(1, jsonArray);
        } catch (JSONException e) {
            return PluginUtils.result(-2, e.getMessage());
        }
    }

    /**
     * Arguments are address, unit index, opcode and an array of byte values. The callback id is
     * queued for this address before the send. The reply that later arrives for the device is
     * matched to the oldest queued id, or to the ids the interceptor names. A send that fails
     * takes its id back out of the queue.
     */
    public String vendorSend(JSONArray args, String callbackId) {
        String address = args.optString(0, "");
        int index = args.optInt(1, -1);
        int op = args.optInt(2, -1);
        JSONArray opData = args.optJSONArray(3);

        String message;
        int code;
        try {
            if (PluginUtils.isEmpty(address)) {
                throw new IllegalArgumentException(getString(R.string.missing_bluetooth_address));
            }

            // Index and op default to -1 when missing or not numeric, so a missing index or op is
            // rejected here as well.
            if (index < 0) {
                throw new IllegalArgumentException(getString(R.string.invalid_unit_index));
            }

            if (op < 0) {
                throw new IllegalArgumentException(getString(R.string.missing_vendor_op));
            }

            if (PluginUtils.isEmpty(callbackId)) {
                throw new IllegalArgumentException(getString(R.string.missing_callback));
            }

            byte[] mac = new byte[6];
            BleUtil.getBtAddr(address, mac);

            if (MeshService.getInstance().API_get_device_by_mac(mac) == null) {
                throw new IllegalArgumentException(String.format(getString(R.string.device_not_found), address));
            }

            // The id is queued before sending, so a reply that arrives right after the send
            // already finds it.
            meshCallback.addVendorDataCallback(address, callbackId);

            byte[] data;
            // A null or empty array sends null data, with only a warning logged.
            if (opData == null || opData.length() == 0) {
                data = null;
                XLog.tag(TAG).w("----- vendor send data array is null or empty -----");
            } else {
                data = new byte[opData.length()];

                for (int i = 0; i < data.length; i++) {
                    Object object = opData.get(i);
                    if (object instanceof Integer) {
                        // Only Integer elements are converted, keeping their low 8 bits: 255
                        // becomes -1 and 256 becomes 0. Any other element, such as a string "1" or
                        // a double 1.5, leaves its byte at 0.
                        data[i] = ((Integer) object).byteValue();
                    }
                }
            }

            boolean intercept;
            if (vendorDataInterceptor != null) {
                // A return of true means the interceptor has taken over this send. It may send
                // later through onVendorSend, and the result here is forced to PL_OK.
                intercept = vendorDataInterceptor.onPreDataSend(address, mac, index, op, data, callbackId);
            } else {
                XLog.tag(TAG).i("vendor data interceptor is null");
                intercept = false;
            }

            int result;

            String dataHex = Util.byte2HexStr_haspace(data);
            if (intercept) {
                result = Util.PL_OK;
                XLog.tag(TAG)
                        .i("vendor data sending was intercepted, addr = " + BleUtil.bytesToHexString(mac)
                                + ", index = " + index + ", op = " + op
                                + ", data = " + dataHex
                                + ", callbackId = " + callbackId);
            } else {
                result = MeshService.getInstance().vendorSend(mac, index, op, data);
                XLog.tag(TAG)
                        .i("vendor data realtime sent, addr = " + BleUtil.bytesToHexString(mac)
                                + ", index = " + index + ", op = " + op
                                + ", data = " + dataHex
                                + ", callbackId = " + callbackId);
            }

            // The deque for this address exists, because addVendorDataCallback stored it above and
            // no code removes map entries. remove takes out only the first matching id, so an id
            // queued twice keeps one copy.
            if (result != Util.PL_OK) {
                // Nothing went out, so no reply comes for this id: it leaves the queue, where it
                // would take the reply to a later send.
                meshCallback.vendorSendCallbacks.get(address).remove(callbackId);
            }
            code = result == Util.PL_OK ? 1 : -2;
            message = result == Util.PL_OK ? "success" : String.format(getString(R.string.vendor_send_failed), result);
        } catch (IllegalArgumentException | JSONException e) {
            code = -1;
            message = e.getMessage();
        }

        return PluginUtils.result(code, message);
    }

    /**
     * Takes an array of {btAddr, uuid} objects. Entries without a btAddr are skipped, so an empty
     * array registers a watcher that matches nothing. The callback id is returned as the message
     * so the page can later pass it to clearWatchDevice.
     */
    public String watchDevice(JSONArray args, String callbackId) {
        JSONArray objects = args.optJSONArray(0);

        String message;
        int code = 1;
        try {
            if (objects == null) {
                throw new IllegalArgumentException(getString(R.string.missing_watch_targets));
            }

            if (PluginUtils.isEmpty(callbackId)) {
                throw new IllegalArgumentException(getString(R.string.missing_callback));
            }

            WatchObserver watchObserver = new WatchObserver(webView, objects, callbackId);
            // Observable skips an observer equal to one already registered. Because equality is by
            // callback id, calling again with the same id keeps the first target list.
            meshCallback.addWatchDeviceCallback(watchObserver);
            XLog.tag(TAG)
                    .d("watch device, btObjects = " + objects + ", callbackId = " + callbackId);
            message = callbackId;
        } catch (IllegalArgumentException e) {
            code = -1;
            message = e.getMessage();
        }

        return PluginUtils.result(code, message);
    }

    public String clearWatchDevice(JSONArray args) {
        String callbackId = args.optString(0, "");
        // An empty or missing id removes every watcher. The method reports success even when no
        // watcher matched.
        if (PluginUtils.isEmpty(callbackId)) {
            meshCallback.deleteWatchDeviceCallback(null);
        } else {
            meshCallback.deleteWatchDeviceCallback(new WatchObserver(webView, null, callbackId));
        }

        return PluginUtils.result(1, "success");
    }

    /**
     * Runs on the main looper for MSG_ADD_DEVICE. It turns off reconnect so the exit does not
     * trigger a rejoin, leaves the mesh, and asks the service to add the smallest queued address.
     * The entry stays queued until a list change or its timeout removes it. With an empty queue it
     * does nothing.
     */
    private void onAddDevice() {
        if (addingDevices.size() > 0) {
            meshCallback.setNeedReconnect(false);
            String firstAddress = addingDevices.firstKey();
            MeshService.getInstance().API_exit_mesh();
            MeshService.getInstance().API_add_device(firstAddress);
        }
    }

    private void onAddDeviceTimeout(String address) {
        // Once the entry is removed, a later status 8 for this address gets no success callback.
        // As after a status 8 hit, MSG_ADD_DEVICE is posted so the next queued address gets started.
        String callbackId = addingDevices.remove(address);
        if (!TextUtils.isEmpty(callbackId)) {
            JSUtils.execCallback(webView, callbackId,
                    String.format(getString(R.string.add_device_timeout), address),
                    PluginResult.Status.ERROR, false);
            handler.sendEmptyMessage(BluetoothMeshHandler.MSG_ADD_DEVICE);
        }
    }

    /**
     * The numbers are what getMeshState sends to the page. UNKNOWN is defined but getMeshState
     * never returns it.
     */
    enum MESH_STATE {
        UNKNOWN(0),
        EXITED(1),
        JOINED(2);

        private final int status;

        MESH_STATE(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Holds the plugin only weakly, so delayed messages that are still pending do not keep it
     * alive. MSG_STOP_SCAN carries the scan callback id in obj, MSG_ADD_DEVICE carries nothing,
     * and MSG_ADD_DEVICE_TIMEOUT carries the address.
     */
    static class BluetoothMeshHandler extends Handler {
        static final int MSG_STOP_SCAN = 1;
        static final int MSG_ADD_DEVICE = 2;
        static final int MSG_ADD_DEVICE_TIMEOUT = 3;

        private final WeakReference<BluetoothMesh> weakReference;

        BluetoothMeshHandler(BluetoothMesh bluetoothMesh) {
            super(bluetoothMesh.cordova.getContext().getMainLooper());
            weakReference = new WeakReference<>(bluetoothMesh);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BluetoothMesh bluetoothMesh = weakReference.get();
            // A message that fires after the plugin was collected has nothing left to act on.
            if (bluetoothMesh == null) {
                return;
            }
            switch (msg.what) {
                case MSG_ADD_DEVICE:
                    bluetoothMesh.onAddDevice();
                    break;
                case MSG_STOP_SCAN:
                    // The callback id is wrapped in a one-element array so the page-facing
                    // stopScan can be reused. Its result string is thrown away.
                    bluetoothMesh.stopScan(new JSONArray().put(msg.obj));
                    break;
                case MSG_ADD_DEVICE_TIMEOUT:
                    bluetoothMesh.onAddDeviceTimeout((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Sends scan results to one page callback. Equality and hash use only callbackId and ignore
     * webView, so a new instance can find and remove the registered one.
     */
    static class DiscoverableObserver implements Observer {
        private final CordovaWebView webView;
        private final String callbackId;

        DiscoverableObserver(CordovaWebView webView, String callbackId) {
            this.webView = webView;
            this.callbackId = callbackId;
        }

        @Override
        public void update(Observable o, Object arg) {
            // arg is the JSONArray built by getDiscoverableNotifyData, holding every device found
            // since the last clear, not just the new one.
            JSUtils.execCallback(webView, callbackId, arg);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            DiscoverableObserver other = (DiscoverableObserver) obj;
            return callbackId.equals(other.callbackId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(callbackId);
        }
    }

    /**
     * setChanged is protected in java.util.Observable, so this subclass exposes it.
     * notifyObservers delivers nothing unless setChanged was called first, and it resets the flag
     * afterwards.
     */
    static class DiscoverableObservable extends Observable {
        void deviceFound() {
            setChanged();
        }
    }

    /**
     * Same purpose as DiscoverableObservable, used for watch events: each notify must be preceded
     * by deviceDataChanged.
     */
    static class WatchObservable extends Observable {
        void deviceDataChanged() {
            setChanged();
        }
    }

    /**
     * Forwards watch events to one page callback, but only for the addresses it was built with.
     * uuid is stored, but update compares only btAddr. Equality is by callbackId, as in
     * DiscoverableObserver.
     */
    static class WatchObserver implements Observer {

        private final List<BluetoothObjects> btObjects;
        private final CordovaWebView webView;
        private final String callbackId;

        WatchObserver(CordovaWebView webView, JSONArray objects, String callbackId) {
            this.webView = webView;
            btObjects = new ArrayList<>();
            if (objects != null) {
                for (int i = 0; i < objects.length(); i++) {
                    JSONObject target = objects.optJSONObject(i);
                    String btAddr = target.optString("btAddr", "");
                    String uuid = target.optString("uuid", "");
                    if (!TextUtils.isEmpty(btAddr)) {
                        btObjects.add(new BluetoothObjects(btAddr, uuid));
                    }
                }
            }
            this.callbackId = callbackId;
        }

        @Override
        public void update(Observable o, Object arg) {
            // arg comes either from notifyWatchObserver (btAddr plus srcType, addr, opcode and
            // data) or from notifyDeviceConnectChanged (btAddr plus connected). Only btAddr, data
            // and connected are copied on to the page.
            JSONObject data = (JSONObject) arg;
            // optString gives an empty string, never null, when the key is missing, so the equals
            // call below cannot throw.
            String btAddr = data.optString("btAddr");

            for (BluetoothObjects bo : btObjects) {
                if (btAddr.equals(bo.getBtAddress())) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("btAddr", btAddr);

                        if (data.has("data")) {
                            jsonObject.put("data", data.getString("data"));
                        }

                        if (data.has("connected")) {
                            jsonObject.put("connected", data.getBoolean("connected"));
                        }

                        XLog.tag(TAG)
                                .d("notify watch device, callbackId = " + callbackId + ", result = " + jsonObject);
                        JSUtils.execCallback(webView, callbackId, jsonObject);
                    } catch (JSONException e) {
                        // ignore
                    }
                    // Returns after the first match, so a target list that repeats an address
                    // still produces one callback per event.
                    return;
                }
            }

            // Reached whenever no target matches, so each watcher that does not follow this
            // address logs this for every event.
            XLog.tag(TAG)
                    .w("UnRegistered bluetooth device changed, data = " + data);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            WatchObserver other = (WatchObserver) obj;
            return callbackId.equals(other.callbackId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(callbackId);
        }
    }

    /**
     * Receives MeshService events and routes them to page callbacks. It keeps the scan results,
     * the previous device list used for connect and disconnect diffs, a queue of reply ids per
     * address, and the reconnect flag. As the interceptor's listener, it sends through
     * onVendorSend and gets the interceptor's matched ids back in onDataReceivedCallback.
     */
    static class MeshCallbackImpl extends MeshCallback implements VendorDataInterceptor.VendorDataListener {

        private final DiscoverableObservable discoverObservable = new DiscoverableObservable();
        private final WatchObservable watchObservable = new WatchObservable();

        /**
         * Entries are created on the first send to an address and never removed. An empty deque
         * means that address has no pending reply.
         */
        private final Map<String, ConcurrentLinkedDeque<String>> vendorSendCallbacks = new ConcurrentHashMap<>(); // key of map is the address of device, value is the list of callback id, the first value of list is the earliest callback id; filled on the page's calls, taken on the receive thread

        /**
         * One entry per address. A device seen again keeps its first rssi and data, because repeat
         * sightings are not stored.
         */
        private final List<DiscoveredDevice> discoveredDevices = new ArrayList<>();
        private final CordovaWebView webView;

        private final Handler handler;

        private VendorDataInterceptor vendorDataInterceptor;
        /**
         * Snapshot of the previous device list, used to find addresses that dropped out.
         */
        private final List<DeviceBean> lastDeviceList = new ArrayList<>();
        /**
         * Set true on MeshStatusJoinStarted. Cleared by exitMesh, by onAddDevice and on
         * TURNING_OFF. While it is true, a MeshStatusDisconnected calls join again.
         */
        private boolean needReconnect = false;
        /**
         * Null until setAddingDevices runs, which is why the list-change handler checks for null.
         */
        private TreeMap<String, String> addingDevices;

        MeshCallbackImpl(CordovaWebView webView, Handler handler) {
            this.webView = webView;
            this.handler = handler;
        }

        public void setAddingDevices(TreeMap<String, String> addingDevices) {
            this.addingDevices = addingDevices;
        }

        public void addWatchDeviceCallback(WatchObserver callback) {
            watchObservable.addObserver(callback);
        }

        public void deleteWatchDeviceCallback(WatchObserver callback) {
            if (callback != null) {
                watchObservable.deleteObserver(callback);
            } else {
                watchObservable.deleteObservers();
            }
        }

        /**
         * New ids go at the tail and the oldest stays at the head, which is the one pop takes. The
         * put stores the same deque again, or a new one on the first send to this address.
         */
        public void addVendorDataCallback(String address, String callbackId) {
            ConcurrentLinkedDeque<String> callbackIdList = vendorSendCallbacks.get(address);
            if (callbackIdList == null) {
                callbackIdList = new ConcurrentLinkedDeque<>();
            }
            callbackIdList.add(callbackId);
            vendorSendCallbacks.put(address, callbackIdList);
        }

        public void addDiscoverableCallback(DiscoverableObserver callback) {
            discoverObservable.addObserver(callback);
        }

        /**
         * The scan is stopped only after the last scan observer is removed.
         */
        public void deleteDiscoverableCallback(DiscoverableObserver callback) {
            discoverObservable.deleteObserver(callback);
            if (discoverObservable.countObservers() == 0) {
                MeshService.getInstance().scanMeshDevies(false);
            }
        }

        public void clearDiscoveredDevices() {
            discoveredDevices.clear();
        }

        /**
         * Registering this object as the listener is what lets the interceptor send through
         * onVendorSend and return replies to onDataReceivedCallback.
         */
        public void setVendorSendInterceptor(VendorDataInterceptor vendorDataInterceptor) {
            this.vendorDataInterceptor = vendorDataInterceptor;
            if (vendorDataInterceptor != null) {
                this.vendorDataInterceptor.setVendorDataListener(this);
            }
        }

        public void setNeedReconnect(boolean needReconnect) {
            this.needReconnect = needReconnect;
        }

        @Override
        public void onBluetoothAdapterChanged(int state) {
            // Fires the document event 'bluetoothEvent' through loadUrl. ON maps to POWER_ON, OFF
            // to POWER_OFF, TURNING_OFF sends no event but stops reconnecting, and any other state
            // (for example TURNING_ON) sends UNKNOWN. A power-on therefore gives UNKNOWN first,
            // then POWER_ON.
            super.onBluetoothAdapterChanged(state);
            if (BluetoothAdapter.STATE_ON == state) {
                this.webView.loadUrl("javascript:cordova.fireDocumentEvent('bluetoothEvent', [plus.bluetoothMesh.BLUETOOTH_STATE.POWER_ON]);");
                // 开启蓝牙
            } else if (BluetoothAdapter.STATE_OFF == state) {
                // 关闭蓝牙
                this.webView.loadUrl("javascript:cordova.fireDocumentEvent('bluetoothEvent', [plus.bluetoothMesh.BLUETOOTH_STATE.POWER_OFF]);");
            } else if (BluetoothAdapter.STATE_TURNING_OFF == state) {
                // 正在关闭蓝牙
                needReconnect = false;
            } else {
                this.webView.loadUrl("javascript:cordova.fireDocumentEvent('bluetoothEvent', [plus.bluetoothMesh.BLUETOOTH_STATE.UNKNOWN]);");
            }
        }

        @Override
        public void onMeshStatusChanged(int status, String addr) {
            super.onMeshStatusChanged(status, addr);

            XLog.tag(TAG)
                    .d("onMeshStatusChanged, status = " + status
                            + ", addr = " + addr
                            + ", needReconnect = " + needReconnect);

            // Disconnected reports connection changes and may rejoin. JoinStarted turns on
            // reconnect. A list change finishes queued adds and reports connection changes. A mesh
            // change pings every device. Other statuses only get logged.
            switch (status) {
                case MeshService.MeshStatusDisconnected:
                    // The current list is diffed against the previous one, so devices that are
                    // missing now are reported as disconnected.
                    onWatchDevice(MeshService.getInstance().API_get_list());
                    if (needReconnect) {
                        MeshService.getInstance().API_peripheral_join_mesh();
                    }
                    break;
                case MeshService.MeshStatusJoinStarted:
                    needReconnect = true;
                    break;
                case MeshService.MeshStatusMeshListChanged:
                    List<DeviceBean> deviceList = MeshService.getInstance().API_get_list();
                    XLog.tag(TAG).d("MeshStatusMeshListChanged, device list = " + new Gson().toJson(deviceList));
                    // Each address in the new list is removed from the add queue. A hit sends OK
                    // with the address and posts MSG_ADD_DEVICE to start the next one. For
                    // example, with queue {AA, BB} and a list containing AA, AA's callback gets OK
                    // and BB is started. The page's address must match getBtAddrStr exactly,
                    // including letter case, or the entry clears only by timeout.
                    if (addingDevices != null && addingDevices.size() > 0) {
                        for (DeviceBean deviceBean : deviceList) {
                            String btAddr = deviceBean.getBtAddrStr();
                            String callbackId = addingDevices.remove(btAddr);
                            if (!TextUtils.isEmpty(callbackId)) {
                                JSUtils.execCallback(webView, callbackId, btAddr, PluginResult.Status.OK, false);
                                handler.sendEmptyMessage(BluetoothMeshHandler.MSG_ADD_DEVICE);
                            }
                        }
                    }
                    onWatchDevice(deviceList);
                    break;
                case MeshService.MeshStatusMeshChanged:
                    // Any other change to the mesh triggers a ping of every device through
                    // pingAll.
                    MeshService.getInstance().pingAll();
                    break;
                default:
                    break;
            }
        }

        /**
         * With watchers present, every address that was in the last list but not in the new one is
         * sent connected=false. Then every address in the new list is sent connected=true, not
         * just new ones. For example, last [A, B] and new [B, C] gives A false, B true and C true.
         * The snapshot is updated even when there are no watchers.
         */
        private void onWatchDevice(List<DeviceBean> deviceList) {
            if (watchObservable.countObservers() > 0) {
                // remove changes
                List<DeviceBean> removeChanges = new ArrayList<>();
                for (DeviceBean deviceBeanInLast : lastDeviceList) {
                    boolean contain = false;
                    for (DeviceBean deviceBean : deviceList) {
                        if (deviceBean.getBtAddrStr().equals(deviceBeanInLast.getBtAddrStr())) {
                            contain = true;
                            break;
                        }
                    }
                    if (!contain) {
                        removeChanges.add(deviceBeanInLast);
                    }
                }

                if (removeChanges.size() > 0) {
                    for (DeviceBean deviceBean : removeChanges) {
                        notifyDeviceConnectChanged(deviceBean.getBtAddrStr(), false);
                    }
                }

                // add changes
                for (DeviceBean deviceBean : deviceList) {
                    notifyDeviceConnectChanged(deviceBean.getBtAddrStr(), true);
                }
            }

            lastDeviceList.clear();
            lastDeviceList.addAll(deviceList);
        }

        @Override
        public void onDiscoverableDeviceFound(BluetoothDevice pl_dev, int pl_rssi, int cid_pid, int pl_level, int pl_apperance, byte[] pl_manu_data) {
            super.onDiscoverableDeviceFound(pl_dev, pl_rssi, cid_pid, pl_level, pl_apperance, pl_manu_data);

            DiscoveredDevice found = null;
            for (DiscoveredDevice device : discoveredDevices) {
                // Devices are matched by address only, so a repeated sighting does not add a
                // second entry but still triggers a notification.
                if (device.getDev().getAddress().equals(pl_dev.getAddress())) {
                    found = device;
                    break;
                }
            }

            if (found == null) {
                discoveredDevices.add(new DiscoveredDevice(pl_dev, pl_rssi, cid_pid, pl_level, pl_apperance, pl_manu_data));
            }

            if (discoverObservable.countObservers() > 0) {
                discoverObservable.deviceFound();
                discoverObservable.notifyObservers(getDiscoverableNotifyData());
            }
        }

        @Override
        public void onVendorDataReceived(byte recvType, byte[] vendor_addr, short opcode, byte[] data, List<Integer> vidList) {
            super.onVendorDataReceived(recvType, vendor_addr, opcode, data, vidList);

            XLog.tag(TAG).i("vendor data received, srcType = " + recvType
                    + ", addr = " + Util.byte2HexStr(vendor_addr)
                    + ", opcode = " + opcode
                    + ", data = " + Util.byte2HexStr_haspace(data));

            if (1 == recvType) {
                DeviceBean deviceBean = MeshService.getInstance().API_get_device_by_vaddr(vendor_addr);
                if (deviceBean == null) {
                    XLog.tag(TAG)
                            .w("Vendor data received, but device is not in mesh network, vendor address = "
                                    + Util.byte2HexStr(vendor_addr)
                                    + ", data = " + Util.byte2HexStr_haspace(data));
                    return;
                }

                // This counts addresses that ever had a send, not pending ids, because map entries
                // are never removed. The deque size check below handles addresses with nothing
                // pending.
                if (vendorSendCallbacks.size() > 0) {
                    if (vendorDataInterceptor != null) {
                        List<String> callbackIds = vendorDataInterceptor.onDataReceived(deviceBean.getBtAddrStr(), recvType, vendor_addr, opcode, data);
                        replyToH5(deviceBean.getBtAddrStr(), recvType, vendor_addr, opcode, data, callbackIds);
                    } else {
                        ConcurrentLinkedDeque<String> callbackIdList = vendorSendCallbacks.get(deviceBean.getBtAddrStr());
                        if (callbackIdList != null && callbackIdList.size() > 0) {
                            // pop takes the head, which is the oldest id. This matches replies to
                            // sends in order, assuming the device answers in the order the data
                            // was sent.
                            String callbackId = callbackIdList.pop();  // get the first value of list
                            XLog.tag(TAG)
                                    .d("VendorSendInterceptor is null, addr = "
                                            + Util.byte2HexStr(vendor_addr)
                                            + ", btAddr = " + deviceBean.getBtAddrStr()
                                            + ", data = " + Util.byte2HexStr_haspace(data)
                                            + ", callbackId =" + callbackId);
                            JSUtils.execCallback(webView, callbackId, getVendorNotifyData(recvType, vendor_addr, opcode, data),
                                    PluginResult.Status.OK,
                                    false);
                        }
                    }
                }

                if (watchObservable.countObservers() > 0) {
                    if (vendorDataInterceptor != null) {
                        // The interceptor is asked a second time here. When reply queues and
                        // watchers both exist, it sees each packet twice. Watchers are notified
                        // only when it returns a non-null list.
                        List<String> callbackIds = vendorDataInterceptor.onDataReceived(deviceBean.getBtAddrStr(), recvType, vendor_addr, opcode, data);
                        if (callbackIds != null) {
                            notifyWatchObserver(deviceBean.getBtAddrStr(), recvType, vendor_addr, opcode, data);
                        }
                    } else {
                        notifyWatchObserver(deviceBean.getBtAddrStr(), recvType, vendor_addr, opcode, data);
                    }
                }
            }
        }

        @Override
        public void onDataReceivedCallback(String btAddr, byte recvType, byte[] vendor_addr, short opcode, byte[] data, List<String> callbackIds) {
            XLog.tag(TAG)
                    .d("onDataReceivedCallback, btAddr = " + btAddr
                            + ", srcType = " + recvType
                            + ", vAddress = " + Util.byte2HexStr(vendor_addr)
                            + ", opCode = " + opcode
                            + ", data = " + Util.byte2HexStr_haspace(data)
                            + ", callbackIds = " + new Gson().toJson(callbackIds));
            replyToH5(btAddr, recvType, vendor_addr, opcode, data, callbackIds);

            if (watchObservable.countObservers() > 0) {
                notifyWatchObserver(btAddr, recvType, vendor_addr, opcode, data);
            }
        }

        /**
         * Override function of {@link VendorDataInterceptor.VendorDataListener}
         * <p>Send vendor data to device</p>
         * <p>Link {@link MeshService#vendorSend(byte[], int, int, byte[])}</p>
         *
         * @param btAddr     the address of device to send
         * @param index      index
         * @param op         opcode
         * @param data       data
         * @param callbackId callback id, used for logging
         * @return The result of send
         */
        @Override
        public int onVendorSend(byte[] btAddr, int index, int op, byte[] data, String callbackId) {
            int result = MeshService.getInstance().vendorSend(btAddr, index, op, data);
            XLog.tag(TAG)
                    .i("vendor data sent, addr = "
                            + BleUtil.bytesToHexString(btAddr)
                            + ", index = " + index
                            + ", op = " + op
                            + ", data = " + Util.byte2HexStr_haspace(data)
                            + ", callbackId = " + callbackId);
            return result;
        }

        /**
         * Does nothing for a null or empty list. Each id is removed from the address's queue so
         * that pop cannot hand it to a later reply, and then it is called back with the same
         * payload. Ids that were never queued are still called back.
         */
        private void replyToH5(String btAddr,
                               byte recvType,
                               byte[] vendor_addr,
                               short opcode,
                               byte[] data,
                               List<String> callbackIds) {
            if (CollectionUtils.isEmpty(callbackIds)) {
                return;
            }

            ConcurrentLinkedDeque<String> callbackIdList = vendorSendCallbacks.get(btAddr);
            for (String callbackId : callbackIds) {
                if (callbackIdList != null) {
                    callbackIdList.remove(callbackId);
                }
                XLog.tag(TAG)
                        .d("Reply to H5, addr = "
                                + Util.byte2HexStr(vendor_addr)
                                + ", btAddr = " + btAddr
                                + ", data = " + Util.byte2HexStr_haspace(data)
                                + ", callbackId =" + callbackId);
                JSUtils.execCallback(webView, callbackId, getVendorNotifyData(recvType, vendor_addr, opcode, data), PluginResult.Status.OK, false);
            }
        }

        /**
         * Adds btAddr so that WatchObserver can match the event. deviceDataChanged must come right
         * before notifyObservers, or nothing is delivered.
         */
        private void notifyWatchObserver(String btAddr, byte recvType, byte[] vendor_addr, short opcode, byte[] data) {
            try {
                JSONObject vendorData = getVendorNotifyData(recvType, vendor_addr, opcode, data);
                vendorData.put("btAddr", btAddr);
                watchObservable.deviceDataChanged();
                watchObservable.notifyObservers(vendorData);
            } catch (JSONException ignored) {
            }
        }

        /**
         * Builds the connect event that WatchObserver forwards as {btAddr, connected}.
         */
        private void notifyDeviceConnectChanged(String btAddr, boolean connected) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("btAddr", btAddr);
                jsonObject.put("connected", connected);
                watchObservable.deviceDataChanged();
                watchObservable.notifyObservers(jsonObject);
            } catch (JSONException ignored) {
            }
        }

        /**
         * Builds the payload for both reply callbacks and watch events. The address and data are
         * hex text produced by Util.
         */
        private JSONObject getVendorNotifyData(byte recvType, byte[] vendor_addr, short opcode, byte[] data) {
            JSONObject result = new JSONObject();
            try {
                result.put("srcType", recvType);
                result.put("addr", Util.byte2HexStr(vendor_addr));
                result.put("opcode", opcode);
                result.put("data", Util.byte2HexStr_haspace(data));
            } catch (JSONException ignored) {
            }
            return result;
        }

        private JSONArray getDiscoverableNotifyData() {
            JSONArray result = new JSONArray();
            for (DiscoveredDevice device : discoveredDevices) {
                JSONObject object = new JSONObject();
                try {
                    // cid_pid packs two 16-bit values. For example, 0x12340059 gives companyId
                    // 0x0059 (89) and productId 0x1234 (4660). The mask after the shift removes
                    // sign bits, so 0x8001000A gives productId 32769.
                    int companyId = device.getCidPid() & 0xffff;
                    int productId = (device.getCidPid() >> 16) & 0xffff;
                    object.put("btAddr", device.getDev().getAddress());
                    object.put("rssi", device.getRssi());
                    object.put("companyId", companyId);
                    object.put("productId", productId);
                    object.put("level", device.getLevel());
                    object.put("apperance", device.getApperance());
                    // The name is always sent as an empty string, because the scan data kept here
                    // has no name field.
                    object.put("name", "");
                    object.put("extendData", Util.byte2HexStr(device.getExtendData()));
                    result.put(object);
                } catch (JSONException ignored) {
                }
            }
            return result;
        }
    }

    /**
     * The ack modes deleteDevice accepts, where the number is what is passed to the service as a
     * byte. findByType scans the values and returns null for any other number.
     */
    enum ACK_TYPE {
        NONE(0),
        REMOTE(1),
        ALL(2);

        private final int type;

        ACK_TYPE(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public static ACK_TYPE findByType(int type) {
            for (ACK_TYPE ackType : ACK_TYPE.values()) {
                if (ackType.type == type) {
                    return ackType;
                }
            }
            return null;
        }
    }
}
