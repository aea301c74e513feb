package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Android Service that exposes mesh commands. Each public method returns PL_MESH_NOT_JOINED when
 * isConnectionReady() is false. Otherwise it hands the request to the MeshFunc singleton and
 * returns PL_OK, so PL_OK reflects only the local checks and not the outcome on the devices.
 */
public class MeshService extends Service {
	private final static String TAG;
	/**
	 * Passed as the target network by exitDeviceAll so that every device receives the command.
	 */
	public static final byte[] broadcast_addr;
	private BluetoothAdapter mBluetoothAdapter;

	public int powerupStateSet(byte[] meshNetwork, int unit, byte[] p_powerup_state, byte countToSend){
		// A null state is rejected before logging and returns the same PL_MESH_NOT_JOINED code as
		// a missing connection.
		if (isConnectionReady() != true || p_powerup_state == null) return Util.PL_MESH_NOT_JOINED;
		PlLog.d(TAG, "powerupStateSet " + Util.byte2HexStr((byte[])p_powerup_state));

		short unitMask = genUnitMask(unit);
		// Single-target calls pass the network and unit mask with the group flag false. The group
		// variants pass a null network, a zero mask, the flag true and the group id instead.
		MeshFunc.getInstance().powerupStateSet(meshNetwork, unitMask, p_powerup_state, countToSend, false, 0);
		return Util.PL_OK;
	}

	public int powerupStateSetGroup(byte group, byte[] p_powerup_state, byte countToSend){
		if (isConnectionReady() != true || p_powerup_state == null) return Util.PL_MESH_NOT_JOINED;
		PlLog.d(TAG, "powerupStateSetGroup " + group + ", " + Util.byte2HexStr(p_powerup_state));

		// The byte group is widened with sign extension, so a group of (byte)0x80 arrives as -128.
		MeshFunc.getInstance().powerupStateSet(null, (short)0, p_powerup_state, countToSend, true, (int)group);

		return Util.PL_OK;
	}

	public int levelGet(byte [] meshNetwork, int unit){
		PlLog.d(TAG, "ctlGet ");
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().levelGet(meshNetwork, unitMask, false, (byte)0);
		
		return Util.PL_OK;
	}

	public int levelSet(byte [] meshNetwork, int unit, short level, int transtion, int param, byte responseNum){
		PlLog.d(TAG, "levelSet " + (level&0xffff) + ", " + transtion);
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Unlike the other single-target commands, levelSet builds its mask with
		// genUnitMaskSupportUnits, which returns an int rather than a short.
		int unitMask = genUnitMaskSupportUnits(unit);
		MeshFunc.getInstance().levelSet(meshNetwork, unitMask, level, transtion, param, responseNum, false, (byte)0, null);
		
		return Util.PL_OK;
	}
	
	public int levelSetGroup(byte stripGroup, short level, int transtion, int param, byte countToSend){
		PlLog.d(TAG, "levelSetGroup " + stripGroup + ", " + (level&0xffff));
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// The int mask slot is 0 here because the group id selects the targets.
		MeshFunc.getInstance().levelSet(null, 0, level, transtion, param, countToSend, true, stripGroup, null);

		return Util.PL_OK;
	}

	public int levelDeltaSet(byte [] meshNetwork, int unit, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().levelDeltaSet(meshNetwork, unitMask, delta, countToSend, false, null);

		return Util.PL_OK;
	}
	
	public int levelDeltaSetGroup(byte stripGroup, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// A single group is wrapped in a one-element list because levelDeltaSet takes a list of
		// groups.
		List<Integer> targetGroupList = new ArrayList<Integer>();
		targetGroupList.add((int)stripGroup);
		MeshFunc.getInstance().levelDeltaSet(null, (short)0, delta, countToSend, true, targetGroupList);

		return Util.PL_OK;
	}
	
