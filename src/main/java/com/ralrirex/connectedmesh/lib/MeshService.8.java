package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.HandleStatus;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>mesh在android上的服务类</h1>
 */
public class MeshService extends Service {
    private static final String TAG;

    public static final byte[] broadcast_addr;
    public static final byte[] broadcast_mac_addr;
    public static byte[] own_vAddr;
    public static boolean libClearList;
    public static boolean libCaclStatus;
    public static String gRxMeshID;
    public static String gTxMeshID;
    public MeshCallback mCallback;
    private Context context;
    /**
     * bluetooth
     */
    private BluetoothAdapter bluetoothAdapter;
    private boolean connectionCheckEnabled = true;
    public Handler mHandler=new Handler();
    private boolean discoverableActive;
    private Runnable discoverableStopTask2;
    Runnable delayedExitTask;

    public int sceneRecall(byte[] dst, int groupList, byte sceneId, int setList, int delay, byte opMode, boolean ack, byte[] meshId) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        short units = genUnitMask(groupList);
        // A 4-byte broadcast destination is swapped for broadcast_mac_addr before sending. Any
        // other dst is passed through as given.
        if (dst != null && 4 == dst.length && Util.byte_equal(dst, broadcast_addr, 0, 4)) {
            MeshFunc.getInstance().sendUnitControl(broadcast_mac_addr, units, sceneId, setList, delay, ack, opMode, false, null, meshId);
        } else {
            MeshFunc.getInstance().sendUnitControl(dst, units, sceneId, setList, delay, ack, opMode, false, null, meshId);
        }

