package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Public entry points for mesh scene, light mode, group, name and sensor commands. Every method
 * first checks isConnectionReady() and returns PL_MESH_NOT_JOINED without sending anything if that
 * fails. PL_OK only means the call was handed to MeshFunc; it never depends on any reply from a
 * device. Group variants pass a null mac and a zero unit mask, with the group flag and index in
 * place of a single device.
 */
public class MeshService extends Service {
    private static final String TAG;

    private BluetoothAdapter bluetoothAdapter;

    /*******************
    * External APIs APIs - scene
    *****************/

    // add a scene
    public int sceneAddWithParameterGroup(byte devIndex, byte rep, int destUnitAddr, byte[] mask, int sceneId, short transition, byte delay) {
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // The group form of scene store passes a null mac and a zero first mask, with the group
        // flag true and devIndex as the group index.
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
        // The unit index is converted into the short destination mask that MeshFunc expects. The
        // per-device scene, group and sensor calls all take this mask, not the raw index.
        short dstUnitMask = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendSceneRegGet(mac, dstUnitMask, false, 0);
        return Util.PL_OK;
    }
    // Read Scene Status by Group
    public int  sceneRegGetGroup(byte devIndex){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // This is the group read of scene registers: no mac, a zero mask, and devIndex used as the
        // group index.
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
        short dstUnitMask = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendSceneIndexCommand(mac, dstUnitMask, sceneIndex, false, 0);
        return Util.PL_OK;
    }
    // Read the Status of a Scene by Group
    public int  sceneStatusGetGroup(byte devIndex, int sceneIndex){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendSceneIndexCommand(null, (short)0, sceneIndex, true, devIndex);
        return Util.PL_OK;
    }

    // Recall a Scene
    public int sceneRecall(byte[] mac, int unitIndex, byte rep, int sceneId, int level, byte delay){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short dstUnitMask = genUnitMask(unitIndex);
        // This matches sceneRecallAuto except for the sixth argument, which is false here and true
        // there.
        MeshFunc.getInstance().sendSceneRecall(mac, dstUnitMask, rep, sceneId, level, false, delay, false, null, null);
        return Util.PL_OK;
    }
    // Recall a Scene by Group
    public int sceneRecallGroup(byte group, byte rep, int sceneId, int level, byte delay){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        List<Integer> groups = new ArrayList<Integer>();
        // The byte is widened with its sign kept. A group passed as (byte)200 is stored as -56,
        // not 200, whereas setGroups masks with 0xff.
        groups.add((int)group);
        MeshFunc.getInstance().sendSceneRecall(null, (short)0, rep, sceneId, level, false, delay, true, groups, null);
        return Util.PL_OK;
    }

    // Recall a Scene for several Groups
    public int sceneRecallGroups(List<Integer> groups, byte rep, int sceneId, int level, byte delay){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // The caller's list is handed straight to MeshFunc, not copied here.
        MeshFunc.getInstance().sendSceneRecall(null, (short)0, rep, sceneId, level, false, delay, true, groups, null);
        return Util.PL_OK;
    }
    // Recall a Scene Automatically
    public int sceneRecallAuto(byte[] mac, int unitIndex, byte rep, int sceneId, int level, byte delay){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short dstUnitMask = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendSceneRecall(mac, dstUnitMask, rep, sceneId, level, true, delay, false, null, null);
        return Util.PL_OK;
    }
    // Recall a Scene by Group Automatically
    public int sceneRecallAutoGroup(byte group, byte rep, int sceneId, int level, byte delay){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        List<Integer> groups = new ArrayList<Integer>();
        // As in sceneRecallGroup, the byte is widened with its sign, so (byte)200 goes into the
        // list as -56.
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
        // Toggle goes through sendSyncSceneCommand rather than sendSceneRecall, with its flag
        // fixed to true.
        MeshFunc.getInstance().sendSyncSceneCommand(mac, dstUnitMask, rep, sceneId, level, true, delay, false, (byte)0);
        return Util.PL_OK;
    }
    // Toggle a Scene by Group
    public int sceneToggleGroup(byte group, byte rep, int sceneId, int level, byte delay){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendSyncSceneCommand(null, (short)0, rep, sceneId, level, true, delay, true, group);
        return Util.PL_OK;
    }