	public int levelDeltaSetGroups(List<Integer> targetGroupList, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// The list is passed through as given. Null or empty lists are not checked here.
		MeshFunc.getInstance().levelDeltaSet(null, (short)0, delta, countToSend, true, targetGroupList);

		return Util.PL_OK;
	}
	
	
	public int levelToggle(byte [] meshNetwork, int unit, int transtion, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().levelToggle(meshNetwork, unitMask, transtion, countToSend, false, (byte)0);

		return Util.PL_OK;
	}

	public int ctlTemperatureSet(byte [] meshNetwork, int unit, int ctTarget, int time, int param, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		// ctTarget is narrowed to short, keeping the low 16 bits. For example, 40000 becomes
		// (short)0x9C40, which is -25536 as a signed value.
		MeshFunc.getInstance().ctlTemperatureSet(meshNetwork, unitMask, (short)ctTarget, time, param, countToSend, false, (byte)0);

		return Util.PL_OK;
	}

	public int ctlTemperatureSetGroup(byte stripGroup, int ctTarget, int time, int param, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().ctlTemperatureSet(null, (short)0, (short)ctTarget, time, param, countToSend, true, stripGroup);

		return Util.PL_OK;
	}

	public int ctlTemperatureDeltaSet(byte [] meshNetwork, int unit, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().ctlTemperatureDeltaSet(meshNetwork, unitMask, delta, countToSend, false, null);

		return Util.PL_OK;
	}

	public int ctlTemperatureDeltaSetGroup(byte stripGroup, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		List<Integer> targetGroupList = new ArrayList<Integer>();
		targetGroupList.add((int)stripGroup);
		MeshFunc.getInstance().ctlTemperatureDeltaSet(null, (short)0, delta, countToSend, true, targetGroupList);

		return Util.PL_OK;
	}

	public int ctlTemperatureDeltaSetGroups(List<Integer> targetGroupList, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().ctlTemperatureDeltaSet(null, (short)0, delta, countToSend, true, targetGroupList);

		return Util.PL_OK;
	}

	public int ctlTemperatureToggle(byte [] meshNetwork, int unit, short transtion, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().ctlTemperatureToggle(meshNetwork, unitMask, transtion, countToSend, false, null);

		return Util.PL_OK;
	}

	public int ctlTemperatureToggleGroup(byte stripGroup, short transtion, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		List<Integer> targetGroupList = new ArrayList<Integer>();
		targetGroupList.add((int)stripGroup);
		MeshFunc.getInstance().ctlTemperatureToggle(null, (short)0, transtion, countToSend, true, targetGroupList);

		return Util.PL_OK;
	}

	public int ctlTemperatureToggleGroups(List<Integer> targetGroupList, short transtion, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().ctlTemperatureToggle(null, (short)0, transtion, countToSend, true, targetGroupList);

		return Util.PL_OK;
	}

    public int levelOnlySet(byte [] meshNetwork, int unit, short p_level, byte countToSend){
        // Level values are logged masked with 0xffff so they print as unsigned 0-65535.
        PlLog.d(TAG, "levelOnlySet " + (p_level&0xffff));
        if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

        short unitMask = genUnitMask(unit);
        MeshFunc.getInstance().levelOnlySet(meshNetwork, unitMask, p_level, countToSend, false, (byte) 0);

        return Util.PL_OK;
    }

    public int levelOnlySetGroup(byte stripGroup, short p_level, byte countToSend){
        PlLog.d(TAG, "levelOnlySetGroup " + stripGroup + ", " + (p_level&0xffff));
        if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

        MeshFunc.getInstance().levelOnlySet(null, (short)0, p_level, countToSend, true, stripGroup);

        return Util.PL_OK;
    }

	public int ctlSet(byte [] meshNetwork, int unit, short lightness, short temperature, short deltaUV, int transtion, int param, byte countToSend){
		// All three components are shorts, logged as unsigned by masking with 0xffff.
		PlLog.d(TAG, "ctlSet " + (lightness&0xffff) + " " + (temperature&0xffff) + " " + (deltaUV&0xffff));
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().ctlSet(meshNetwork, unitMask, lightness, temperature, deltaUV, transtion, param, countToSend, false, (byte)0);

		return Util.PL_OK;
	}
	
