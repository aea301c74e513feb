package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.FingerPrint;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import java.util.Arrays;

public class MeshService extends Service {
    private static final String TAG;
    public boolean g_central_joined = false;

    public static boolean connection_st;
    public static int device_num;
    public static int join_mode;
    public static int join_state;

    public String btMac;

    public static byte[] variablePwd;
    public static byte[] homeid;
    public static byte[] pwd;
    public static final byte[] broadcast_mac_addr;
    private byte pwmStatusChannel = (byte) 0xB0;

    public static boolean flow_control_enable;
    public static boolean g_is_add_device;
    public static String g_add_device_str;
    public static int deviceAddLevel;

    public static boolean need_ask_join_method;
    public int getFingerPrintState = 0;

    public Handler mHandler = new Handler();

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;

    /**
     * Callback for joining mesh
     */
    public MeshCallback mCallback;

    public String API_get_mesh_homeid_from_scan(String hex_str, byte[] rsp_data) {
        byte[] beacon_rssi = Util.hexStringToBytesInv(hex_str);

        // Requires the decoded scan bytes to hold at least 6 entries. Either of two 3-byte
        // signatures at indexes 3..5 is accepted; anything else returns null.
        if ((((105 == beacon_rssi[3]) && (-107 == beacon_rssi[4]) && (0 == beacon_rssi[5])) ||
                (((-41 == beacon_rssi[3]) && (-84 == beacon_rssi[4])) && (-16) == beacon_rssi[5]))) {
            // The loop reads up to rsp_data[i + 6] with i up to 6, so rsp_data needs at least 13
            // bytes. The first matching header wins.
            for (int i = 0; i < 7; i++) {
                byte reconnect_head = flow_control_enable ? (byte) 0xC1 : (byte) 0xC0;

                // -1 is 0xFF as a signed byte. The header is 0xC1 with flow control and 0xC0
                // without.
                if ((reconnect_head == rsp_data[i]) && (-1 == rsp_data[i + 1]))
                    if ((rsp_data[i + 2] == (byte) 0x82) || (rsp_data[i + 2] == 0x01) || (rsp_data[i + 2] == 0x02)) {
                        byte[] homeid = new byte[4];
                        homeid[0] = rsp_data[i + 3];
                        homeid[1] = rsp_data[i + 4];
                        homeid[2] = rsp_data[i + 5];
                        homeid[3] = rsp_data[i + 6];
                        return String.valueOf(Util.byte2int(homeid));
                    }
            }
        }
        return null;
    }

    public boolean API_set_mesh_info(byte[] input_homeid, byte[] input_pwd, byte rssi) {
        if(isLengthMismatch(input_homeid, 4) || isLengthMismatch(input_pwd, 4)) {
            return false;
        }

        //把homeid和pwd以及rssi中输入的homeid，pwd和rssi信息放在本地
        PlLog.d(TAG, "API_set_mesh_info homeid:" + Util.byte2HexStr(input_homeid) + ", rssi:" + rssi);
        // Copies into the existing static arrays rather than replacing them, so every MeshService
        // instance sees the new values.
        System.arraycopy(input_homeid, 0, homeid, 0, 4);
        System.arraycopy(input_pwd, 0, pwd, 0, 4);
        pwmStatusChannel = rssi;
        // Clearing the variable password makes genRemoteBeaconMeshSetDataLongPwd return null until
        // apiSetVariablePwdMeshInfo is called again.
        variablePwd = null;
        g_central_joined = false;//得到新的pwd，连接的中心未加入

        // MeshCommon receives the new values before group names and fingerprints are re-keyed by
        // the hex homeid.
        MeshCommon.getInstance().setHomeidPassword(homeid, pwd);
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

        if(isLengthMismatch(input_homeid, 4)) {
            return false;
        }

        if(input_pwd == null || input_pwd.length < 4) {//可变密码空的或者小于四位
            return false;
        }

        //把homeid和pwd以及rssi中输入的homeid，pwd和rssi信息放在本地
        PlLog.d(TAG, "API_set_mesh_info homeid:" + Util.byte2HexStr(input_homeid) + ", rssi:" + rssi);
        System.arraycopy(input_homeid, 0, homeid, 0, 4);
        // Copied so later changes to the caller's array do not alter the stored password.
        variablePwd = new byte[input_pwd.length];
        System.arraycopy(input_pwd, 0, variablePwd, 0, input_pwd.length);
        pwmStatusChannel = rssi;
        // The fixed password is zeroed. API_get_mesh_info and the genMeshSetData variants then
        // carry zeros in the password bytes.
        pwd[0] = 0;
        pwd[1] = 0;
        pwd[2] = 0;
        pwd[3] = 0;
        g_central_joined = false;//得到新的pwd，连接的中心未加入

        MeshCommon.getInstance().setHomeidVariablePassword(homeid, variablePwd, variablePwd.length);
        GroupNameManagement.getInstance().initMeshGroupNameInfo(Util.byte2HexStr(homeid));
        FingerPrint.getInstance().initMeshFingerPrint(Util.byte2HexStr(homeid));
        return true;
    }