    // Custom API
    public int advancedSceneGet(byte[] mac){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().advancedSceneGet(mac);
        return Util.PL_OK;
    }
    public int advancedSceneControl(byte[] mac, byte[] data){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().advancedSceneControl(mac, data);
        return Util.PL_OK;
    }

    public int advancedSceneGetChanged(byte[] mac) {
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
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
        MeshFunc.getInstance().lightModeConfigGet(mac);
        return Util.PL_OK;
    }
    // Set Light Mode Configuration
    public int lightModeConfigSet(byte[] mac, byte modeId, byte type, List<DeviceBean.LightModePoint> lightModePoints, byte repeat){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // The per-device form passes false and group 0. The group form below passes a null mac,
        // true and the group byte.
        MeshFunc.getInstance().sendLightModeConfig(mac, modeId, type, lightModePoints, repeat, false, (byte)0);
        return Util.PL_OK;
    }
    // Set Light Mode Configuration by Group
    public int lightModeConfigSetGroup(byte group, byte modeId, byte type, List<DeviceBean.LightModePoint> lightModePoints, byte repeat){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendLightModeConfig(null, modeId, type, lightModePoints, repeat, true, group);
        return Util.PL_OK;
    }
    // Set Mixed Light Mode Configuration
    public int lightModeConfigMixSet(byte[] mac, byte modeId, byte type, byte[] modePoints, byte repeat){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Mixed configurations take raw bytes in place of LightModePoint objects, and are sent
        // through sendLightModeData.
        MeshFunc.getInstance().sendLightModeData(mac, modeId, type, modePoints, repeat, false, (byte)0);
        return Util.PL_OK;
    }
    // Set Mixed Light Mode Configuration by Group
    public int lightModeConfigMixSetGroup(byte group, byte modeId, byte type, byte[] modePoints, byte repeat){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendLightModeData(null, modeId, type, modePoints, repeat, true, group);
        return Util.PL_OK;
    }
    // Delete Light Mode Configuration
    public int lightModeConfigDelete(byte[] mac, byte modeId, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Deletion is sent through sendLightModeSwitch, with isBright choosing which template set
        // is affected.
        MeshFunc.getInstance().sendLightModeSwitch(mac, modeId, isBright, false, (byte)0);
        return Util.PL_OK;
    }
    // Delete Light Mode Configuration by Group
    public int lightModeConfigDeleteGroup(byte group, byte modeId, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendLightModeSwitch(null, modeId, isBright, true, group);
        return Util.PL_OK;
    }
    // Get the Status of Brightness/White Brightness Templates
    public int lightModeStatusGet(byte[] mac){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().lightModeStatusGet(mac);
        return Util.PL_OK;
    }
    // Start/Stop a Brightness Template
    public int lightModeControl(byte[] mac, byte modeId, byte repeat, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendLightModeSync(mac, modeId, repeat, isBright, false, (byte)0);
        return Util.PL_OK;
    }
    // Start/Stop a Brightness Template by Group
    public int lightModeControlGroup(byte group, byte modeId, byte repeat, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendLightModeSync(null, modeId, repeat, isBright, true, group);
        return Util.PL_OK;
    }
    // Immediately Start/Stop a Brightness Template
    public int lightModePreview(byte[] mac, byte repeat, List<DeviceBean.LightModePoint> lightModePoints, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendLightModePointsSync(mac, repeat, lightModePoints, isBright, false, (byte)0);
        return Util.PL_OK;
    }
    // Immediately Start/Stop a Brightness Template by Group
    public int lightModePreviewGroup(byte group, byte repeat, List<DeviceBean.LightModePoint> lightModePoints, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendLightModePointsSync(null, repeat, lightModePoints, isBright, true, group);
        return Util.PL_OK;
    }
    // Immediately Start/Stop a Mixed Brightness Template
    public int lightModePreviewMix(byte[] mac, byte repeat, byte[] lightModePoints, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendLightModeDataSync(mac, repeat, lightModePoints, isBright, false, (byte)0);
        return Util.PL_OK;
    }
    // Immediately Start/Stop a Mixed Brightness Template by Group
    public int lightModePreviewMixGroup(byte group, byte repeat, byte[] lightModePoints, byte isBright){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendLightModeDataSync(null, repeat, lightModePoints, isBright, true, group);
        return Util.PL_OK;
    }