	public int ctlSetGroup(byte stripGroup, short lightness, short temperature, short deltaUV, int transtion, int param, byte countToSend){
		PlLog.d(TAG, "ctlSetGroup " + stripGroup + ", " + (lightness&0xffff) + " " + (temperature&0xffff) + " " + (deltaUV&0xffff));
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().ctlSet(null, (short)0, lightness, temperature, deltaUV, transtion, param, countToSend, true, stripGroup);

		return Util.PL_OK;
	}
	
	public int ctlGet(byte [] meshNetwork, int unit){
		PlLog.d(TAG, "ctlGet ");
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().ctlGet(meshNetwork, unitMask, false, (byte)0);

		return Util.PL_OK;
	}

	public int configLightnessRangeGet(byte [] meshNetwork, int unit){
		PlLog.d(TAG, "configLightnessRangeGet ");
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().configLightnessRangeGet(meshNetwork, unitMask, false, 0);

		return Util.PL_OK;
	}

	public int configLightnessRangeSet(byte [] meshNetwork, int unit, short min, short max, byte countToSend){
		PlLog.d(TAG, "configLightnessRangeSet " + (min&0xffff) + " " + (max&0xffff));

		// Both bounds are compared as unsigned 16-bit values. For example, (short)0x8000 counts as
		// 32768 and is above 0x7fff. Equal bounds are rejected too. This check runs before the
		// connection check, so bad input reports PL_INPUT_ERR even when the mesh is not joined.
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

		// Same unsigned check as the single-target variant: min must be strictly below max after
		// masking with 0xffff.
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
		MeshFunc.getInstance().phoneInMesh(meshNetwork, unitMask, param, false, (byte)0);

		return Util.PL_OK;
	}

	public int phoneInMeshGroup(byte group, int param){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().phoneInMesh(null, (short)0, param, true, group);

		return Util.PL_OK;
	}

	public int channelGet(byte [] meshNetwork, int unit){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().channelGet(meshNetwork, unitMask, false, (byte)0);

		return Util.PL_OK;
	}

	public int channelGetGroup(byte stripgroup){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().channelGet(null, (short)0, true, stripgroup);

		return Util.PL_OK;
	}

	public int channelAddDel(byte [] meshNetwork, int unit, byte delAddr, byte[] delData, boolean flag, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().channelAddDel(meshNetwork, unitMask, delAddr, delData, flag, countToSend, false, (byte)0);

		return Util.PL_OK;
	}

	public int channelAddDelGroup(byte stripGroup, short addr, byte delAddr, byte[] delData, boolean flag, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;
		// Unlike most group variants, the caller's addr goes into the mask slot instead of 0.
		MeshFunc.getInstance().channelAddDel(null, addr, delAddr, delData, flag, countToSend, true, stripGroup);

		return Util.PL_OK;
	}

	public int channelSet(byte [] meshNetwork, int unit, short creatorAddr, byte[] p_channel_set, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().channelSet(meshNetwork, unitMask, creatorAddr, p_channel_set, countToSend, false, (byte)0);

		return Util.PL_OK;
	}

	public int channelSetGroup(byte stripgroup, short addr, short creatorAddr, byte[] p_channel_set, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// As in channelAddDelGroup, the caller's addr is passed in the mask slot alongside the
		// group.
		MeshFunc.getInstance().channelSet(null, addr, creatorAddr, p_channel_set, countToSend, true, stripgroup);

		return Util.PL_OK;
	}

	public int storageGet(byte [] meshNetwork, byte id, byte addr, byte size){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// The wire order is addr, id, size, which differs from the parameter order id, addr, size.
		// Keep this order if the parameters are rearranged.
		byte[] data = {addr, id, size};
		MeshFunc.getInstance().storageGet(meshNetwork, data, false, (byte)0);

		return Util.PL_OK;
	}