    public byte[] API_get_mesh_info() {
        // Only the fixed 4-byte pwd is returned, never variablePwd.
        byte[] rsp_arr = new byte[8];//返回8个字节的homeid和固定pwd
        System.arraycopy(homeid, 0, rsp_arr, 0, 4);
        System.arraycopy(pwd, 0, rsp_arr, 4, 4);
        return rsp_arr;
    }

    /**
     * Advertise with a beacon mesh set data for joining mesh
     */
    public void API_create_mesh() {
        // Plain layout: 0-3 homeid, 4-7 pwd, 8 pwmStatusChannel, advertised with type 0x0D.
        byte[] mesh_set_data = new byte[9];
        System.arraycopy(homeid, 0, mesh_set_data, 0, 4);
        System.arraycopy(pwd, 0, mesh_set_data, 4, 4);
        mesh_set_data[8] = pwmStatusChannel;
        MeshCommon.getInstance().startIBeaconAdvertise(mesh_set_data, (byte) 0x0D);
        PlLog.d(TAG, "API_create_mesh");
    }

    /**
     * Output is 11 bytes: 0-7 encrypted homeid+pwd, 8 pwmStatusChannel, 9-10 checksum. The
     * checksum sums the plain bytes, not the encrypted ones. Example: homeid 01 02 03 04 with pwd
     * 05 06 07 08 gives 36 (0x0024). The maximum of 8*255 = 2040 fits a short.
     */
    public byte[] genMeshSetData() {
        byte[] crypt_data = new byte[8];
        byte[] aimings_code = new byte[11];//8个字节加密后的homeid和pwd 和 1个字节pwmStatusChannel 和 2个字节的校验和
        System.arraycopy(homeid, 0, crypt_data, 0, 4);
        System.arraycopy(pwd, 0, crypt_data, 4, 4);

        byte[] crypt_result = MeshCommon.getInstance().genCreateData(crypt_data, 8);
        if(crypt_result == null) {
            PlLog.e(TAG, "genMeshSetData fail");
            return null;
        }

        System.arraycopy(crypt_result, 0, aimings_code, 0, 8);
        aimings_code[8] = pwmStatusChannel;

        int checksum = 0;
        for(int i = 0; i < 8; i++)
            checksum += crypt_data[i] & 0xFF;

        Util.short2byte((short)checksum, aimings_code, 9);

        return aimings_code;
    }

    /**
     * Unencrypted: 0-3 homeid, 4-7 pwd, 8-11 zero. It carries no channel byte and no checksum.
     */
    public byte[] genMeshSetDataNoSecurity()
    {
        int aimings_code_len = 4 + 4 + 4; //4 homeid, 4 pwd, 4 zero
        byte[] aimings_code = new byte[aimings_code_len];

        System.arraycopy(homeid, 0, aimings_code, 0, 4);
        System.arraycopy(pwd, 0, aimings_code, 4, 4);
        byte[] afill = Util.hexStringToBytes("00000000");
        System.arraycopy(afill, 0, aimings_code, 8, 4);

        return aimings_code;
    }

    public static boolean peripheral_stop_adv_after_welcome = false;
    public byte[] genRemoteBeaconMeshSetData(byte[] tail_data) {

        byte[] mesh_set_data = genMeshSetData();
        if(mesh_set_data == null)
            return null;

        // With the 11-byte set data and no tail this is 18 bytes, and adv_data[0] becomes 17.
        byte[] adv_data = new byte[6 /*always */ + 1 /*length of ad_Type */ + mesh_set_data.length + (tail_data == null ? 0 : tail_data.length)];

        // The length byte counts everything after itself, as a BLE AD structure requires.
        adv_data[0] = (byte) (adv_data.length - 1);

        adv_data[1] = (byte) 0xFF; //means manufacturer defined!

        short manu_id = 1465;
        Util.short2byte(manu_id, adv_data, 2);

        manu_id = (short) 0xFFC0;
        Util.short2byte(manu_id, adv_data, 4);

        adv_data[6] = 0x21;
        System.arraycopy(mesh_set_data, 0, adv_data, 7, mesh_set_data.length);

        if(tail_data != null)
            System.arraycopy(tail_data, 0, adv_data, 7 + mesh_set_data.length, tail_data.length);

        PlLog.w(TAG, "genRemoteBeaconMeshSetData " + Util.byte2HexStr(adv_data));

        return adv_data;
    }

