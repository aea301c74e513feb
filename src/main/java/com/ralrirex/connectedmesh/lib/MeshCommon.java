/*
 * Receives mesh packets from the Bluetooth transport and turns them into library state and app
 * callbacks. processMeshPDU reassembles segmented packets and passes each one to the native
 * processData. It then cuts off a trailing delay block and dispatches by the first byte to the
 * command, response, data-event and log handlers. Those handlers update static fields in
 * MeshService, its device list and DeviceBean entries, and report through MeshService's callback.
 * The static ProcessEvent and sendData route native events and outgoing packets to PlMeshCentral
 * or PlMeshPeripheral according to MeshService.join_mode. The class also keeps per-device types in
 * PlMeshPeripheral.MeshBackupDevList, runs Handler timeouts for fingerprint and log completion,
 * and drives BLE advertising through the adapter given to init.
 */
package com.ralrirex.connectedmesh.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.storage.StoragePingCheck;
import com.ralrirex.connectedmesh.lib.storage.StorageReceiver;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.DeviceLog;
import com.ralrirex.connectedmesh.lib.util.FingerPrint;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.lib.util.UtilLog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

/**
 * One shared instance is returned by getInstance. The segment reassembly buffer, the handler
 * timers and the advertiser are per-instance, so all connected devices share a single reassembly
 * state.
 */
public class MeshCommon {
    

    private static final String TAG = "MeshCommon";
    public int real_mtu = 20;
    static public String MeshRemoteAddr = "";
    /**
     * Values stored in MeshDevice.device_type; MOUSELET is also what getDeviceType returns for a
     * device that is not in the list.
     */
    static final public int DEVICE_TYPE_MOUSELET = 0;
    static final public int DEVICE_TYPE_TIGERKIN = 1;
    /**
     * The only event code ProcessEvent acts on; every other event is just logged.
     */
    static final public int PL_JNI_EVENT_DEVICE_CAPBILITY = 0;
    static final public int PL_JOIN_STATE_IDLE = 0;
    static final public int PL_JOIN_STATE_SCAN = 1;
    static final public int PL_JOIN_STATE_CENTRAL = 2;
    static final public int PL_JOIN_STATE_PERIPHERAL = 3;

    /**
     * Pairs a BluetoothDevice with its device type; the entries live in
     * PlMeshPeripheral.MeshBackupDevList, which setDeviceType and getDeviceType search by address
     * string.
     */
    static public class MeshDevice {
        public BluetoothDevice device;
        public int device_type = DEVICE_TYPE_MOUSELET;
    }
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs it, and
     * construction happens when the class is first initialised, so that thread must have a Looper;
     * the fingerprint and log-finish tasks run on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Created eagerly during class initialisation, together with the Handler above.
     */
    static private MeshCommon instance = new MeshCommon();
    static public MeshCommon getInstance() { return instance; }

    static {
        // Loaded once when the class initialises, before any native method below can be called; if
        // loading fails, the class cannot be initialised at all.
        System.loadLibrary("native-lib");
    }