	/**
	 * Builds a 13-byte header followed by the payload: id at 0, addr at 1, size at 2, type at 3-4,
	 * data32 at 5-8 and the current time in seconds at 9-12. A 10-byte payload gives a 23-byte
	 * array, and a null payload sends the header alone.
	 */
	public int storageSet(byte [] meshNetwork, byte id, byte addr, byte size, short type, int data32, byte[] data, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// 13-byte header (id, addr, size, type, data32, time in seconds) followed by the payload
		byte[] data8;
		if (data != null) {
			data8 = new byte[13 + data.length];
			// The payload is copied before the header is written. This is safe because the header
			// fills only indexes 0-12 and the payload starts at 13.
			System.arraycopy(data, 0, data8, 13, data.length);
		} else {
			data8 = new byte[13];
		}
		data8[0] = id;
		data8[1] = addr;
		data8[2] = size;
		Util.short2byte(type, data8, 3);
		Util.int2byte(data32, data8,5);
		// Dividing milliseconds by 1000 gives seconds, and the int cast keeps only the low 32 bits
		// of that count.
		Util.int2byte((int)(System.currentTimeMillis()/1000L), data8,9);

		MeshFunc.getInstance().storageSet(meshNetwork, data8, countToSend, false, (byte)0);

		return Util.PL_OK;
	}

	public int hslSet(byte [] meshNetwork, int unit, short hue, short sat, short lightness, byte countToSend){
		PlLog.d(TAG, "hslSet " + (hue&0xffff) + " " + (sat&0xffff) + " " + (lightness&0xffff));
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().hslSet(meshNetwork, unitMask, hue, sat, lightness, countToSend, false, (byte)0);

		return Util.PL_OK;
	}
	public int hslSetGroup(byte stripGroup, short hue, short sat, short lightness, byte countToSend){
		PlLog.d(TAG, "ctlSetGroup " + stripGroup + ", " + (hue&0xffff) + " " + (sat&0xffff) + " " + (lightness&0xffff));
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().hslSet(null, (short)0, hue, sat, lightness, countToSend, true, stripGroup);

		return Util.PL_OK;
	}

	public int hslHueDeltaSet(byte [] meshNetwork, int unit, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().hslHueDeltaSet(meshNetwork, unitMask, delta, countToSend, false, (byte)0);

		return Util.PL_OK;
	}
	public int hslHueToggleSet(byte [] meshNetwork, int unit, short transtion, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().hslHueToggleSet(meshNetwork, unitMask, transtion, countToSend, false, (byte)0);

		return Util.PL_OK;
	}
	public int hslSaturationDeltaSet(byte [] meshNetwork, int unit, int delta, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().hslSaturationDeltaSet(meshNetwork, unitMask, delta, countToSend, false, (byte)0);

		return Util.PL_OK;
	}
	public int hslSaturationToggleSet(byte [] meshNetwork, int unit, short transtion, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(unit);
		MeshFunc.getInstance().hslSaturationToggleSet(meshNetwork, unitMask, transtion, countToSend, false, (byte)0);

		return Util.PL_OK;
	}

	public int exitDevice(byte [] meshNetwork){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().exitDevice(meshNetwork);
		return Util.PL_OK;
	}
	
	/**
	 * Needs a joined connection like the other commands.
	 */
	public int exitDeviceAll(){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Send "Exit Device" to every device via the broadcast address
		MeshFunc.getInstance().exitDevice(broadcast_addr);
		return Util.PL_OK;
	}

	/**
	 * countToSend is passed through unchanged to MeshFunc.
	 */
	public int deleteDevice(byte [] meshNetwork, int device, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// The device number is cast to byte, so only its low 8 bits are sent. For example, 300
		// becomes 44.
		MeshFunc.getInstance().deleteDevice(meshNetwork, (byte)device, false, countToSend);

		return Util.PL_OK;
	}

	public int deleteDeviceNoExit(byte [] meshNetwork, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// Device 0 with the flag true selects the variant that deletes without sending an exit
		// first.
		MeshFunc.getInstance().deleteDevice(meshNetwork, (byte)0, true, countToSend);

		return Util.PL_OK;
	}