    public byte[] genRemoteBeaconMeshSetDataLongPwd() {

        // 6+1+6+2+16 = 31 bytes, so adv_data[0] is 30. Layout: 1 is 0xFF, 2-5 ids, 6 is 0x23, 7-12
        // broadcast mac, 13-14 0x8E2A, 15-30 two encrypted 8-byte blocks.
        byte[] adv_data = new byte[6 /*always */ + 1 /*length of ad_Type */ + 6 /*broadcast mac */ + 2 + 16/*encrypted homeid + pwd + rssi + check sum */];

        byte[] crypt_data = new byte[16];//获取16个字节的加密码
        byte[] crypt_result;
        // Only an 8-byte variable password fits the 16-byte block. apiSetVariablePwdMeshInfo
        // accepts other lengths, which then make this return null.
        if(variablePwd == null || 8 != variablePwd.length) {//可变密码为空或者不等于8个字节
            return null;
        }

        adv_data[0] = (byte) (adv_data.length - 1);

        adv_data[1] = (byte) 0xFF; //means manufacturer defined!

        short manu_id = 1465;
        Util.short2byte(manu_id, adv_data, 2);

        manu_id = (short) 0xFFC0;
        Util.short2byte(manu_id, adv_data, 4);

        adv_data[6] = 0x23;

        System.arraycopy(broadcast_mac_addr, 0, adv_data, 7, 6);

        short adv_type_len = (short) 0x8E2A;
        Util.short2byte(adv_type_len, adv_data, 13);

        // crypt_data layout: 0-3 homeid, 4-11 variablePwd, 12 pwmStatusChannel, 13-14 checksum of
        // bytes 0-12, 15 left zero. The maximum 13*255 = 3315 fits a short.
        System.arraycopy(homeid, 0, crypt_data, 0, 4);
        System.arraycopy(variablePwd, 0, crypt_data, 4, variablePwd.length);
        crypt_data[12] = pwmStatusChannel;

        int checksum = 0;
        for(int i = 0; i < 13; i++)
            checksum += crypt_data[i] & 0xFF;

        Util.short2byte((short)checksum, crypt_data, 13);


        // The two halves go through separate 8-byte calls. Either result failing to be exactly 8
        // bytes aborts with null.
        crypt_result = MeshCommon.getInstance().genCreateData(crypt_data, 8);//得到加密后8个字节的信息

        if(crypt_result == null || 8 != crypt_result.length)
            return null;

        System.arraycopy(crypt_result, 0, adv_data, 15, 8);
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
        byte[] mesh_set_data = genMeshSetData();
        if(mesh_set_data == null)
            return;

        PlLog.w(TAG, "encry adv create mesh:" + Util.byte2HexStr(mesh_set_data));
        MeshCommon.getInstance().startIBeaconAdvertise(mesh_set_data, (byte) 0x21);
    }

    public byte[] genMeshSetData(short company_id, short product_id) {
        byte[] crypt_data = new byte[8];
        byte[] aimings_code = new byte[11];//8个字节加密后的homeid和pwd 和 1个字节channel 和 2个字节的校验和
        System.arraycopy(homeid, 0, crypt_data, 0, 4);
        System.arraycopy(pwd, 0, crypt_data, 4, 4);

        // Masking keeps a negative short from sign-extending. Unmasked, company_id (short)0xFFC0
        // would become 0xFFFFFFC0 and wipe out product_id. Example: company 0x1234, product 0x5678
        // gives 0x56781234.
        int cid_pid_data = ((product_id & 0xFFFF) << 16) | (company_id & 0xFFFF);
        PlLog.e(TAG, "cidpid " + Integer.toHexString(cid_pid_data) + ", " + Integer.toHexString(product_id) + ", " + Integer.toHexString(product_id & 0xFFFF)
                +", " + Integer.toHexString((product_id & 0xFFFF) << 16) +", " + Integer.toHexString(company_id | ((product_id & 0xFFFF) << 16)));
        byte[] crypt_result = MeshCommon.getInstance().genCreateDataCidPid(crypt_data, 8, cid_pid_data);
        if(crypt_result == null) {
            PlLog.e(TAG, "genMeshSetData fail");
            return null;
        }

        System.arraycopy(crypt_result, 0, aimings_code, 0, 8);
        aimings_code[8] = pwmStatusChannel;

        int checksum = 0;
        for(int i = 0; i < 8; i++)
            checksum += crypt_data[i] & 0xFF;

        Util.short2byte((short)checksum, aimings_code, 9);

        return aimings_code;
    }