    /*****************
    * External APIs APIs - Group/Address
    *****************/
    // Set the Group Access Rights of a Device
    public int  setGroups(byte[] mac, int unitIndex, List<Integer> groups,  byte rep){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short dstUnitMask = genUnitMask(unitIndex);
        // one bit per group, 256 groups
        byte[] grpTemp = new byte[32];
        for(int i = 0; i < 32; i++){
            grpTemp[i] = 0;
        }
        // An empty list sends an all-clear mask. Unlike the other methods, this one needs groups
        // to be non-null: a null list throws NullPointerException before anything is sent.
        for(int i = 0; i < groups.size(); i++){
            // Only the low 8 bits of each entry are used, so the index always stays within the
            // 32-byte mask. A value of 257 is treated as group 1, and -1 as group 255.
            int grpTem = (groups.get(i)) & 0xff;
            // Each group sets one bit in a 32-byte mask: byte index is group/8, bit is group%8.
            // For example, group 13 sets bit 5 of byte 1 (0x20), and group 255 sets the top bit of
            // byte 31. Listing a group twice sets the same bit again, so duplicates are harmless.
            grpTemp[grpTem/8] |= 1 << (grpTem%8);
        }
        PlLog.w(TAG, "setGroups unit:" + Integer.toHexString(unitIndex) +
                ", grouplist:" + groups);
        // This sends the whole mask in one message, so any group not listed is cleared in that
        // message. For a single change, addGroups and delGroups send only one group.
        MeshFunc.getInstance().sendGroupSet(mac, dstUnitMask, grpTemp, rep);
        return Util.PL_OK;
    }
    // Add Group Access Rights for a Device
    public int  addGroups(byte[] mac, int unitIndex, int group,  byte rep){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short dstUnitMask = genUnitMask(unitIndex);
        // The group is narrowed to a byte, so 256 is sent as group 0.
        MeshFunc.getInstance().sendGroupAddOrDelete(mac, dstUnitMask, (byte)group, true, rep);
        return Util.PL_OK;
    }
    public int  delGroups(byte[] mac, int unitIndex, int group,  byte rep){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short dstUnitMask = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendGroupAddOrDelete(mac, dstUnitMask, (byte)group,false, rep);
        return Util.PL_OK;
    }

    public int  getGroup(byte[] mac, int grpIndex){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // grpIndex is narrowed to a byte, so values above 255 wrap, for example 260 becomes 4.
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
        MeshFunc.getInstance().meshNameGet(mac);
        return Util.PL_OK;
    }
    // Set a Mesh Name
    public int meshNameSet(byte[] mac, byte[] name, byte op){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // A null name or one longer than 29 bytes is rejected with PL_INPUT_ERR. The connection
        // check runs first, so PL_MESH_NOT_JOINED wins when both apply.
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
        // The same 29-byte limit and null check as meshNameSet.
        if(null == name || name.length > 29){
            return Util.PL_INPUT_ERR;
        }
        // grpIdx is widened with its sign, so (byte)0x80 arrives as -128.
        MeshFunc.getInstance().sendMeshNameSet((byte[]) null, name, op, true, (int) grpIdx);
        return Util.PL_OK;
    }