	public int rebootDevice(byte [] meshNetwork){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().rebootDevice(meshNetwork);

		return Util.PL_OK;
	}

	public int changeMesh(byte [] meshNetwork, byte netkey_idx, int meshID, byte[] name_pass, byte growth, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().changeMesh(meshNetwork, netkey_idx, meshID, name_pass, growth, countToSend, false, (byte)0);

		return Util.PL_OK;
	}
	
	public int changeMeshGroup(byte stripGroup, byte netkey_idx, int meshID, byte[] name_pass, byte growth, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		// The group form passes a null network. This call has no unit mask argument.
		MeshFunc.getInstance().changeMesh(null, netkey_idx, meshID, name_pass, growth, countToSend, true, stripGroup);

		return Util.PL_OK;
	}

	public int getStatusChangeHistory(byte [] meshNetwork){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().getStatusChangeHistory(meshNetwork, false, (byte)0);

		return Util.PL_OK;
	}

	public int getStatusChangeHistoryGroup(byte stripGroup){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().getStatusChangeHistory(null, true, stripGroup);

		return Util.PL_OK;
	}

	public int vendorSend(byte[] meshNetwork, int device, int p_val, byte[] opcode){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(device);
		// p_val is narrowed to short, keeping its low 16 bits. The group variants take a short
		// directly.
		MeshFunc.getInstance().vendorSend(meshNetwork, unitMask, (short)p_val, opcode, false, null);

		return Util.PL_OK;
	}

	public int vendorSendGroup(byte stripGroup, short p_val, byte[] opcode){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		List<Integer> targetGroupList = new ArrayList<Integer>();
		targetGroupList.add((int)stripGroup);
		// A single group is wrapped in a one-element list for vendorSend.
		MeshFunc.getInstance().vendorSend(null, (short)0, p_val, opcode, true, targetGroupList);

		return Util.PL_OK;
	}

	public int vendorSendGroups(List<Integer> targetGroupList, short p_val, byte[] opcode){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().vendorSend(null, (short)0, p_val, opcode, true, targetGroupList);

		return Util.PL_OK;
	}

	public int sceneAdd(byte [] meshNetwork, int device, byte sceneId, int transFrame, short param, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(device);
		// The boolean true selects add. sceneDel uses the same call with false and zero transition
		// and param.
		MeshFunc.getInstance().sceneAddDel(meshNetwork, unitMask, sceneId, transFrame, param, true, countToSend, false, 0);

		return Util.PL_OK;
	}
	
	public int sceneAddGroup(byte stripGroup, byte sceneId, int transFrame, short param, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().sceneAddDel(null, (short)0, sceneId, transFrame, param, true, countToSend, true, stripGroup);

		return Util.PL_OK;
	}

	public int sceneDel(byte [] meshNetwork, int device, byte sceneId, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(device);
		// Delete passes zero transFrame and param because the false flag means no scene data is
		// stored.
		MeshFunc.getInstance().sceneAddDel(meshNetwork, unitMask, sceneId, 0, (short)0, false, countToSend, false, 0);

		return Util.PL_OK;
	}
	
	public int sceneDelGroup(byte stripGroup, byte sceneId, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		MeshFunc.getInstance().sceneAddDel(null, (short)0, sceneId, 0, (short)0, false, countToSend, true, stripGroup);

		return Util.PL_OK;
	}

	public int sceneAddWithParameter(byte [] meshNetwork, int device, byte sceneId,  int param0, byte[] data, int group, short unit_mask, byte countToSend){
		if (isConnectionReady() == false) return Util.PL_MESH_NOT_JOINED;

		short unitMask = genUnitMask(device);
		// The mask built from device selects the receiver. The caller's unit_mask and group are
		// sent as scene parameters. param0 is narrowed to its low 16 bits.
		MeshFunc.getInstance().sceneAddWithParameter(meshNetwork, unitMask, (byte)sceneId, (short)param0, data, group, unit_mask, countToSend, false, 0);

		return Util.PL_OK;
	}
}