    public void API_create_mesh_encry(short company_id, short product_id) {
        byte[] mesh_set_data = genMeshSetData(company_id, product_id);
        if(mesh_set_data == null)
            return;

        PlLog.w(TAG, "encry adv create mesh:" + Util.byte2HexStr(mesh_set_data));
        MeshCommon.getInstance().startIBeaconAdvertise(mesh_set_data, (byte) 0x24);
    }

    /**
     * Appends 5 bytes to the 11-byte set data: 11-12 the value 23, 13 the low 8 bits of GroupAdd,
     * 14-15 0xFFFF.
     */
    public void API_create_mesh_with_groupAdd(int GroupAdd) {

        byte[] mesh_set_data = genMeshSetData();
        if((mesh_set_data != null && 11 == mesh_set_data.length)) {
            byte[] mesh_set_data_6byte = new byte[11 + 5];
            System.arraycopy(mesh_set_data, 0, mesh_set_data_6byte, 0, 11);
            short mac_add_len = 23;
            Util.short2byte(mac_add_len, mesh_set_data_6byte, 11);

            mesh_set_data_6byte[13] = (byte) GroupAdd;
            short cmd_type = (short)0xFFFF;
            Util.short2byte(cmd_type, mesh_set_data_6byte, 14);

            PlLog.w(TAG, "encry adv create mesh with_groupAdd" + GroupAdd + Util.byte2HexStr(mesh_set_data_6byte));
            MeshCommon.getInstance().startIBeaconAdvertise(mesh_set_data_6byte, (byte) 0x21);
        } else {
            PlLog.e(TAG, "genMeshSetData fail " + (null == mesh_set_data ? "null" : mesh_set_data.length));
            return;
        }
    }

    public void clearDiscoverableControlTimeout() {
        mHandler.removeCallbacks(discoverableStopTask);
    }

    private Runnable discoverableStopTask = new Runnable() {
        @Override
        public void run() {
            MeshCommon.getInstance().stopAdvertise();
            PlLog.d(TAG, "discoverableControl stop");
        }
    };

    private byte advType = 0;

    public void discoverableControl(byte[] macAddr, short time, byte[] mesh_set_data) {

        // Layout: 0-5 macAddr (at least 6 bytes), 6 sequence, 7-8 time, 9 onward mesh_set_data. A
        // null mesh_set_data throws here.
        byte[] adv_data = new byte[9 + mesh_set_data.length];

        System.arraycopy(macAddr, 0, adv_data, 0, 6);
        adv_data[6] = advType;
        advType++;
        // 0xFF is skipped as a sequence value
        if((byte) 0xFF == advType)
            advType = (byte)0xFE;
        Util.short2byte(time, adv_data, 7);
        System.arraycopy(mesh_set_data, 0, adv_data, 9, mesh_set_data.length);

        // The previous stop task is cancelled and advertising stopped before rescheduling, so
        // every call gets a full 1000 ms. Advertising stops after 1000 ms whatever time holds;
        // time only travels in the payload.
        clearDiscoverableControlTimeout();
        MeshCommon.getInstance().stopAdvertise();
        mHandler.postDelayed(discoverableStopTask, 1000);
        MeshCommon.getInstance().startIBeaconAdvertise(adv_data, (byte) 0x23);
        PlLog.d(TAG, "discoverableControl " + Util.byte2HexStr(adv_data));
    }


    /**
     * Connects to the device with the given address to add it to the mesh
     *
     * @param scan_result device address
     */
    public void API_add_device(String scan_result) {

        // Returns before touching the add-device state. getRemoteDevice throws
        // IllegalArgumentException for a malformed address.
        if(bluetoothAdapter == null) {
            PlLog.e(TAG, "API_add_device fail, adapter null");
            return;
        }

        // These are static, so a second call replaces a pending target.
        g_is_add_device = true;
        g_add_device_str = scan_result;
        deviceAddLevel = 0;

        API_central_connect_dev(bluetoothAdapter.getRemoteDevice(scan_result));
    }

