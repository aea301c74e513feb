package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.FingerPrint;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * MeshService is a singleton class designed to provide service in mesh msg/cmd management, process,
 * and response to upper level.
 *
 */
public class MeshService extends Service {

    private final static String TAG;

    // callback related
    public MeshCallback mCallback;  // mesh event callback for notify

    public static int device_num; // the number of current device in the mesh network
	public static int join_mode;
    /**
     * Static and shared by all instances. isConnectionReady reads it when the check is enabled.
     */
    public static boolean connection_st = false;
    public static long startTime;  // to record the time just before some command been sent
    public static byte[] own_vAddr; // local node's virtual address(vAddr)
    public static final byte[] broadcast_addr;
    public List<Byte> type_list = new ArrayList<Byte>();

    /**
     * Each single call is synchronized, but the index loops in this class do not hold the lock
     * across calls.
     */
    private List<DeviceBean> deviceList = Collections.synchronizedList(new ArrayList<DeviceBean>());
    public static String test_func;

    public boolean enableFingerPrint = false;

    // Bluetooth related
    private BluetoothAdapter bluetoothAdapter;
    private boolean connectionCheckEnabled = true;

    private int joinCounter = 0;


    /********** MeshService work relate ********** START */
    // restart advertising as an iBeacon carrying the given payload
    public void resetDevice(byte[] iBeaconPurpose) {
        // Advertising is stopped before the iBeacon advertising restarts with the new payload.
        MeshCommon.getInstance().stopAdvertise();
        MeshCommon.getInstance().startIBeaconAdvertise(iBeaconPurpose, (byte) 7);
        PlLog.d(TAG, "adv reset");
    }

    public boolean API_get_connection_status() {
        return connection_st;
    }

    public int API_get_mtu() {
        return MeshCommon.getInstance().real_mtu;
    }

    public int API_get_dev_num()
    {
        return device_num;
    }

    /**
     * This returns the live list, so callers see later clears and additions.
     */
    public List<DeviceBean> API_get_list() {
        return deviceList;
    }

    /**
     * The list can shrink between the size() check and get(i). That case is caught and logged, so
     * the count reflects the list as it was seen during the loop.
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


    /**
     * The try catches a list that shrank after the size check, and also a negative index. Both
     * give null instead of throwing.
     */
    public DeviceBean getDeviceBeanFromList(int index) {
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

    /**
     * Only the first 4 bytes are compared, so a longer array still matches. The first matching
     * entry is returned.
     */
    public DeviceBean API_get_device_by_vaddr(byte[] vaddr)
    {
        if(vaddr == null) return null;
        if(vaddr.length < 4) return null;

        for (int i = 0; i < getInstance().API_get_list().size(); i++) {
            DeviceBean deviceBean = getInstance().getDeviceBeanFromList(i);
            if( deviceBean != null && Util.byte_equal(deviceBean.getvAddr(), vaddr, 0, 4) ) {
                return deviceBean;
            }
        }
        return null;
    }

    /**
     * Only the first 6 bytes are compared with each entry's btAddrStr after conversion by
     * hexStringToBytesInv.
     */
    public DeviceBean API_get_device_by_mac(byte[] mac)
    {
        if(mac == null) return null;
        if(mac.length < 6) return null;

        for (int i = 0; i < getInstance().API_get_list().size(); i++) {
            DeviceBean deviceBean = getInstance().getDeviceBeanFromList(i);
            if( deviceBean != null && Util.byte_equal(Util.hexStringToBytesInv(deviceBean.btAddrStr), mac, 0, 6) ) {
                return deviceBean;
            }
        }
        return null;
    }

    /**
     * Exactly 4 bytes means a vAddr lookup and exactly 6 means a MAC lookup. Any other length
     * gives null.
     */
    public DeviceBean getDeviceBean(byte[] addr) {
        if(addr == null) return null;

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
		// Only the 17-character colon form, such as AA:BB:CC:DD:EE:FF, is accepted. Matching
		// ignores case.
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
        mCallback = callback;
        PlLog.d(TAG, "API_register_mesh_data_callback");
    }

    /**
     * target register data channel
     * @param type data channel ID
     * @return operation result
     */

    public boolean API_register_mesh_data_channel(byte type) {
        // A channel ID is stored at most once, so registering it twice is harmless.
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
            // The index lookup is needed because remove(type) with a primitive byte would pick
            // remove(int) and treat the channel ID as a list position.
            type_list.remove(type_list.indexOf(type));
        }
        return true;
    }