    /**
     * Linear scan comparing address strings. Every matching entry is updated, so duplicates stay
     * consistent. A device not yet in MeshBackupDevList is ignored, so its type falls back to
     * MOUSELET on lookup. device must not be null.
     */
    static public void setDeviceType(final BluetoothDevice device, final int type) {
        for(int i=0;i< PlMeshPeripheral.MeshBackupDevList.size();i++) {
            if(device.getAddress().equals( PlMeshPeripheral.MeshBackupDevList.get(i).device.getAddress())) {
                PlMeshPeripheral.MeshBackupDevList.get(i).device_type =  type;
            }
        }
    }
    /**
     * Returns the type of the first entry whose address matches, or DEVICE_TYPE_MOUSELET when none
     * does.
     */
    static public int getDeviceType(final BluetoothDevice device){

        for(int i=0;i< PlMeshPeripheral.MeshBackupDevList.size();i++) {
            if(device.getAddress().equals( PlMeshPeripheral.MeshBackupDevList.get(i).device.getAddress())) {
                return PlMeshPeripheral.MeshBackupDevList.get(i).device_type;
            }
        }

        return DEVICE_TYPE_MOUSELET;
    }
    /**
     * For the capability event, bytes 0, 1 and 4 are passed to onProvisionDeviceCapbility as
     * unsigned ints, so data needs at least 5 bytes. length only limits what is logged.
     */
    static void ProcessEvent(short event, byte[] data, int length) {
        PlLog.d(TAG, "jni event " + event + ", " + Util.byte2HexStr(data,0,length));
        if(event == PL_JNI_EVENT_DEVICE_CAPBILITY) {
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onProvisionDeviceCapbility((data[0]&0xff),(data[1]&0xff),(data[4]&0xff));
            }
        }
    }
    /**
     * Routes a packet produced by the native layer. In central mode it goes over the single
     * central link and mac is not used. In peripheral mode the first backup device whose 6-byte
     * address equals mac receives it directly. If none matches, sendBtData without a device is
     * used instead. In any other join mode the packet is only logged. length only affects the log;
     * the whole data array is sent.
     */
    static void sendData(byte[] mac, byte[] data, int length) {

        PlLog.d(TAG, Util.byte2HexStr(mac)+", jni send: " + Util.byte2HexStr_haspace(data, 0, length));

        if(MeshService.getInstance().join_mode == Util.PL_JOIN_MODE_CENTRAL) {
            PlMeshCentral.getInstance().sendPacket(data);
        }else if( Util.PL_JOIN_MODE_PERIPHERAL == MeshService.getInstance().join_mode) {

            for(int i=0;i< PlMeshPeripheral.MeshBackupDevList.size();i++) {
                // Compares the first 6 bytes of mac with the backup device's address converted to
                // bytes by Util.hexStringToBytes.
                if(true == Util.byte_equal(mac, Util.hexStringToBytes(PlMeshPeripheral.MeshBackupDevList.get(i).device.getAddress()),0,6)) {
                    PlMeshPeripheral.getInstance().sendBtData(data,  PlMeshPeripheral.MeshBackupDevList.get(i).device);
                    return;
                }
            }

            // Reached only when no backup device matched mac.
            PlMeshPeripheral.getInstance().sendBtData(data);
        }
    }
    /**
     * Reassembly state for segmented packets. It holds at most 255 payload bytes, the bytes
     * collected so far and the index of the last segment accepted; it is reset on completion, on
     * overflow and whenever a segment with index 1 arrives.
     */
    private byte[] segmentBuffer = new byte[255];
    private int segmentLength = 0;
    private int lastSegmentSeq = 0;

    /**
     * Each segment has a 3-byte header whose byte 2 packs the total segment count in its high
     * nibble and this segment's 1-based index in its low nibble; bytes from 3 on are payload. It
     * returns null until the last segment arrives. Example: three 10-byte packets with byte 2
     * equal to 0x31, 0x32 and 0x33 each add 7 bytes, and the third call returns the 21 joined
     * bytes.
     */
    public byte[] processSegmentPDU(byte[] in) {
        if(in.length < 3) {
            return null;
        }
        // Both nibbles are masked, so num and seq are in the range 0 to 15, and an index of 0 can
        // never equal lastSegmentSeq + 1.
        int num = ((in[2]>>4)&0x0f);
        int seq = ((in[2])&0x0f);
        PlLog.d(TAG, "segment packet, in seq:" + seq + ", local seq:" + lastSegmentSeq);
        // A first segment always starts a new packet, discarding any half-finished one, so a lost
        // tail cannot block later packets.
        if(seq == 1) {
            lastSegmentSeq = 0;
            segmentLength = 0;
        }
        // Only the next expected index is accepted. A repeated or skipped segment returns null and
        // leaves the collected data in place until the next index 1 restarts it.
        if(seq == lastSegmentSeq + 1){

            // The joined payload must fit the 255-byte buffer; otherwise the whole packet is
            // dropped and the state is cleared for the next index 1.
            if(segmentLength + (in.length-3) > segmentBuffer.length) {
                PlLog.e(TAG, "segment packet too long, " + (segmentLength + in.length - 3));
                lastSegmentSeq = 0;
                segmentLength = 0;
                return null;
            }
            System.arraycopy(in, 3, segmentBuffer, segmentLength, in.length-3);
            segmentLength += in.length-3;
            lastSegmentSeq = seq;
            // The packet is complete when this segment's index equals the announced count, for
            // example segment 3 of 3.
            if(num == seq){
                // Copied out at the collected length, so the shared buffer can be reused at once
                // after the state reset below.
                byte[] processed = new byte[segmentLength];
                System.arraycopy(segmentBuffer, 0, processed, 0, segmentLength);
                PlLog.d(TAG, "unsegment ok." + Util.byte2HexStr(processed));
                lastSegmentSeq = 0;
                segmentLength = 0;
                return processed;
            }
        }
        return null;
    }

    /**
     * Entry point for every received packet. It marks devices that send the login command,
     * reassembles segments and decodes through the native processData. After removing a trailing
     * delay block, it dispatches on byte 0. device may be null, in which case a null address is
     * passed on to the native layer.
     */
    public void processMeshPDU(byte[] in, BluetoothDevice device){
        if(in.length == 0)
            return;

        if(MeshService.CMD == in[0] && MeshService.PERIPHERAL_LOGIN == in[1]) {
            // Marking the sender as TIGERKIN makes a later GET_PASSWORD from it skip handleGetPwd;
            // this check runs on the raw bytes before native decoding.
            this.setDeviceType(device, DEVICE_TYPE_TIGERKIN);
        }


        // A segment that does not complete a packet stops here, and a finished one replaces in
        // with the joined payload before decoding.
        if(MeshService.MESH_EVENT == in[0] && MeshService.MESH_EVENT_SEGMENT_PACKET == in[1]){
            in = processSegmentPDU(in);
            if(null == in) {
                PlLog.d(TAG,"segment return");
                return;
            }
        }
        String remoteBtAddr;
        if(null == device) {
            remoteBtAddr = null;
        }else{
            remoteBtAddr = device.getAddress();
        }

        byte[] remoteBtaddrByte = Util.hexStringToBytes(remoteBtAddr);

        // The native layer receives the sender's address bytes and the whole (possibly
        // reassembled) packet. A null or empty result means there is nothing for the Java side to
        // dispatch.
        byte[] processed = processData(remoteBtaddrByte, in, in.length);
        if(null == processed || 0 == processed.length) {

            PlLog.d(TAG,"jni processed: "+ Util.byte2HexStr_haspace(in));
            return;
        }

        // Skips logging of 6-byte sync-time responses, which keep arriving because the
        // GET_SYNC_TIME handler reposts syncTimeTask every 5 seconds.
        if((6 != processed.length) || (MeshService.RESPONSE != processed[0] || MeshService.GET_SYNC_TIME != processed[1])){
            PlLog.d(TAG,processed.length+", mesh recv: "+ Util.byte2HexStr_haspace(processed));
        }


        // strip the trailing 16-byte delay block when it ends with the magic number
        if((processed.length  > 16 )&& Util.byte_equal(MeshService.cmdDelayMagicNum, processed, processed.length - 4, 4)) {
            // Example: a 40-byte packet whose bytes 36 to 39 equal cmdDelayMagicNum is cut to 24
            // bytes. Packets of 16 bytes or less are never cut.
            processed = Arrays.copyOf(processed, processed.length - 16);
            PlLog.d(TAG,processed.length+", sync mesh recv: "+ Util.byte2HexStr_haspace(processed));
        }

        // processed has at least one byte here, because empty results returned above.
        switch(processed[0]){
            case MeshService.CMD:
                process_mesh_cmd(processed, device);
                break;
            case MeshService.RESPONSE:
                process_mesh_response(processed, device);
                break;
            case MeshService.DATA_EVENT:
                // In peripheral mode, flow control is updated before the data event is handled.
                if(Util.PL_JOIN_MODE_PERIPHERAL == MeshService.join_mode){
                    PlMeshPeripheral.getInstance().processFlowControl();
                }

                process_mesh_data_event(processed);
                break;

            case MeshService.MESH_LOG:
                if(MeshService.getInstance().mCallback != null){

                    // Byte 0 is dropped and the rest is handed over with the sender's address, so
                    // this case relies on device being non-null.
                    MeshService.getInstance().mCallback.onMeshLogReceived(device.getAddress(),Arrays.copyOfRange( processed,1,processed.length));
                }
                break;
            default:
                break;
        }
    }
    /**
     * Handles decoded commands, with the sub-command in byte 1.
     */
    private void process_mesh_cmd(byte[] processed, BluetoothDevice device) {
        if (processed.length < 2){
            return;
        }
        switch(processed[1]){

            case MeshService.PERIPHERAL_LOGIN:
                // A login command seen while acting as peripheral is reported to the app as a
                // wrong password.
                if(Util.PL_JOIN_MODE_PERIPHERAL == MeshService.join_mode) {
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusWrongPwd, "");
                    }
                }
                break;
            // Sub-command 2 carries the mesh device count in bytes 8 and 9, low byte first. The
            // handler then requests a time sync and informs the native layer. After stopping
            // group-name updates, it pings all devices, requests a fingerprint or reports the
            // change, depending on the join check and fingerprint state.
            case 2:
            {
                // Example: byte 8 = 0x05 and byte 9 = 0x01 give 0x0105, which is 261 devices.
                MeshService.device_num = ((processed[9] & 0xff) << 8) | (processed[8] & 0xff);
                // A reported count of zero is stored as 1.
                if (MeshService.device_num == 0x0000)
                    MeshService.device_num = 1;
                MeshService.getInstance().apiGetSyncTime();
                meshNumChanged(processed, processed.length);
                PlLog.w(TAG, "mesh dev_num: " + MeshService.device_num);
                UtilLog.writeData(UtilLog.refFormatNowDate() + "#mesh dev_num: " + MeshService.device_num);


                GroupNameManagement.getInstance().stopGroupNameUpdate();
                // While a join check is running, pinging everyone takes priority over the
                // fingerprint and list notification.
                if (MeshJoinMethod.getInstance().getJoinCheckType() != MeshJoinMethod.JOIN_CHECK_TYPE_INIT) {
                    MeshService.getInstance().API_ping_all();
                } else {
                    // The fingerprint is fetched only from the INIT state. Moving to GET stops
                    // repeated count changes from sending a new request, and the 500 ms timer
                    // covers a missing reply.
                    if (MeshService.getInstance().enableFingerPrint && MeshService.getInstance().getFingerPrintState == MeshService.FINGER_PRINT_STATE_INIT) {
                        MeshService.getInstance().getFingerPrintState = MeshService.FINGER_PRINT_STATE_GET;
                        MeshService.getInstance().apiGetFingerPrint();
                        startFingerPrintTimer();
                    } else {
                        MeshService.getInstance().broadcastUpdate(MeshService.MESHINFO_UPDATE, "");
                        if (MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshChanged, "");
                        }
                    }
                }
            }
                break;

            case MeshService.GET_VIRTUAL_ADDR:
                // Copies bytes 2 to 5 into the existing own_vAddr array, so processed must be at
                // least 6 bytes long.
                System.arraycopy(processed, 2, MeshService.own_vAddr, 0, 4);
                PlLog.d("MeshCommon", "get own vaddr " + Util.byte2HexStr(processed,2,6));
                break;

            case MeshService.GET_PASSWORD:
                if(Util.PL_JOIN_MODE_PERIPHERAL == MeshService.join_mode) {
                    // Only devices still typed MOUSELET get a password reply; devices marked
                    // TIGERKIN after a login command are skipped.
                    if(MeshCommon.getInstance().getDeviceType(device) == DEVICE_TYPE_MOUSELET)
                    PlMeshPeripheral.getInstance().handleGetPwd(processed, device);
                    else{
                        PlLog.d(TAG,"skip no encry get pwd");
                    }
                }
                break;

            case MeshService.WELCOME:
                if(Util.PL_JOIN_MODE_PERIPHERAL == MeshService.join_mode) {
                    PlMeshPeripheral.getInstance().handleWelcome(device);
                }
                break;

            case 18:
                // Sub-command 18 is passed on to handleFlowControlPacket, but only in peripheral
                // mode.
                if(Util.PL_JOIN_MODE_PERIPHERAL == MeshService.join_mode){
                    PlMeshPeripheral.getInstance().handleFlowControlPacket(processed,device);
                }
                break;
            default:
                // The sub-command is printed as unsigned hex.
                PlLog.e(TAG, "Unknow CMD "  + Integer.toHexString(processed[1]&0xff) + " "+ Util.byte2HexStr(processed));
                break;

        }

    }
    /**
     * Handles decoded responses to requests, with the response type in byte 1.
     */
    private void process_mesh_response(byte[] processed,BluetoothDevice device) {
        if ((processed.length < 2)){
            PlLog.e(TAG, "process_mesh_response len err " + processed.length);
            return;
        }

        switch(processed[1]) {
            // Bytes 2 to 5 are the mesh's command execution time. The local wall clock at arrival
            // is stored with it as a base, and the next sync is scheduled.
            case MeshService.GET_SYNC_TIME:
                if(processed.length >=6 ) {
                    // Masking keeps the value unsigned: bytes decoded as 0xFFFFFFFF become
                    // 4294967295 rather than -1.
                    MeshService.cmdExecTime = Util.byte2int(processed,2)&0x0ffffffffL;
                    MeshService.systemBaseTime = System.currentTimeMillis();

                    {
                        MeshService service = MeshService.getInstance();
                        // Removing the pending task first keeps at most one syncTimeTask queued, 5
                        // seconds after the latest response.
                        service.mHandler.removeCallbacks(service.syncTimeTask);
                        service.mHandler.postDelayed(service.syncTimeTask, 5000L);

                    }
                }
                break;

            // The 8 fingerprint bytes 2 to 9 are handled as a hex string. In state GET (set when
            // sub-command 2 made the request), a match with the stored fingerprint finishes at
            // once. A mismatch is remembered and waits in WAIT_PING until all devices answer
            // pings. In any other state the value is only reported to the app.
            case MeshService.GET_FINGERPRINT:
                if(processed.length >= 10) {
                    PlLog.w(TAG, MeshService.getInstance().getFingerPrintState + " GET_FINGERPRINT " + Util.byte2HexStr(processed, 2, 10));
                    // Stopped on every fingerprint reply, so the 500 ms timeout cannot override
                    // the state set here.
                    stopFingerPrintTimer();
                    if(MeshService.FINGER_PRINT_STATE_GET == MeshService.getInstance().getFingerPrintState) {
                        if (FingerPrint.getInstance().check(Util.byte2HexStr(processed, 2, 10))) {
                            MeshService.getInstance().getFingerPrintState = MeshService.FINGER_PRINT_STATE_FINISH;
                            FingerPrint.getInstance().load();
                            if (MeshService.getInstance().mCallback != null) {
                                MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                            }

                        } else {
                            // Kept until saveFingerPrint stores it, once the ping count reaches
                            // the device count.
                            fingerPrint = Util.byte2HexStr(processed, 2, 10);
                            MeshService.getInstance().getFingerPrintState = MeshService.FINGER_PRINT_STATE_WAIT_PING;
                            if (MeshService.getInstance().mCallback != null) {
                                MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshChanged, "");
                            }

                        }
                    }else{
                        if (MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onFingerPrintStatus(Util.byte2HexStr(processed, 2, 10));
                        }

                    }
                }
                break;
            case MeshService.SET_MESH:
                // Only while a device is being added: the status byte 2 is reported and the
                // central link is closed.
                if( (3 <= processed.length) && (MeshService.g_is_add_device) && (MeshService.getInstance().mCallback != null) ) {
                    MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, processed[2]);
                    PlMeshCentral.getInstance().disconnect();
                }
                break;

            // Status byte 2 is 0 on success. Any other value leaves the mesh and is reported as
            // the add result.
            case MeshService.SET_MESH_ENCRY:

                if( (3 <= processed.length) && (MeshService.g_is_add_device) ) {

                    if (processed[2] != 0x00) {
                        MeshService.getInstance().libExitMesh();
                        if (MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, processed[2]);
                        }

                    } else {
                        PlLog.w(TAG, "Add success ");
                        // Clearing the flag means any further SET_MESH responses for this add are
                        // ignored by the checks above.
                        MeshService.g_is_add_device = false;
                        // With PlMeshCentral.deviceType 0, the central link is marked ready and
                        // the two-byte packet is sent before the app gets both the add result and
                        // the connection-ready status. Other device types only get the add result.
                        if (PlMeshCentral.deviceType == 0) {

                            MeshService.connection_st = true;
                            PlMeshCentral.getInstance().sendPacket(new byte[]{1, 32});
                            MeshService.getInstance().g_central_joined = true;
                            UtilLog.writeData(UtilLog.refFormatNowDate() + "#Central READY");
                            if (MeshService.getInstance().mCallback != null) {
                                MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, Util.PL_OK);
                                MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusConnectionReady, "");
                            }
                        }else{

                            if (MeshService.getInstance().mCallback != null) {
                                MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, Util.PL_OK);
                            }
                        }

                    }
                }
                break;

            case MeshService.SET_MESH_ENCRY_2:
                if( (3 <= processed.length) && (MeshService.g_is_add_device) ) {
                    // For this variant, status 8 means success, handled like the deviceType 0
                    // branch of SET_MESH_ENCRY. Status 9 carries its failure code in byte 3, and
                    // other values are only logged.
                    if (processed[2] == 8) {
                        PlLog.w(TAG, "Add success ");
                        MeshService.g_is_add_device = false;
                        MeshService.connection_st = true;
                        PlMeshCentral.getInstance().sendPacket(new byte[]{1, 32});
                        MeshService.getInstance().g_central_joined = true;
                        UtilLog.writeData(UtilLog.refFormatNowDate() + "#Central READY");
                        if (MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, Util.PL_OK);
                            MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusConnectionReady, "");
                        }
                    } else if (processed[2] == 9 && processed.length >= 4) {
                        MeshService.getInstance().libExitMesh();
                        if (MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, processed[3]);
                        }
                    } else {
                        PlLog.w(TAG, "Add unknown data ");
                    }
                }
                break;

            case MeshService.CENTRAL_GET_PWD:
                // A password request in this direction is always reported as a wrong password.
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusWrongPwd, "");
                }
                break;
            case MeshService.CENTRAL_LOGIN:
                // Handled only in central mode. Byte 2 of 0 means welcome, 8 means already
                // connected, and anything else is reported as a wrong password.
                if(MeshService.join_mode == Util.PL_JOIN_MODE_CENTRAL) {
                    if (processed.length < 3)
                        break;
                    if (0 == processed[2]) {
                        MeshService.connection_st = true;
                        // libClearList decides whether the device list from an earlier session is
                        // dropped on welcome.
                        if(MeshService.libClearList == true) {
                            MeshService.getInstance().API_get_list().clear();
                        }
                        MeshService.getInstance().broadcastUpdate(MeshService.LOCAL_GATT_SERVER_CONNECTED, "");
                        if (MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusWelcome, "");
                            // The join-method question is raised only when need_ask_join_method is
                            // set and a callback exists.
                            if(MeshService.need_ask_join_method){
                                MeshService.getInstance().mCallback.onJoinMethodAutoSelect(MeshJoinMethod.JOIN_DETECT_ASK,0);
                            }
                        }
                         PlLog.w(TAG, "Central Welcome ");
                        UtilLog.writeData(UtilLog.refFormatNowDate() + "#Central Welcome");
                    } else if (8 == processed[2]) {
                        PlLog.w(TAG, "Already Connected ");
                        if (MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusAlreadyConnected, "");
                        }

                    } else {
                        if (MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusWrongPwd, "");
                        }

                    }
                }
                break;
            default:
                PlLog.w(TAG, "unhandled response");
                break;
        }
    }

    /**
     * Fingerprint from the latest mismatching GET_FINGERPRINT reply, waiting to be saved.
     */
    private String fingerPrint = "";
    /**
     * Removing the pending task first restarts the 500 ms window rather than queueing a second
     * timeout.
     */
    public void startFingerPrintTimer(){
        mHandler.removeCallbacks(fingerPrintTimeoutTask);
        mHandler.postDelayed(fingerPrintTimeoutTask,500);
    }
    public void stopFingerPrintTimer(){
        mHandler.removeCallbacks(fingerPrintTimeoutTask);
    }
    /**
     * Saves whatever the mismatch branch of GET_FINGERPRINT last recorded; it is called once every
     * ping response is in while the state is WAIT_PING.
     */
    public void saveFingerPrint(){
        PlLog.w(TAG, "saveFingerPrint " + fingerPrint);
        FingerPrint.getInstance().save(fingerPrint);
    }
    /**
     * When no fingerprint reply comes within 500 ms, the state moves to FINISH and the app is told
     * the mesh changed, so joining goes on without the fingerprint.
     */
    private Runnable fingerPrintTimeoutTask = new Runnable() {
        public final void run() {
                PlLog.w(TAG, "runableFingerPrintTimeout ");
                MeshService.getInstance().getFingerPrintState = MeshService.FINGER_PRINT_STATE_FINISH;
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshChanged, "");
                }

        }
    };
    /**
     * Fires 1 second after the last log data packet, because each LOG_LEVEL_DATA packet reposts
     * it; onLogDataFinish therefore marks a quiet second, not a count of packets.
     */
    private Runnable logFinishTask = new Runnable() {
        public void run(){
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onLogDataFinish();
            }
        }
    };
    /**
     * Builds a data event as process_mesh_data_event reads it: 3, the 4-byte vaddr, type, payload.
     */
    static public byte[] makeDataEventLocalCmd(byte[] vaddr, byte type, byte[] payload) {
        // Example: a 2-byte payload gives an 8-byte array. vaddr must supply at least 4 bytes.
        byte[] data = new byte[6 + payload.length];
        data[0] = 3;
        System.arraycopy(vaddr, 0, data, 1, 4);
        data[5] = type;
        System.arraycopy(payload, 0, data, 6, payload.length);
        return data;
    }
    /**
     * Data events put a 4-byte vaddr in bytes 1 to 4, the channel in byte 5 and the payload from
     * byte 6. Channels the app registered in type_list go straight to onDataReceived, even when a
     * case below would match. All others are handled here.
     */
    private void process_mesh_data_event(byte[] data) {
        if(data.length < 6) {
            PlLog.e(TAG, "process_mesh_data_event len err " + data.length);
            return;
        }
        byte[] sVaddr =  Arrays.copyOfRange(data,1,5);

        // matched tells receivers whether the vaddr in the packet equals
        // MeshService.broadcast_addr.
        boolean matched = Util.compareVAddr(MeshService.broadcast_addr,sVaddr);
        if( (MeshService.getInstance().mCallback != null)&&(MeshService.getInstance().type_list.contains(data[5]))) {

                byte[] sdk_data = Arrays.copyOfRange(data, 6, data.length);
                MeshService.getInstance().mCallback.onDataReceived(data[5], sdk_data,matched);
        }else{

            switch(data[5]){

                case MeshService.CHANNEL_MAC:
                    // Both channels pass the whole packet, header included, to MeshFunc with
                    // channel numbers 1 and 0.
                    MeshFunc.getInstance().dispatchPacket((byte) 1, data, (short) data.length,matched);
                    break;
                case MeshService.CHANNEL_0:
                    MeshFunc.getInstance().dispatchPacket((byte) 0, data, (short) data.length,matched);
                    break;
                case MeshService.DATA_CHANNEL_PING_RESPONSE:
                    // During a join check a ping reply only counts as received; the device list
                    // and storage checks are left alone.
                    if (MeshJoinMethod.getInstance().getJoinCheckType() != MeshJoinMethod.JOIN_CHECK_TYPE_INIT) {
                        MeshJoinMethod.getInstance().pingReceived();
                        break;
                    }
                    GetPingResponse(data);
                    // the storage sectors a device reports after its 20-byte response, checked against the stored ones
                    if (data.length >= 20) {
                        // The device is looked up by the vaddr at bytes 12 to 15, as
                        // GetPingResponse reads it. An exactly 20-byte reply passes null storage
                        // data.
                        StorageReceiver.handlePingCheck(MeshService.getInstance().API_get_device_by_vaddr(Arrays.copyOfRange(data, 12, 16)),
                                data.length > 20 ? Arrays.copyOfRange(data, 20, data.length) : null, "");
                    }
                    {
                        MeshService.getInstance().broadcastUpdate(MeshService.UPDATE_DEVICE_LIST, "");

                        if (MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                        }

                        // Tested on every ping reply, so once the list size equals the reported
                        // device count, each further reply saves a waiting fingerprint and
                        // restarts the storage check.
                        if(MeshService.getInstance().API_get_list().size() == MeshService.getInstance().API_get_dev_num()){
                            if(MeshService.FINGER_PRINT_STATE_WAIT_PING == MeshService.getInstance().getFingerPrintState ) {
                                saveFingerPrint();
                                MeshService.getInstance().getFingerPrintState = MeshService.FINGER_PRINT_STATE_FINISH;
                            }
                            // every device has answered: fetch the sectors they hold newer
                            StoragePingCheck.getInstance().start();
                        }
                    }
                    break;

                case MeshService.DATA_CHANNEL_OTA_CONFIG:
                {
                    // Status needs 14 bytes: the kind in byte 6, the node vaddr in bytes 7 to 10
                    // and three status bytes 11 to 13, which are written into that node's
                    // vendorData. Unknown nodes are skipped.
                    if(14 <= data.length ) {
                        if (data[6] == MeshService.OTA_CONFIG_CLIENT_STATUS) {
                            byte[] nodeVaddr = Arrays.copyOfRange(data, 7, 11);
                            DeviceBean node = MeshService.getInstance().API_get_device_by_vaddr(nodeVaddr);
                            if ((null != node)) {
                                node.vendorData = "otaClient enable:" + data[11] + ", downloading: " + data[12] + ", percent: " + data[13];
                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                                }
                            }
                        }else if (data[6] == MeshService.OTA_CONFIG_SERVER_STATUS) {
                            byte[] nodeVaddr = Arrays.copyOfRange(data, 7, 11);
                            DeviceBean node = MeshService.getInstance().API_get_device_by_vaddr(nodeVaddr);
                            if ((null != node)) {
                                node.vendorData = "otaServer enable:" + data[11] + ", active: " + data[12] + ", downloadingNum: " + data[13];
                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                                }
                            }

                        }
                    }
                }
                break;

                case MeshService.DATA_CHANNEL_REMOTE_CMD:
                    // sub-command in data[6]
                    if(data.length > 6) {
                        switch(data[6]) {
                            // Busy is reported to the app, or only logged when no callback is set.
                            case MeshService.MESH_COMMAND_MESH_BUSY:
                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusBusy, "");
                                }else{
                                    PlLog.d(TAG,"mesh busy ");
                                }
                                break;
                            case MeshService.MESH_COMMAND_TAG_REPORT:
                                // pkt starts at byte 7: the reporter's 6-byte address comes first,
                                // then 26-byte records. Each record holds a 6-byte address, an int
                                // read at record offset 6, and its last 16 bytes as hex. Example:
                                // a 39-byte packet gives a 32-byte pkt and (32-6)/26 = 1 record; a
                                // partial trailing record is dropped.
                                if(data.length >= 39) {
                                    byte[] pkt = Arrays.copyOfRange(data,7,data.length);
                                    for(int i=0;i<(pkt.length-6)/26;i++) {
                                        if (MeshService.getInstance().mCallback != null) {
                                            MeshService.getInstance().mCallback.onTagReport(Util.byte2BtAddr(pkt, 0, 6), Util.byte2BtAddr(pkt, 6+ i*26, 6+ 6+ i*26), Util.byte2int(pkt,6+6+ i*26), Util.byte2HexStr(pkt, 16+ i*26,6+26+ i*26));
                                        }
                                    }
                                }
                                break;
                            case MeshService.MESH_COMMAND_TAG_FOUND:
                                // pkt starts at byte 7 and holds the reporter's address in 0 to 5,
                                // the found address in 6 to 11 and one value byte at 12, which is
                                // why 20 bytes are required.
                                if(data.length >= 20) {
                                    byte[] pkt = Arrays.copyOfRange(data,7,data.length);
                                    if (MeshService.getInstance().mCallback != null) {
                                        MeshService.getInstance().mCallback.onTagFound(Util.byte2BtAddr(pkt, 0, 6), Util.byte2BtAddr(pkt, 6, 12), pkt[12]);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                case MeshService.DATA_CHANNEL_REMOTE_RESPONSE:
                    // sub-command in data[6]
                    switch(data[6]) {
                        case MeshService.MESH_COMMAND_LOG_RSSI_GET:
                            GetRssiResponse(data);
                            break;
                        case MeshService.MESH_COMMAND_LOG_LEVEL_GET:
                            // Exactly 12 bytes: node vaddr 7 to 10 and level byte 11. The level is
                            // stored as an unsigned decimal string on the node. onLogLevelGet is
                            // called even when the node is unknown.
                            if(data.length == 12) {
                                byte[] nodeVaddr = Arrays.copyOfRange(data, 7, 11);
                                DeviceBean node = MeshService.getInstance().API_get_device_by_vaddr(nodeVaddr);
                                if ((node != null)) {
                                    node.logLevel = "" + (data[11] & 0xff);
                                    if (MeshService.getInstance().mCallback != null) {
                                        MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                                    }

                                }
                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onLogLevelGet(nodeVaddr, data[11]);
                                }
                            }
                            break;
                        case MeshService.MESH_COMMAND_LOG_LEVEL_SET:
                            // Exactly 12 bytes: vaddr 7 to 10 and status byte 11 go to
                            // onLogLevelStatus.
                            if(data.length == 12) {
                                byte[] sVid = Arrays.copyOfRange(data, 7, 11);
                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onLogLevelStatus(sVid, data[11]);
                                }
                            }
                            break;
                        case MeshService.MESH_COMMAND_LOG_LEVEL_DATA:
                            // Layout: a 6-byte id at 7 to 12 (formatted by byte2HexStrInv), log
                            // type at 13, an int time at 14 and the payload length at 18, with the
                            // payload from byte 20. A record is written only if that length equals
                            // data.length - 20; for example, a 10-byte payload needs a 30-byte
                            // packet. Type 1 is written as UTF-8 text, type 2 as hex, and other
                            // types are dropped.
                            if(data.length > 14) {
                                byte logType = data[13];
                                int logTime = Util.byte2int(data, 14);
                                if((data[18]&0xff) == (data.length - 20)) {
                                    if (logType == 0x01) {
                                        DeviceLog.writeData(logTime, Util.byte2HexStrInv(data, 7, 13),Util.FromUtf8(data,20,data.length));
                                    } else if (logType == 0x02) {
                                        DeviceLog.writeData(logTime, Util.byte2HexStrInv(data, 7, 13),Util.byte2HexStr(data,20,data.length));
                                    }
                                }
                                // Rescheduled for every log data packet, even one that was not
                                // written, so the finish callback waits for 1 second without log
                                // data.
                                mHandler.removeCallbacks(logFinishTask);
                                mHandler.postDelayed(logFinishTask,1000);
                            }
                            break;
                        case MeshService.GET_MLIB_VER:
                            {
                                byte[] nodeVaddr = Arrays.copyOfRange(data,7,11);
                                DeviceBean node = MeshService.getInstance().API_get_device_by_vaddr(nodeVaddr);
                                if( (null != node) ) {
                                    // rtt2 is measured from the shared MeshService.startTime, so
                                    // it is only meaningful for the request that set that time.
                                    node.rtt2 = System.currentTimeMillis()-MeshService.startTime;
                                    PlLog.d(TAG,"rtt2 "+node.rtt2);
                                    node.mlibVer = Util.FromUtf8(data,11,data.length);
                                    if (MeshService.getInstance().mCallback != null) {
                                        MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                                    }
                                }
                            }
                            break;
                        case MeshService.GET_SIGN_STATUS:
                            {
                                // The node is found by the 6-byte address at 7 to 12; a zero in
                                // byte 13 is shown as "unsign".
                                byte[] sBtAddr = Arrays.copyOfRange(data,7,13);
                                DeviceBean node = MeshService.getInstance().API_get_device_by_mac(sBtAddr);
                                if( (null != node) ) {
                                    node.signStatus = data[13] == 0 ? "unsign":"signed";
                                    if (MeshService.getInstance().mCallback != null) {
                                        MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                                    }
                                }
                            }
                            break;
                        case MeshService.GET_LINK:
                            {
                                // Links are appended to the first list entry's linkList without
                                // clearing it first, so repeated replies add more entries.
                                DeviceBean node = MeshService.getInstance().API_get_list().get(0);
                                PlLog.w(TAG, "get link " + data.length + " " + (node != null));
                                if( (null != node) && data.length >= 8 ) {
                                    // first half of the table holds vaddrs, second half their sc vaddrs
                                    int half = (data.length - 8) / 8;
                                    // The count in byte 7 is capped at half, so the loop never
                                    // reads past the packet even if that count is larger.
                                    int linkCount = Math.min(data[7] & 0xff, half);
                                    String linkText = "size " + linkCount + "\n";
                                    for(int i = 0; i < linkCount; i++) {
                                        DeviceBean.QuickLink link = new DeviceBean.QuickLink();
                                        link.vaddr = Util.byte2HexStrInv(data, i * 4 + 8, (i + 1) * 4 + 8);
                                        link.scVaddr = Util.byte2HexStrInv(data, (i + half) * 4 + 8, (i + half + 1) * 4 + 8);
                                        node.linkList.add(link);
                                        linkText = linkText + "(" + link.vaddr + ", " + link.scVaddr + ")\n";
                                    }
                                    PlLog.w(TAG, "link " + linkText);
                                    if (MeshService.getInstance().mCallback != null) {
                                        MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                                    }
                                }
                            }
                            break;
                        case MeshService.SET_LINK_ENABLE:
                            // Only logged; no state changes.
                            PlLog.w(TAG,"link enable" + data[11]);
                            break;
                        case MeshService.PUBLISH_FINGERPRINT:
                            {
                                PlLog.w(TAG,"PUBLISH_FINGERPRINT ");
                            }
                            break;
                        case MeshService.MESH_COMMAND_BEACON_CONFIG:
                            // Gives the app the vaddr at 7 to 10 and byte 11 as an unsigned value.
                            if(data.length >= 12) {
                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onBeaconConfig(Arrays.copyOfRange(data, 7, 11), data[11] & 0xff);
                                }
                            }
                            break;
                        case MeshService.MESH_COMMAND_BEACON_START:
                            // Same layout as the beacon config reply: vaddr at 7 to 10 and an
                            // unsigned byte at 11.
                            if(data.length >= 12) {
                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onBeaconStart(Arrays.copyOfRange(data, 7, 11), data[11] & 0xff);
                                }
                            }
                            break;
                        case MeshService.MESH_COMMAND_BEACON_CHECK:
                            // Passes the vaddr at 7 to 10, byte 11, the short at 12 to 13 and byte
                            // 14. Bytes from 16 on are added only when the packet has at least 17
                            // bytes, otherwise null. Byte 15 is not passed on.
                            if(data.length >= 15) {
                                if (MeshService.getInstance().mCallback != null) {
                                    if (data.length >= 17) {
                                        MeshService.getInstance().mCallback.onBeaconCheck(Arrays.copyOfRange(data, 7, 11), data[11] & 0xff, Util.byte2short(data, 12), data[14] & 0xff, Arrays.copyOfRange(data, 16, data.length));
                                    } else {
                                        MeshService.getInstance().mCallback.onBeaconCheck(Arrays.copyOfRange(data, 7, 11), data[11] & 0xff, Util.byte2short(data, 12), data[14] & 0xff, null);
                                    }
                                }
                            }
                            break;
                        case MeshService.SYS_RESOURCE_CHECK:
                            // The three shorts at 11, 13 and 15 and the hex of bytes 17 to 20 are
                            // written into the node's vendorData.
                            if(data.length >= 21) {
                                byte[] nodeVaddr = Arrays.copyOfRange(data,7,11);
                                DeviceBean node = MeshService.getInstance().API_get_device_by_vaddr(nodeVaddr);
                                if( (null != node) ) {
                                    node.vendorData = "resource: total: " + Util.byte2short(data,11) + ", free: " + Util.byte2short(data,13) + ", max: " + Util.byte2short(data,15) + ", time: " + Util.byte2HexStr(data,17,21);
                                    if (MeshService.getInstance().mCallback != null) {
                                        MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");

                                    }
                                }
                            }
                            break;
                        case MeshService.SEARCH_OUT_OF_RSSI_LIMIT:
                            // Needs vaddr 7 to 10, bytes 11 and 12, a value at 13 to 14, an
                            // address at 15 to 20 and byte 21. The node's address loses its
                            // colons, and nothing is reported when the vaddr is unknown.
                            if(data.length >= 22) {
                                DeviceBean node = MeshService.getInstance().API_get_device_by_vaddr(Arrays.copyOfRange(data, 7, 11));
                                if (MeshService.getInstance().mCallback != null && null != node) {
                                    MeshService.getInstance().mCallback.onOutOfRssiLimitDeviceFound(node.btAddrStr.replace(":", ""), Util.byte2HexStrInv(data, 15, 21), Util.byte2short2int(data, 13), data[11], data[12], data[21]);
                                }
                            }
                            break;
                        case MeshService.MESH_SWITCH:
                            // Reports the address at 12 to 17 with byte 11 and the result byte 18.
                            if(data.length >= 19) {
                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onMeshSwitchResult(Util.byte2BtAddr(data, 12, 18),data[11],data[18]);
                                }
                            }
                            break;
                        case MeshService.DISABLE_MESH:
                            // Reported as a deletion with the constant 1, the vaddr at 7 to 10 and
                            // the status byte 11.
                            if(data.length >= 12) {
                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onDeviceDeleted((byte) 1,Arrays.copyOfRange(data, 7, 11),data[11]);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    // Channels with no handler are only logged, with the channel as unsigned hex.
                    PlLog.d(TAG, "ignore channel " + Integer.toHexString(data[5]&0xff) + " "+Util.byte2HexStr(data));
                    break;
            }
        }

    }
    /**
     * Reads the device MAC at 6 to 11, the vaddr at 12 to 15 and the version fields at 16 to 19.
     * rtt is the time since MeshService.startTime. A known address has its vaddr, rtt and online
     * flag updated; a new one is added. Returns 1 when handled and 0 when the packet is shorter
     * than 20 bytes.
     */
    public int GetPingResponse(byte[] data) {
        if(data.length < 20){
            return 0;
        }
        byte[] btAddr = new byte[6];
        System.arraycopy(data, 6, btAddr, 0, 6);
        String devMac = Util.byte2BtAddr(btAddr, 0, 6);

        long rtt = System.currentTimeMillis()-MeshService.startTime;

        byte[] vAddr = new byte[4];
        System.arraycopy(data,12,vAddr,0,4);


        // In peripheral mode the peripheral side sees the reply before the device list is updated.
        if(Util.PL_JOIN_MODE_PERIPHERAL == MeshService.getInstance().join_mode){
            PlMeshPeripheral.getInstance().handlePingResponse(devMac,vAddr);

        }

        for(int i = 0;i< MeshService.getInstance().API_get_list().size();i++){
            DeviceBean node = MeshService.getInstance().getDeviceBeanFromList(i);
            if(node == null ) {
                continue;
            }
            // Matched by formatted address string. Only the first match is updated, and the list
            // is re-sorted because rtt may affect the ordering.
            if(node.getBtAddrStr().equals(devMac)){
                System.arraycopy(data,12,vAddr,0,4);
                node.setvAddr(vAddr);
                node.setRtt(rtt);
                node.online = true;
                Collections.sort(MeshService.getInstance().API_get_list());
                return 1;
            }
        }
        DeviceBean addNode = new DeviceBean();
        addNode.setvAddr(vAddr);
        // Bytes 16 and 17 form a number with the low byte first, and bytes 18 and 19 a dotted
        // pair. Example: 0x02, 0x01, 3, 4 gives "258 3.4".
        addNode.ver = String.valueOf((((data[17] & 0xff)<<8) | (data[16] & 0xff))) + " " + String.valueOf(data[18]) + "." + String.valueOf(data[19]);

        addNode.setBtAddrStr(devMac);
        addNode.setRtt(rtt);
        addNode.online = true;
        MeshService.getInstance().API_get_list().add(addNode);
        // Re-sorted after each insertion, so the list stays ordered by DeviceBean's compareTo.
        Collections.sort(MeshService.getInstance().API_get_list());
        PlLog.d(TAG, "ping response received, size:" + MeshService.getInstance().API_get_list().size() + ", rtt   " + rtt);
        TestLog.writeData(MeshService.getInstance().test_func,"#  #   @@ping_resp in "+ rtt +"ms, list size: " + MeshService.getInstance().API_get_list().size() + "/" + MeshService.getInstance().device_num  );
        return 1;
    }

    /**
     * Layout: vaddr at 7 to 10, the device's signed RSSI at 11, a child MAC at 12 to 17 and the
     * child's RSSI at 18. Only the first device with that vaddr is updated, and unknown vaddrs are
     * ignored without notice.
     */
    public void GetRssiResponse(byte[] data) {
        byte[] vAddr = new byte[4];
        System.arraycopy(data,7,vAddr,0,4);
        byte rssi = data[11];
        byte[] mac = new byte[6];
        System.arraycopy(data, 12,mac,0,6);
        String childRssi = Util.byte2Btaddr(mac)+" "+data[18];

        for(int i=0;i<MeshService.getInstance().API_get_list().size();i++) {
            DeviceBean ptr = MeshService.getInstance().getDeviceBeanFromList(i);
            if((ptr == null) )
                continue;
            if(true == Util.byte_equal(vAddr, ptr.getvAddr(),0,4)) {
                ptr.setting_rssi = rssi;
                // A child entry is recorded only when any of the last three MAC bytes is nonzero.
                // Entries are appended each time, with no check for duplicates.
                if(0 != mac[5] || 0 != mac[4] || 0 != mac[3]){
                    ptr.child_rssi_list.add(childRssi);
                }
                                    
                PlLog.d(TAG, "rssi:"+ptr.setting_rssi+", child:"+ptr.child_rssi_list);
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onSettingRssiGot(ptr.btAddrStr,rssi);
                }
                break;
            }
        }
    }

    /**
     * Low-latency mode and high power. A timeout of 0, which startIBeaconAdvertise passes, means
     * advertising has no time limit in the Android API.
     */
    private AdvertiseSettings createAdvSettings(boolean connectable, int timeoutMillis)
    {
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        builder.setConnectable(connectable);
        builder.setTimeout(timeoutMillis);
        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        return builder.build();
    }

    /**
     * The manufacturer data is a flow-control flag byte (0xc1 when enabled, else 0xc0), then 0xff,
     * the id and the payload, added under manufacturer id 0. The 32-byte buffer allows at most 29
     * payload bytes; a longer payload makes ByteBuffer.put throw.
     */
    private AdvertiseData createAdvertiseData(byte[] payload,byte manufacturer_id) {
        ByteBuffer dataBuffer;
        dataBuffer = ByteBuffer.allocate(32);
        dataBuffer.clear();
        if(MeshService.getInstance().flow_control_enable == true)
        dataBuffer.put((byte) 0xc1);
        else
            dataBuffer.put((byte) 0xc0);
        dataBuffer.put((byte) 0xff);
        dataBuffer.put(manufacturer_id);
        for(int i=0;i< payload.length;i++) {
            dataBuffer.put(payload[i]);
        }
        // flip sets the limit to the bytes written and the position to 0, so exactly 3 + payload
        // bytes are copied. Example: a 5-byte payload gives 8 bytes.
        dataBuffer.flip();
        byte[] manufacturerData = new byte[dataBuffer.limit()];
        dataBuffer.get(manufacturerData, dataBuffer.position(), dataBuffer.limit());
        AdvertiseData.Builder settings = new AdvertiseData.Builder();
        settings.addManufacturerData(0, manufacturerData);
        return settings.build();
    }

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Must be called before advertising; without an adapter, startIBeaconAdvertise reports error
     * 101 and returns.
     */
    public void init(BluetoothAdapter bta){
        bluetoothAdapter = bta;
    }


    /**
     * Reports 0 on success or the Android error code on failure. The same object is passed to
     * stopAdvertising, which uses it to identify the advertisement to stop.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback()
    {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect)
        {
            PlLog.d(TAG,"AdvertiseCallback onStartSuccess");
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onAdvertiseCallback(0);
            }
        }
    
        @Override
        public void onStartFailure(int errorCode)
        {
            PlLog.e(TAG, "AdvertiseCallback onStartFailure errorCode="+errorCode);
            if (MeshService.getInstance().mCallback != null) {
             MeshService.getInstance().mCallback.onAdvertiseCallback(errorCode);
            }
        }
    };
    private BluetoothLeAdvertiser bleAdvertiser;
    /**
     * Starts connectable, untimed advertising of data. It reports 101 when init has not been
     * called, 102 when Bluetooth is off and 103 when no advertiser is available; 102 and 103 can
     * both be reported for one call.
     */
    public void startIBeaconAdvertise(byte[] data, byte manufacturer_id) {
        // Any manufacturer id other than the raw discoverable one cancels the pending
        // discoverable-control timeout.
        if (MeshService.ADV_NORMAL_DISCOVERABLE_RAW != manufacturer_id) {
            MeshService.getInstance().clearDiscoverableControlTimeout();
        }
        if (this.bluetoothAdapter == null) {
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onAdvertiseCallback(101);
            }
            PlLog.e(TAG,"mBTAdapter is null.");
            return;
        }
        if (this.bleAdvertiser == null) {
            // The advertiser is fetched once and cached, but only after a lookup that returns
            // non-null.
            this.bleAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        }
        if (!bluetoothAdapter.isEnabled() && MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onAdvertiseCallback(102);
        }
        if ((bleAdvertiser == null) || (!bluetoothAdapter.isEnabled())) {
            if ((MeshService.getInstance().mCallback != null) && (bleAdvertiser == null)) {
                MeshService.getInstance().mCallback.onAdvertiseCallback(103);
            }
            PlLog.e(TAG,"mBTAdvertiser = null. can't use mesh function.");
            return;
        }
        else {
            if (manufacturer_id == MeshService.ADV_PHONE) {
                // Advertising as a phone resets the peripheral's app connection status before
                // advertising starts.
                PlMeshPeripheral.getInstance().peripheralAppConnectionStatus=0;
            }
            this.bleAdvertiser.startAdvertising(createAdvSettings(true, 0), createAdvertiseData(data, manufacturer_id), this.advertiseCallback);

        }
    }

    public void stopAdvertise() {
        // A no-op when advertising was never set up or Bluetooth is off.
        if((bleAdvertiser == null)||(!bluetoothAdapter.isEnabled())) {
            return;
        }

        PlLog.d(TAG,"stopAdvertise");
        bleAdvertiser.stopAdvertising(this.advertiseCallback);
    }
    /**
     * Native methods implemented in the library loaded by the static block.
     */
    native public String helloFromJNI();

    native public  byte[] genCreateData(byte[] data, int length);
    native public  byte[] genCreateDataCidPid(byte[] data, int cid, int pid);

    native public  void provisionInit(byte[] serialized, int len);
    native public  void provisionOobInput(byte[] input, int len);
    native public  void provisionSetOOb(int outputOOB, int inputOOB, int algorithms, byte[]publicKey,int publicKeyLen);
    native public  byte[] sendEncry(byte[] dest, byte[] data, int length);
    /**
     * Called by processMeshPDU with the sender's address bytes. It returns the decoded packet, or
     * null or an empty array when there is nothing for the Java dispatch.
     */
    native public  byte[] processData(byte[] mac, byte[] data, int length);
    native public  void setHomeidPassword(byte[] home_id, byte[] pwd);
    native public  void setHomeidVariablePassword(byte[] home_id, byte[] pwd,int pwd_len);
    /**
     * Sub-command 2 passes it the full decoded command packet and its length.
     */
    native public  void meshNumChanged(byte[] data, int len);
    native public  void meshExited();
    native public  void deviceDisconnected(byte[] mac);

}