        return Util.PL_OK;
    }

    /**
     * Frame is 5 header bytes, the 4-byte own_vAddr, then data, so data may be at most 198 bytes
     * to fit the 207-byte buffer. Null data returns the same code as not being joined.
     */
    public int oneCmdMultiControl(byte[] data) {
        byte[] buffer = new byte[207];
        if (!isConnectionReady() || data == null) return Util.PL_MESH_NOT_JOINED;
        buffer[0] = 3;
        buffer[1] = 7;
        buffer[2] = 0;
        buffer[3] = 0;
        buffer[4] = 0x01;

        System.arraycopy(MeshService.own_vAddr, 0, buffer, 5, 4);
        System.arraycopy(data, 0, buffer, 5 + 4, data.length);
        API_send_profile_data(MeshService.broadcast_addr, buffer, (short)(data.length + 5 + 4),  (byte) 32);

        // The same frame is also handed to dispatchPacket after a 6-byte zero gap, so meshData
        // needs 207 + 6 = 213 bytes. The length passed counts that gap.
        byte[] meshData = new byte[213];// 前面预留6字节头
        System.arraycopy(buffer, 0, meshData, 6, 5 + 4 + data.length);
        MeshFunc.getInstance().dispatchPacket((byte) 0, meshData, (short) (5 + 4 + data.length + 6), false);
        return Util.PL_OK;
    }

    public int multiControl(byte[] data) {
        byte[] buffer = new byte[207];
        if (!isConnectionReady() || data == null) return Util.PL_MESH_NOT_JOINED;
        // Differs from oneCmdMultiControl only in this first byte.
        buffer[0] = 4;
        buffer[1] = 7;
        buffer[2] = 0;
        buffer[3] = 0;
        buffer[4] = 0x01;

        System.arraycopy(MeshService.own_vAddr, 0, buffer, 5, 4);
        System.arraycopy(data, 0, buffer, 5 + 4, data.length);
        API_send_profile_data(MeshService.broadcast_addr, buffer, (short)(data.length + 5 + 4),  (byte) 32);

        byte[] meshData = new byte[213];// 前面预留6字节头
        System.arraycopy(buffer, 0, meshData, 6, 5 + 4 + data.length);
        MeshFunc.getInstance().dispatchPacket((byte) 0, meshData, (short) (5 + 4 + data.length + 6), false);
        return Util.PL_OK;
    }

    public int getBatterCache(byte[] dst) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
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
        MeshFunc.getInstance().setMacWithType(dst, addr, (byte) 3, false, (byte) 0x00);
        return Util.PL_OK;
    }

    public int startRemoteBeacon(byte[] dst, byte mode, short interval, byte[] meshId){
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().setPayloadWithId(dst, mode, interval, meshId);
        return Util.PL_OK;
    }

    public int getMeshBeacon(byte[] meshId) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().getMeshBeacon(meshId, false, (byte) 0x00);
        return Util.PL_OK;
    }

    public int setMeshBeacon(byte[] dst, byte val, short mesh_factory_code, byte mesh_mode, byte[] meshid, byte[] meshPassowrds, byte withId) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().setMeshConfig(dst, val, mesh_factory_code, mesh_mode, meshid, meshPassowrds, withId, false, (byte) 0x00);
        return Util.PL_OK;
    }

    public int setReconfigKeepSetting(byte[] dst){
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendControlPacket(dst, 1, (short) 120, null, 0, false, 0);
        return Util.PL_OK;
    }
    //for send data
    public int sendDeviceConfigChanged(byte[] data) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Always broadcast. Null data is sent with length 0.
        MeshFunc.getInstance().sendControlPacket(broadcast_addr, 1, (short) 1411, data, (short) (data != null ? data.length : 0), false, 0);
        return Util.PL_OK;
    }

    public int getIpInfo(byte[] dst) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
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
        MeshFunc.getInstance().setIpDHCP(dst, status);
        return Util.PL_OK;
    }

    public int setIpStatic(byte[] dst, byte[] ip, byte serverIp) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().setIpStatic(dst, ip, serverIp);
        return Util.PL_OK;
    }

    public int channelOnoffSet(byte channel, byte iValue, byte[] dst) {
        if (!isConnectionReady()) return Util.PL_MESH_NOT_JOINED;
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
        // Subtracting 32768 and casting back to short flips bit 15, e.g. 0x8001 goes out as 0x0001
        // and 0x0001 as 0x8001.
        MeshFunc.getInstance().sendChannelControl(model, (short) (opcode-32768), data, data == null ? 0 : data.length, dst);
        return Util.PL_OK;
    }


    //--------------------------------------APP setting

    /**
     * 设置单个灯开关状态
     */
    public boolean setDeviceOnoff(String mac, int unit, byte onOff) {
        return applyDeviceStatus(mac, genUnitMask(unit), 2, new byte[]{onOff});
    }

    public boolean setDeviceLevel(String mac, int unit, int level) {
        byte[] payload = new byte[2];
        short unit_mask = genUnitMask(unit);
        Util.short2byte((short)level, payload, 0);
        return applyDeviceStatus(mac, unit_mask, 3, payload);
    }

    /**
     * Same as the five-argument form with deltaUV 0.
     */
    public boolean setDeviceCtl(String mac, int unit, int level, int temperature) {
        byte[] payload = new byte[6];
        short unit_mask = genUnitMask(unit);
        Util.short2byte((short)level, payload, 0);
        Util.short2byte((short)temperature, payload, 2);
        Util.short2byte((short)0, payload, 4);
        return applyDeviceStatus(mac, unit_mask, 4, payload);
    }

    public boolean setDeviceCtl(String mac, int unit, int level, int temperature, int deltaUV) {
        byte[] payload = new byte[6];
        short unit_mask = genUnitMask(unit);
        Util.short2byte((short)level, payload, 0);
        Util.short2byte((short)temperature, payload, 2);
        Util.short2byte((short)deltaUV, payload, 4);
        return applyDeviceStatus(mac, unit_mask, 4, payload);
    }

    public boolean setDeviceHsl(String mac, int unit, int light, int hue, int saturation) {
        byte[] payload = new byte[6];
        short unit_mask = genUnitMask(unit);
        Util.short2byte((short)light, payload, 0);
        Util.short2byte((short)hue, payload, 2);
        Util.short2byte((short)saturation, payload, 4);
        return applyDeviceStatus(mac, unit_mask, 5, payload);
    }

    /**
     * The group is wrapped in a one-element list with unit mask 0 and handled by HandleStatus.
     */
    public void setGroupOnoff(int group, byte onOff) {
        List<Integer> vAddr_lst = new ArrayList<Integer>();
        byte[] data = new byte[]{onOff};
        vAddr_lst.add(group);
        HandleStatus.getInstance().groupControlHandler(vAddr_lst, (short)0, data);
    }

    public boolean setDeviceSceneToggle(String mac, int unit, short sceneId) {
        DeviceBean bean = getDeviceByMac(mac);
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

    /**
     * Returns -1 when the device or unit is missing, which cannot be told apart from a stored
     * scene id of -1.
     */
    public short getDeviceSceneToggle(String mac, int unit) {
        DeviceBean bean = getDeviceByMac(mac);
        if (null != bean
                && bean.unitInfoList.size() > unit
                ) {
            return bean.unitInfoList.get(unit).sceneToggle;
        } else {
            PlLog.d(TAG, "getDeviceSceneToggle not found " + mac);
            return -1;
        }
    }

    /**
     * Only updates the cached DeviceBean; nothing is sent. Unit mask bits at or past
     * unitInfoList.size() are ignored. An unknown functionId is logged but still returns true.
     */
    private boolean applyDeviceStatus(String mac, short unit_mask, int functionId, byte[] payload) {
        DeviceBean bean = getDeviceByMac(mac);
        if (null == bean) {
            PlLog.d(TAG, "setDeviceStatus not found " + mac);
            return false;
        }

        switch (functionId) {
            case 2: {
                if (payload == null || payload.length == 0) {
                    PlLog.d(TAG, "setDeviceStatus len err " + functionId);
                    return false;
                }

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
                int level = Util.byte2short2int(payload, 0);
                for(int unit=0; unit<bean.unitInfoList.size(); ++unit) {
                    if (Util.isBitSet(unit_mask, unit)) {
                        // A level of 0 keeps the remembered level and lightness and only marks the
                        // unit off, so a later on restores the previous brightness.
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

                int level = Util.byte2short2int(payload, 0);
                int temperature = Util.byte2short2int(payload, 2);
                int deltaUV = Util.byte2short2int(payload, 4);
                for(int unit=0; unit<bean.unitInfoList.size(); ++unit) {
                    if (Util.isBitSet(unit_mask, unit)) {
                        // Records CTL as the unit's active mode. Hue and saturation stay as they
                        // were.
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

                int level = Util.byte2short2int(payload, 0);
                int hue = Util.byte2short2int(payload, 2);
                int saturation = Util.byte2short2int(payload, 4);
                for(int unit=0; unit<bean.unitInfoList.size(); ++unit) {
                    if (Util.isBitSet(unit_mask, unit)) {
                        // Records HSL as the unit's active mode. CTL values stay as they were.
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
                PlLog.d(TAG, "setDeviceStatus unHandled " + functionId);
                break;
            }
        }

        return true;
    }

    public void setDataTransmitByBLE(boolean enable) {
        connectionCheckEnabled = enable;
        Log.e(TAG, "setDataTransmitByBLE " + enable);
    }

    public boolean getDataTransmitByBLE() {
        return connectionCheckEnabled;
    }

    public void setDataTransmitMeshID(String meshID) {
        gTxMeshID = meshID;
    }

    /**
     * gRxMeshID is set before processing so handlers can read which mesh the packet came from.
     * This form clears it.
     */
    public void appLayerRecvData(byte[] receiveData) {
        gRxMeshID =  "";
        MeshCommon.getInstance().processMeshPDU(receiveData, null);
    }

    public void appLayerRecvData(byte[] receiveData, String meshID) {
        gRxMeshID = meshID;
        MeshCommon.getInstance().processMeshPDU(receiveData, null);
    }

    public void setlibClearList(boolean status) {
        libClearList = status;
    }

    public boolean getlibCaclStatus() {
        return libCaclStatus;
    }

    public void setlibCaclStatus(boolean status) {
        libCaclStatus = status;
    }

    public void groupNameManagementEnable(boolean enable) {
        GroupNameManagement.getInstance().group_management_enable = enable;
    }

    public void groupNameManagementClear(String meshId) {
        GroupNameManagement.getInstance().clearMeshGroupNameInfo(meshId);
    }

    public void groupNameManagementClear(String meshId, int group) {
        GroupNameManagement.getInstance().clearMeshGroupNameInfo(meshId, group);
    }

    public GroupNameManagement.MeshGroupNameInfo groupNameManagementGet(String meshId) {
        return GroupNameManagement.getInstance().getMeshGroupNameInfo(meshId);
    }
    //for send data
    public boolean API_send_profile_data(byte[] dst, byte[] data, short len, byte timeOut) {
        if (!isConnectionReady() ||
                dst == null ||
                isLengthMismatch(dst,4)
                || data == null) {
            Log.e(TAG, "API_send_profile_data fail");
            return false;
        }
        byte[] m_tx_data = new byte[len+6];
        m_tx_data[0] = 3;
        System.arraycopy(dst, 0, m_tx_data, 1, 4);
        m_tx_data[5] = timeOut;
        System.arraycopy(data, 0, m_tx_data, 6, len);
        sendData(m_tx_data);
        return true;
    }

    /**
     * Addressed to the mesh broadcast address with sub-type 20. The 6-byte dst and timeOut follow
     * at offsets 6 and 12, then data from offset 13, giving len + 13 bytes in all.
     */
    public boolean API_send_btmac_profile_data(byte[] dst, byte[] data, short len, byte timeOut) {
        if (!isConnectionReady() ||
                dst == null ||
                isLengthMismatch(dst,6)
                || data == null) {
            Log.e(TAG, "API_send_btmac_profile_data fail");
            return false;
        }
        PlLog.d(TAG, "API_send_btmac_profile_data " + Util.byte2HexStr(dst) + " " + Util.byte2HexStr(data, 0, len));
        byte[] m_tx_data = new byte[len + 7+6];
        m_tx_data[0] = 3;
        System.arraycopy(broadcast_addr, 0, m_tx_data, 1, 4);
        m_tx_data[5] = 20;
        System.arraycopy(dst, 0, m_tx_data,6, 6);
        m_tx_data[12] = timeOut;
        System.arraycopy(data, 0, m_tx_data, 13,len);
        sendData(m_tx_data);
        return true;
    }

    /**
     * Derives a parent address from own_vAddr, read as an int. When Util.isBitSet reports bit 1
     * set, the result is the same value with that bit cleared. Otherwise the address is treated as
     * sixteen 2-bit fields.
     */
    public int getParentVaddr() {
        int parentId = Util.byte2int(own_vAddr) ;
        if (Util.isBitSet(parentId, 1)) {
            parentId = Util.clearBit(parentId, 1);
        } else {
            // The mask keeps whole fields from the low end up to the first 00 field, then drops
            // the last non-zero field before it. For 0x35 (fields 01, 01, 11, 00) the mask becomes
            // 0x0F and the parent is 0x05. If the lowest field is already 00 the mask stays 0 and
            // the result is 0. If no field is 00 the value comes back unchanged.
            int mask = 0;
            for (int i = 0; i < 16; i++) {
                if (((parentId >> (i * 2)) & 0x03) == 0x00) {
                    mask = (mask & (~(0x03 << ((i - 1) * 2))));
                    break;
                } else {
                    mask |= 0x03 << (i * 2);
                }
            }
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

    private void checkLocationMode() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        int gpsIsOn;

        try {
            // If LOCATION_MODE is missing, the fallback reports 1 when either the GPS or the
            // network provider is enabled, else 0.
            gpsIsOn = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            gpsIsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? 1 : 0;
        }

        // discoverableActive is cleared before posting, so the stop task is queued once per
        // activation. gpsIsOn is only logged.
        if (discoverableActive && mCallback != null) {
            discoverableActive = false;
            mHandler.postDelayed(discoverableStopTask2, 300);
            PlLog.d(TAG, "gps " + gpsIsOn);
        }
    }

    /**
     * Removing before posting keeps at most one pending exit task. Each call restarts the 5-second
     * wait.
     */
    final void resetTimer() {
        mHandler.removeCallbacks(delayedExitTask);
        mHandler.postDelayed(delayedExitTask, 5000);
    }

    /**
     * With the top bit clear, unit is an index and becomes a single bit, e.g. 3 gives 0x0008.
     * Indexes 16 to 31 fall outside the short and give 0. With the top bit set, the value is taken
     * as a ready mask and only its low 16 bits are kept, so -1 selects all 16 units.
     */
    public short genUnitMask(int unit) {

        int level_mask = (0x80000000&unit);
        if (level_mask == 0) {
            return (short)(1 << unit);
        } else {
            return (short)unit;
        }
    }

    public void init(boolean enable, int flags) {
    }

    /**
     * -1 has bit 30 set but is still excluded, so it never counts as units mode.
     */
    public boolean isUnitsMode(int unit) {
        int level_mask = (0x40000000&unit);
        if (-1==unit
                || level_mask==0
                ) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Hands the running service to clients bound in the same process.
     */
    public class LocalBinder extends Binder {
        private MeshService service;

        public LocalBinder() {
            service = MeshService.this;
        }

        public MeshService getMesh() {
            return service;
        }
    }
}