    private boolean isConnectionReady() {
        // With the check disabled, commands are built and sent whatever connection_st holds.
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
        // Frame: [0]=3, [1..4] broadcast vAddr, [5]=0xFE, [6..9] own vAddr, 10 bytes in all.
        byte[] data = new byte[10];

        if(!isConnectionReady()) {
            return false;
        }

        PlLog.d(TAG, "API_ping_all");

        // The list is emptied before the ping is sent, so it refills only from nodes that answer.
        // Indexes held by callers are no longer valid after this.
        deviceList.clear();

        data[0] = 3;
        System.arraycopy(broadcast_addr, 0, data, 1, 4);
        data[5] = (byte)0xFE;
        System.arraycopy(own_vAddr, 0, data, 6, 4);

        TestLog.writeData(test_func, "#  #   API_ping_all ");
        sendData(data);

        // The timestamp is taken after sending. apiGetMlibVer takes it before sending.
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
        // Shared 11-byte frame: [0]=3, [1..4] target vAddr, [5]=17, [6] sub-command, [7..10] own
        // vAddr, then any parameter bytes from [11].
        byte[] data = new byte[11];

        if (!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        // Old RSSI values are cleared before the request so that only replies to this request fill
        // them again. A broadcast vAddr clears every entry, otherwise only the first match is
        // cleared.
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

        data[0] = 3;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = 17;
        data[6] = 37;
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

        data[0] = 3;
        System.arraycopy(vaddr, 0, data, 1, 4);


        data[5] = 17;
        data[6] = 38;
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

        // Layout: 11-byte header, interval at [11..12], len at [13], content byte count at [14],
        // content from [15]. A 4-byte content gives a 19-byte frame. The count field is a single
        // byte.
        dt = new byte[11 + 4 + data.length];

        dt[0] = 3;
        System.arraycopy(vaddr, 0, dt, 1, 4);

        dt[5] = 17;
        dt[6] = 67;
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

        dt = new byte[12];

        dt[0] = 3;
        System.arraycopy(vaddr, 0, dt, 1, 4);

        dt[5] = 17;
        dt[6] = 68;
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

        dt = new byte[11];

        dt[0] = 3;
        System.arraycopy(vaddr, 0, dt, 1, 4);

        dt[5] = 17;
        dt[6] = 69;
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
        byte[] data = new byte[12];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_set_loglevel " + type);

        data[0] = 3;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = 17;
        data[6] = 39;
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
        byte[] data = new byte[11];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_get_loglevel ");

        data[0] = 3;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = 17;
        data[6] = 40;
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
        byte[] data = new byte[12];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_get_logdata " + enabled);

        data[0] = 3;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = 17;
        data[6] = 41;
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

        // Status strings are reset before the request so that stale values are not mistaken for
        // new replies.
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

        data[0] = 3;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = 17;
        data[6] = 48;
        System.arraycopy(own_vAddr, 0, data, 7, 4);

        sendData(data);

        return true;
    }

   	/**
   	 * This 2-byte packet goes straight to the local link: central when join_mode is 0, peripheral
   	 * when it is 1. Any other join_mode sends nothing but still returns true.
   	 */
   	public boolean apiGetSyncTime() {
        if (!isConnectionReady())
        	return false;
        byte[] data = new byte[2];
        data[0] = 1;
        data[1] = 26;
        if (join_mode == 0){
            PlMeshCentral.getInstance().sendPacket(data);
        } else if (1 == join_mode) {
            PlMeshPeripheral.getInstance().sendBtData(data);
        }
        return true;
    }

   public boolean apiGetMlibVer(byte[] vaddr) {
        byte[] data = new byte[11];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        if(Util.byte_equal(vaddr, broadcast_addr, 0, 4)) {
            for(int i=0; i<deviceList.size(); i++) {
                deviceList.get(i).mlibVer = "";
                // The previous rtt2 moves into rtt and rtt2 restarts at 0 before a new version
                // request. Unlike API_get_rssi, every entry matching the vAddr is reset, not only
                // the first.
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

        data[0] = 3;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = 17;
        data[6] = 36;
        System.arraycopy(own_vAddr, 0, data, 7, 4);

        startTime = System.currentTimeMillis();

        sendData(data);

        return true;
    }

   public boolean apiGetSysResource(byte[] vaddr, boolean enabled) {
        byte[] data = new byte[12];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        // vendorData is reset the same way, and the flag is sent as 1 or 0 at [11].
        if(Util.byte_equal(vaddr, broadcast_addr, 0, 4)) {
            for(int i=0; i<deviceList.size(); i++) {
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

        data[0] = 3;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = 17;
        data[6] = 42;
        System.arraycopy(own_vAddr, 0, data, 7, 4);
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

        data[0] = 3;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = 17;
        data[6] = 44;
        System.arraycopy(own_vAddr, 0, data, 7, 4);
        // Only the low 8 bits of limit are sent. For example, -70 becomes 0xBA.
        data[11] = (byte)limit;

        sendData(data);

        return true;
    }

    public void apiMeshSwitchPrepareRandom() {
        // joinCounter is in [0, 0x0FFFFFFF) and is shared by the prepare and start steps. Call
        // this before apiMeshSwitchPrepare and leave it unchanged until apiMeshSwitchStart, so
        // both frames carry the same value. It stays 0 if this is never called.
        joinCounter = (int)(Math.random() * 0x0FFFFFFF);
    }

    /**
     * Frame layout: [0]=45, [1..4] own vAddr, [5] step 1, [6..9] joinCounter, [10..13] prepareCnt,
     * [14] MAC list byte count, [15..] MAC list. With two MACs (12 bytes), data_length is 27.
     */
    public boolean apiMeshSwitchPrepare(byte[] vaddr, int prepareCnt, byte[] macList) {
        // The 207-byte buffer fits a MAC list of up to 192 bytes. A longer list makes the
        // arraycopy throw. Only the first data_length bytes are handed on.
        byte[] data = new byte[207];

        if(!isConnectionReady() || vaddr == null ||
                (4 != vaddr.length && 6 != vaddr.length) || macList == null) {
            return false;
        }

        PlLog.d(TAG, "apiMeshSwitchPrepare ");

        data[0] = 45;
        System.arraycopy(own_vAddr, 0, data, 1, 4);

        // step 1: prepare
        data[5] = 1;

        Util.int2byte(joinCounter, data, 6);

        // prepare count
        Util.int2byte(prepareCnt, data, 10);

        // mac list length
        data[14] = (byte)macList.length;

        // mac list
        System.arraycopy(macList, 0, data, 15, macList.length);

        short data_length = (short)(15 + macList.length);

        // A 6-byte address is sent through the Bluetooth MAC path and a 4-byte address through the
        // vAddr path. The length check above allows only these two.
        if(6 == vaddr.length) {
            getInstance().API_send_btmac_profile_data(vaddr, data, data_length, (byte) 17);
        } else {
            getInstance().API_send_profile_data(vaddr, data, data_length, (byte) 17);
        }
        return true;
    }

    /**
     * Same header as the prepare step, with step 2 at [5] and the same joinCounter at [6..9].
     * Delay goes at [10] and timeout at [11], so the frame is always 12 bytes.
     */
    public boolean apiMeshSwitchStart(byte[] vaddr, byte delay, byte timeout) {
        byte[] data = new byte[207];

        if(!isConnectionReady() || vaddr == null ||
                (4 != vaddr.length && 6 != vaddr.length)) {
            return false;
        }

        PlLog.d(TAG, "apiMeshSwitchStart " + delay);

        data[0] = 45;
        System.arraycopy(own_vAddr, 0, data, 1, 4);

        // step 2: switch
        data[5] = 2;

        Util.int2byte(joinCounter, data, 6);

        // switch delay and timeout
        data[10] = delay;
        data[11] = timeout;

        short data_length = 12;

        if(6 == vaddr.length) {
            getInstance().API_send_btmac_profile_data(vaddr, data, data_length, (byte) 17);
        } else {
            getInstance().API_send_profile_data(vaddr, data, data_length, (byte) 17);
        }
        return true;
    }

    public boolean apiGetLink(byte[] vaddr) {
        byte[] data = new byte[11];

        if(!isConnectionReady() || vaddr == null || isLengthMismatch(vaddr, 4)) {
            return false;
        }

        // Link lists are emptied before the request so that they are rebuilt from the replies.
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

        data[0] = 3;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = 17;
        data[6] = 64;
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

        data[0] = 3;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = 17;
        data[6] = 80;
        System.arraycopy(own_vAddr, 0, data, 7, 4);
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
        // Unlike the other vAddr commands, bytes [7..10] carry setTime instead of own vAddr. vaddr
        // is not checked here and needs at least 4 bytes, because only its first 4 are copied.
        if (!isConnectionReady())
            return false;
        byte[] data = new byte[15];
        //push the target vaddr
        data[0] = 3;
        System.arraycopy(vaddr, 0, data, 1, 4);

        data[5] = 17;
        data[6] = 70;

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
        // This is always addressed to broadcast. mac needs at least 6 bytes, and only its first 6
        // are copied to [11..16].
        if (!isConnectionReady())
            return false;

        byte[] data = new byte[19];

        data[0] = 3;
        System.arraycopy(broadcast_addr, 0, data, 1, 4);

        data[5] = 17;
        data[6] = 74;
        System.arraycopy(own_vAddr, 0, data, 7, 4);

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

        // The first byte selects firmware or application data, each as a full or block image.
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

        int data_len = 1;

        System.arraycopy(own_vAddr, 0, data, data_len, 4);
        data_len += 4;

        // config enable
        if(isFullImage) {
            data[data_len++] = (byte) (isEnabled ? 1 : 0);
        }

        if(6 == vaddr.length) {
            getInstance().API_send_btmac_profile_data(vaddr, data, (short)data_len, (byte) 22);
        } else {
            getInstance().API_send_profile_data(vaddr, data, (short)data_len, (byte) 22);
        }
        return true;
    }

    public void apiSetFingerPrintEnable(boolean enable) {
        PlLog.d(TAG, "apiSetFingerPrintEnable "+ enable);
        // This only stores the flag and sends nothing to the mesh.
        enableFingerPrint = enable;
    }

    public void apiClearFingerPrint(String deviceType) {
        PlLog.d(TAG, "apiClearFingerPrint "+ deviceType);
        FingerPrint.getInstance().clearFingerPrint(deviceType);
    }

	/**
	 * Same routing as apiGetSyncTime. Nothing is sent for a join_mode other than 0 or 1, yet true
	 * is returned.
	 */
	public boolean apiGetFingerPrint() {
		if (!isConnectionReady())
        	return false;
        byte[] data = new byte[2];
        data[0] = 1;
        data[1] = 66;
        if (join_mode == 0) {
            PlMeshCentral.getInstance().sendPacket(data);
        } else if (1 == join_mode) {
            PlMeshPeripheral.getInstance().sendBtData(data);
        }
        return true;
    }

    /********** Mesh library L2 APIs ********** END */
}