    public void API_add_device(String scan_result, int add_level) {

        if(bluetoothAdapter == null) {
            PlLog.e(TAG, "API_add_device fail, adapter null");
            return;
        }

        g_is_add_device = true;
        g_add_device_str = scan_result;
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
        // Types 0 and 2 always pass no password. Other types return silently when password is
        // null.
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
        // A null oob throws here.
        PlLog.d(TAG, "apiSetOob len:" + oob.length);
        MeshCommon.getInstance().provisionOobInput(oob, oob.length);
    }

    public void API_exit_create_mesh() {
        MeshCommon.getInstance().stopAdvertise();
    }

    public static final byte[] exit_cmd;

    private Runnable centralJoinTimeoutTask;

    public void clear_central_join_timeout() {
        mHandler.removeCallbacks(centralJoinTimeoutTask);
    }

    /**
     * Starts detecting the join method, leaving the mesh first when connected
     */
    public int API_join_mesh_method_detect() {
        PlLog.e(TAG, "API_join_mesh_method_detect enter  " + MeshJoinMethod.getInstance().getJoinCheckType());

        // When connected, the mesh is left first and detection starts with a 500 delay instead of
        // 0.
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

        // Method 0 joins as central, like 2, but flags that the join method still has to be asked.
        // Unknown methods return PL_INTERNAL_ERR.
        if(0 == MeshJoinMethod.join_method)
            need_ask_join_method = true;
        else
            need_ask_join_method = false;

        if((2 == MeshJoinMethod.join_method) || (0 == MeshJoinMethod.join_method))
            API_central_join_mesh();
        else if(1 == MeshJoinMethod.join_method) {
            // This is the only place in this class that sets the flag to true.
            peripheral_stop_adv_after_welcome = true;
            API_peripheral_join_mesh();
        } else
            return Util.PL_INTERNAL_ERR;

        return Util.PL_OK;
    }

    private Runnable autoJoinTask;

    public void API_auto_rejoin_mesh() {
        PlLog.w(TAG, "API_auto_rejoin_mesh");

        // Cancelling first keeps repeated calls from queueing more than one rejoin 300 ms after
        // the exit.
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
        return API_central_join_mesh();
    }

    public int API_central_join_mesh() {
        PlLog.w(TAG, "API_central_join_mesh " + connection_st);
        g_is_add_device = false;

        if (connection_st == false) {//未连接
            if (mCallback != null)
                mCallback.onMeshStatusChanged(13, "");
            join_state = 1;
            API_scan_connectable_dev(true);
            // Unlike API_join_mesh, this cancels the join timeout without posting a new one.
            mHandler.removeCallbacks(centralJoinTimeoutTask);
            if (mCallback != null)
                mCallback.onMeshStatusChanged(0, "");
            getFingerPrintState = 0;
            return Util.PL_OK;
        }
        return Util.PL_BT_ALREADY_CONNECTED;
    }

    public int API_peripheral_join_mesh() {
        PlLog.w(TAG, "API_peripheral_join_mesh " + connection_st);
        g_is_add_device = false;

        if (false == connection_st) {//未连接

            PlMeshPeripheral.getInstance().printConnected(bluetoothManager);
            if (mCallback != null)
                mCallback.onMeshStatusChanged(13, "");

            PlMeshPeripheral.getInstance().init();
            join_mode = 1;
            byte[] adv_data = new byte[10];
            System.arraycopy(homeid, 0, adv_data, 0, 4);

            // btMac must decode to at least 6 bytes, which fill adv_data 4-9 after the homeid.
            byte[] MacData=Util.hexStringToBytes(btMac);

            System.arraycopy(MacData, 0, adv_data, 4, 6);

            MeshCommon.getInstance().stopAdvertise();
            // Advertising is stopped, then the calling thread is blocked for 100 ms before
            // restarting.
            Util.sleep(100);
            MeshCommon.getInstance().startIBeaconAdvertise(adv_data, (byte) 5);
            if (mCallback != null)
                mCallback.onMeshStatusChanged(11, "");
            getInstance();
            PlLog.d(TAG, "API_peripheral_join_mesh: " + join_state);
            getFingerPrintState = 0;
            return Util.PL_OK;
        }
        PlLog.d(TAG, "API_peripheral_join_mesh fail, connected");
        return Util.PL_BT_ALREADY_CONNECTED;
    }