    // Read the Device Name
    public int deviceNameGet(byte[] mac){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().deviceNameGet(mac);
        return Util.PL_OK;
    }

    // Set the Device Name
    public int deviceNameSet(byte[] mac, byte[] name, byte op){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Device names share the 29-byte limit used for mesh and unit names.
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
        if(null == name || name.length > 29){
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendDeviceNameSet((byte[]) null, name, op, true, (int) grpIdx);
        return Util.PL_OK;
    }

    // Read the Unit Name
    public int unitNameGet(byte[] mac, int unitIndex){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Unit indices of 16 and above are rejected before a request is sent. Only the upper bound
        // is checked here.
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
        // A null name, a name over 29 bytes, or a unit index of 16 or more is rejected with
        // PL_INPUT_ERR.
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
        // These are the same limits as unitNameSet, applied before the group send.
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
        MeshFunc.getInstance().groupNameGet(mac, grpIndex);
        return Util.PL_OK;
    }
    // Set Group Name
    public int groupNameSet(byte[] mac, byte grpIndex, short version, byte[] name, byte op){
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group names allow 30 bytes, one more than mesh, device and unit names.
        if(null == name || name.length > 30)
        {
            return Util.PL_INPUT_ERR;
        }
        // The name is decoded as UTF-8 only for this log line; the raw bytes are what gets sent.
        PlLog.w(TAG, "groupNameSet, group:" + grpIndex + ", version:" + version + ", name:" + Util.FromUtf8(name));
        MeshFunc.getInstance().sendGroupNameSet(mac, grpIndex, version, name, op);
        return Util.PL_OK;
    }


    /*****************
     * External APIs APIs - Wireless Switch and Sensor Unit
     *****************/


    public int sensorSettingSet(byte[] mac, int unitIndex, byte devIndex, boolean on, short value, byte rep){
        // Logging runs before the connection check, so it happens even when the call returns
        // PL_MESH_NOT_JOINED. The value & 0xffff prints the short as unsigned, so -1 shows as
        // 65535.
        PlLog.d(TAG,  devIndex+
                ", sensorSet "+ on + " " + (value&0xffff));
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitMask = genUnitMask(unitIndex);
        MeshFunc.getInstance().setSwitchAndValue(mac, unitMask, devIndex, on, value, rep, false, 0);
        return Util.PL_OK;
    }
    public int sensorSettingSetGroup(byte grpIdx, byte devIndex, boolean on, short value, byte rep){
        PlLog.d(TAG,  devIndex+
                ", sensorSetGroup " +grpIdx+", "+on + " " + (value&0xffff));
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().setSwitchAndValue(null, (short)0, devIndex, on, value, rep, true, grpIdx);
        return Util.PL_OK;
    }

    public int sensorSettingOnoffSet(byte[] mac, int unitIndex, byte devIndex, boolean on, byte rep){
        PlLog.d(TAG,  devIndex+
                ", sensorSetOnoff "+ on);
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitMask = genUnitMask(unitIndex);
        MeshFunc.getInstance().setSwitchByte(mac, unitMask, devIndex, on, rep, false, 0);
        return Util.PL_OK;
    }
    public int sensorSettingOnoffSetGroup(byte grpIdx, byte devIndex, boolean on, byte rep){
        PlLog.d(TAG,  devIndex+
                ", sensorSetOnoffGroup " +grpIdx+", "+on);
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().setSwitchByte(null, (short)0, devIndex, on, rep, true, grpIdx);
        return Util.PL_OK;
    }

    // Set the Sensor Sensitivity of a Sensor Device
    public int sensorSettingSensitivitySet(byte[] mac, int unitIndex, byte devIndex, short value, byte rep){
        // The value is logged as an unsigned 16-bit number, so (short)0xFFFF appears as 65535.
        PlLog.d(TAG,  devIndex+
                ", sensorSetSensitivity " + (value&0xffff));
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitMask = genUnitMask(unitIndex);
        MeshFunc.getInstance().setLevelValue(mac, unitMask, devIndex, value, rep, false, 0);
        return Util.PL_OK;
    }
    // Set the Sensor Sensitivity for a Group of Sensor Devices
    public int sensorSettingSensitivitySetGroup(byte grpIdx, byte devIndex, short value, byte rep){
        PlLog.d(TAG,  devIndex+
                ", sensorSetSensitivityGroup " + grpIdx + ", " +(value&0xffff));
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().setLevelValue(null, (short)0, devIndex, value, rep, true, grpIdx);
        return Util.PL_OK;
    }

    //Set the Sensor Calibration Information
    public int sensorSettingCadenceSet(byte[] mac, int unitIndex, byte devIndex, int enable, short freq, short fa,short fb, short fc, short fd, short fe, byte rep){
        PlLog.d(TAG,  devIndex+", sensorSettingCadenceSet ");
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitMask = genUnitMask(unitIndex);
        MeshFunc.getInstance().setCalibration(mac, unitMask, devIndex, enable, freq, fa, fb, fc, fd, fe, rep, false, 0);
        return Util.PL_OK;
    }
    //Set the Sensor Calibration Information by Group
    public int sensorSettingCadenceSetGroup(byte grpIdx, byte devIndex, int enable, short freq, short fa,short fb, short fc, short fd, short fe, byte rep){
        PlLog.d(TAG,  devIndex+
                ", sensorSettingCadenceSetGroup " + grpIdx);
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().setCalibration(null, (short)0, devIndex, enable, freq, fa, fb, fc, fd, fe, rep, true, grpIdx);
        return Util.PL_OK;
    }

    // Request Status of a Sensor Device
    public int sensorSettingGet(byte[] mac, int unitIndex, byte devIndex){
        PlLog.d(TAG,  "sensorSettingGet " );
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitMask = genUnitMask(unitIndex);
        // The status request is sent through setSceneSelect, with the unit mask built from
        // unitIndex.
        MeshFunc.getInstance().setSceneSelect(mac, unitMask, devIndex, false, 0);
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
        // msk is treated as a unit index and converted with genUnitMask, the same as unitIndex
        // elsewhere.
        short unitMask = genUnitMask(msk);
        MeshFunc.getInstance().setCondition(mac, unitMask, para, rep, false, 0);
        return Util.PL_OK;
    }

    public int conditionSetGroup(byte grpIdx, MeshFunc.ConditionParameter para, byte rep){
        PlLog.d(TAG,  "conditionSetGroup " + grpIdx);
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().setCondition(null, (short)0, para, rep, false, grpIdx);
        return Util.PL_OK;
    }

    public int conditionGet(byte[] mac, int msk){
        PlLog.d(TAG,  "conditionGet ");
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitMask = genUnitMask(msk);
        // Condition reads address one device only: the group flag is false and the group index is
        // 0.
        MeshFunc.getInstance().conditionGet(mac, unitMask, false, 0);
        return Util.PL_OK;
    }

    public int sensorMotionActiveLimitAdd(byte[] mac, int unitIndex, int index, int devIndex, byte[] area, int enable, int day, int hourBg, int hourEd, byte rep) {
        // area is logged as hex before the connection check, so the log appears even when nothing
        // is sent.
        PlLog.d(TAG,  "sensorMotionActiveLimitAdd "+index+", "+devIndex+", " + Util.byte2HexStr(area) + ", " + enable+":"+day+"-"+hourBg+":"+hourEd);
        if(!isConnectionReady()){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitMask = genUnitMask(unitIndex);
        // The int arguments are narrowed without range checks: index, enable, day, hourBg and
        // hourEd keep only their low 8 bits (300 becomes 44), and devIndex keeps its low 16 bits.
        MeshFunc.getInstance().setTimerAction(mac, unitMask, true, (byte)index, (short)devIndex, area,
                (byte)enable, (byte)day, (byte)hourBg, (byte)hourEd, rep, false, 0);
        return Util.PL_OK;
    }

}