    private Runnable peripheralJoinTask;
    public void API_peripheral_rejoin_mesh() {
        PlLog.w(TAG, "API_peripheral_rejoin_mesh");
        mHandler.removeCallbacks(peripheralJoinTask);
        if (connection_st) {
            libExitMesh();
            mHandler.postDelayed(peripheralJoinTask, 300);
        } else {
            API_peripheral_join_mesh();
        }
    }

    private Runnable centralJoinTask;

    public void API_rejoin_mesh() {
        PlLog.w(TAG, "API_rejoin_mesh");
        // Unlike the other rejoin methods, this leaves the mesh even when not connected.
        libExitMesh();
        mHandler.removeCallbacks(centralJoinTask);
        mHandler.postDelayed(centralJoinTask, 300);
    }

    public int API_join_mesh() {
        PlLog.w(TAG, "API_join_mesh " + connection_st);
        g_is_add_device = false;

        if (connection_st == false) {//未连接
            // The timeout is 8000 ms once a central join has succeeded, otherwise 3000 ms.
            int timeout = g_central_joined ? 8000 : 3000;
            PlLog.d(TAG, "API_join_mesh " + timeout);
            join_state = 1;
            if (mCallback != null)
                mCallback.onMeshStatusChanged(0, "");
            API_scan_connectable_dev(true);
            mHandler.removeCallbacks(centralJoinTimeoutTask);
            mHandler.postDelayed(centralJoinTimeoutTask, timeout);
            return Util.PL_OK;
        }
        PlLog.e(TAG, "API_join_mesh fail, connected");
        return Util.PL_BT_ALREADY_CONNECTED;
    }

    Runnable delayedExitTask;

    /**
     * Pending rejoin and delayed-exit tasks are cancelled first so none fires after leaving.
     * Scanning stops and device_num resets for any join_mode.
     */
    public void libExitMesh() {
        mHandler.removeCallbacks(centralJoinTask);
        mHandler.removeCallbacks(delayedExitTask);

        if (1 == join_mode) {
            PlMeshPeripheral.getInstance().peripheralAppConnectionStatus = 1;
            API_exit_cmd();
            PlLog.d(TAG, "API_exit_mesh peripheral");
        } else if (0 == join_mode) {
            PlLog.d(TAG, "API_exit_mesh central");
            join_state = 0;
            PlMeshCentral.getInstance().disconnect();
        }
        PlMeshCentral.getInstance().startScan(false, 0);

        MeshService.device_num = 0;
    }

    public void API_exit_mesh() {
        PlLog.w(TAG, "API_exit_mesh ");

        // Fingerprint state is saved before the connection is dropped.
        FingerPrint.getInstance().saveStatus();
        libExitMesh();
    }

    private Runnable homeidShareTimeoutTask;

    public void stopRunableShareHomeid() {
        MeshCommon.getInstance().stopAdvertise();
        mHandler.removeCallbacks(homeidShareTimeoutTask);
    }

    /**
     * These parameters shadow the static homeid and pwd. Layout: F0 FA, homeid, pwd, 0x01. The
     * timeout is 5000 ms.
     */
    public void API_adv_homeid(byte[] homeid, byte[] pwd) {
        byte[] adv_data = new byte[11];
        adv_data[0] = (byte) 0xF0;
        adv_data[1] = (byte) 0xFA;
        System.arraycopy(homeid, 0, adv_data, 2, 4);
        System.arraycopy(pwd, 0, adv_data, 6, 4);
        adv_data[10] = 0x01;
        MeshCommon.getInstance().startIBeaconAdvertise(adv_data, (byte) 0x0C);

        scanShareHomeIdResult(true, false);
        mHandler.removeCallbacks(homeidShareTimeoutTask);
        mHandler.postDelayed(homeidShareTimeoutTask, 5000);

        PlLog.d(TAG, "adv homeid: " + Util.byte2HexStr(adv_data));
    }

    public void API_exit_cmd() {//发送退出网络的连接
        MeshCommon.getInstance().stopAdvertise();

        // exit_cmd goes to every backup device first, then to the default connection.
        for (int i = 0; i < PlMeshPeripheral.MeshBackupDevList.size(); i++) {
            PlMeshPeripheral.getInstance().sendBtData(exit_cmd, PlMeshPeripheral.MeshBackupDevList.get(i).device);
            Log.d(TAG, "exit back" + PlMeshPeripheral.MeshBackupDevList.get(i).device.getAddress());
        }
        PlMeshPeripheral.getInstance().sendBtData(exit_cmd);
        MeshService.device_num = 0;
    }
}
