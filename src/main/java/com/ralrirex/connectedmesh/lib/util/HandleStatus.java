/*
 * Keeps a local copy of each light unit's state in step with mesh control messages and reports
 * every change through MeshService's callback. Commands heard from other nodes enter through
 * recvNoGroupCmdFromOtherDevice or recvGroupCmdFromOtherDevice, and results of this node's own
 * commands enter through localControl. Each entry point turns an opcode into one
 * MULTI_CONTROL_TYPE code and passes it, with the raw payload bytes, to a single-device,
 * all-device or group handler. Those handlers edit unitInfoList entries of the devices from
 * MeshService.API_get_list in place, set each touched unit's sceneToggle back to -1, then fire one
 * status callback for the whole command. The delta and toggle helpers compute clamped level and
 * temperature values from that stored state and take list indices, not beans.
 */
package com.ralrirex.connectedmesh.lib.util;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.ArrayList;
import java.util.List;

/**
 * Eager singleton that holds no per-instance state; every method reads and writes the device list
 * and callback owned by MeshService, so all mutable state lives there.
 */
public class HandleStatus {
	/**
	 * Log tag passed to PlLog.d for payload-length errors and unhandled control types.
	 */
	private static final String TAG = "HandleStatus";

	/**
	 * Created when the class loads, so getInstance never returns null and construction needs no
	 * locking.
	 */
	private static HandleStatus instance = new HandleStatus();
	
	public static HandleStatus getInstance() {
		return instance;
	}
	
	/**
	 * Internal control-type codes, not opcodes: the recv methods and getControlTypeFromOpcode
	 * produce them, and the three handlers switch on them. Each handler covers only some of these
	 * codes and logs the rest as unhandled.
	 */
	public static final short MULTI_CONTROL_TYPE_ONOFF = 0x00;
	public static final short MULTI_CONTROL_TYPE_ONOFF_TOGGLE = 0x01;
	public static final short MULTI_CONTROL_TYPE_LEVEL = 0x02;
	public static final short MULTI_CONTROL_TYPE_CTL = 0x03;
	public static final short MULTI_CONTROL_TYPE_HSL = 0x04;
	public static final short MULTI_CONTROL_TYPE_LEVEL_DELTA = 0x05;
	public static final short MULTI_CONTROL_TYPE_LEVEL_TOOGLE = 0x06;
	public static final short MULTI_CONTROL_TYPE_CTL_TEMPERATURE = 0x07;
	public static final short MULTI_CONTROL_TYPE_TEMP_DELTA = 0x08;
	public static final short MULTI_CONTROL_TYPE_TEMP_TOOGLE = 0x09;
	public static final short MULTI_CONTROL_TYPE_SCENE_RECALL = 0x0A;
	/**
	 * Only the group path produces and handles this code: a toggle that also asks the callback to
	 * check auto-on for each unit it turns on.
	 */
	public static final short MULTI_CONTROL_TYPE_ONOFF_TOGGLE_ONAUTO = 0x0B;
	public static final short MULTI_CONTROL_TYPE_SCENE_TOGGLE = 0x0C;
	public static final short MULTI_CONTROL_TYPE_LEVEL_DELTA_FOR_ON_ONLY = 0x0D;
	
	/**
	 * Returned by getControlTypeFromOpcode for any opcode it does not map; localControl stops as
	 * soon as it sees this value.
	 */
	public static final short MULTI_CONTROL_TYPE_INVALID = -1;

	/**
	 * Devices whose appId equals this value keep their on/off state when an all-device or group
	 * ONOFF command switches off (params[0] == 0); an on command still reaches them. The
	 * single-device path does not check it.
	 */
	public static final short IGNORE_ONOFF_APPID = -3697;
	
	/**
	 * Handles a command heard from another node that was not sent to a group. With IfALLUnit true
	 * the command covers every device and deviceAddrHex is not needed; otherwise deviceAddrHex
	 * names the target device and unitId is a bitmask of its units. params is the payload after
	 * the opcode and goes to the handler unchanged, except for plain toggles, which get null.
	 */
	public void recvNoGroupCmdFromOtherDevice(String deviceAddrHex, short unitId, boolean IfALLUnit, short opCode, byte[] params) {
		// Without the all-units flag there is no way to find the target device, so a null or empty
		// address drops the message before any state is touched.
		if (IfALLUnit == false && (deviceAddrHex == null || deviceAddrHex.length() == 0)) {
			return;
		}
		
		// Opcodes come in pairs or fours that share one control type; an opcode not listed here is
		// dropped silently, whereas the group path logs it.
		switch (opCode) {
			// Scene recall changes no cached unit state; the handlers only report the scene number
			// taken from params[0].
			case 779:
			case 780:
			case 783:
			case 784:
			{
				if (IfALLUnit) {
					allControlHandler(unitId, MULTI_CONTROL_TYPE_SCENE_RECALL, params);
				} else {
					singleControlHandler(deviceAddrHex, unitId, MULTI_CONTROL_TYPE_SCENE_RECALL, params);
				}
			}
			break;

			// These map to SCENE_TOGGLE, which allControlHandler reports through
			// onSceneToggleStatus, but singleControlHandler has no case for it and only logs it as
			// unhandled.
			case 791:
			case 792:
			case 794:
			case 795:
			{
				if (IfALLUnit) {
					allControlHandler(unitId, MULTI_CONTROL_TYPE_SCENE_TOGGLE, params);
				} else {
					singleControlHandler(deviceAddrHex, unitId, MULTI_CONTROL_TYPE_SCENE_TOGGLE, params);
				}
			}
			break;

			// Scene off is reported straight to the callback with mode 1 and a null address for
			// both the broadcast and single-device forms; no unit state changes and no handler is
			// involved.
			case 802:
			case 803:
			case 805:
			case 806:
			{
				// A missing payload or a missing callback makes this opcode a no-op.
				if (MeshService.getInstance().mCallback != null && params != null && params.length > 0) {
					MeshService.getInstance().mCallback.onSceneOff((byte) 1, null, (byte) 0, params[0] & 0xff);
				}
			}
			break;

			// The scene number is read as unsigned 0-255 so it can equal stored sceneToggle
			// values, e.g. a byte of 0xC8 becomes 200 rather than -56.
			case 808:
			{
				if (params != null && params.length > 0) {
					clearSceneToggle(params[0] & 0xff);
				}
			}
			break;

			// When the first payload byte is 1 the command is reported as auto-on and handled
			// entirely here; any other value falls through into the 833/834 case below and is
			// applied as a plain ONOFF set with the same params.
			case 840:
			case 841:
			{
				// The break that ends the auto-on path sits inside this if, so the fall-through
				// also happens when the payload is empty or no callback is registered.
				if (params != null && params.length > 0 && 1 == params[0] && MeshService.getInstance().mCallback != null) {
					if (IfALLUnit) {
						// The broadcast form passes MeshService.broadcast_addr as the address and
						// leaves cached unit state untouched.
						MeshService.getInstance().mCallback.onAutoOn(1, MeshService.broadcast_addr);
					} else {
						// Seven bytes: the six address bytes from Util.hexStringToBytesInv
						// followed by one unit index. deviceAddrHex must decode to at least six
						// bytes, or arraycopy throws.
						byte[] addrs = new byte[7];
						System.arraycopy(Util.hexStringToBytesInv(deviceAddrHex), 0, addrs, 0, 6);
						// Takes the lowest set bit of the 16-bit unit mask, e.g. unitId 0x0006
						// gives index 1. With no bit set the index byte stays 0, and only one unit
						// is reported even when the mask names several.
						for (int unitIndex = 0; unitIndex < 16; unitIndex++) {
							if (Util.isBitSet(unitId, unitIndex)) {
								addrs[6] = (byte) unitIndex;
								break;
							}
						}
						MeshService.getInstance().mCallback.onAutoOn(1, addrs);
					}
					break;
				}
			}
			//非自动开灯时按开关设置处理
			case 833:
			case 834:
			{
				if (IfALLUnit) {
					allControlHandler(unitId, MULTI_CONTROL_TYPE_ONOFF, params);
				} else {
					singleControlHandler(deviceAddrHex, unitId, MULTI_CONTROL_TYPE_ONOFF, params);
				}
			}
			break;

			// All six opcodes become a plain toggle with null params, which the toggle cases never
			// read; 843/844 are not split out here as they are on the group path.
			case 837:
			case 838:
			case 843:
			case 844:
			case 846:
			case 847:
			{
				if (IfALLUnit) {
					allControlHandler(unitId, MULTI_CONTROL_TYPE_ONOFF_TOGGLE, null);
				} else {
					singleControlHandler(deviceAddrHex, unitId, MULTI_CONTROL_TYPE_ONOFF_TOGGLE, null);
				}
			}
			break;

			// 865/866 carry an absolute 2-byte level, 869/870 a 4-byte delta, 872/873 a 2-byte
			// step whose sign comes from each unit's stored direction, and 875/876 a 4-byte delta
			// that skips units that are off; these sizes are what the handlers check.
			case 865:
			case 866:
			{
				if (IfALLUnit) {
					allControlHandler(unitId, MULTI_CONTROL_TYPE_LEVEL, params);
				} else {
					singleControlHandler(deviceAddrHex, unitId, MULTI_CONTROL_TYPE_LEVEL, params);
				}
			}
			break;

			case 869:
			case 870:
			{
				if (IfALLUnit) {
					allControlHandler(unitId, MULTI_CONTROL_TYPE_LEVEL_DELTA, params);
				} else {
					singleControlHandler(deviceAddrHex, unitId, MULTI_CONTROL_TYPE_LEVEL_DELTA, params);
				}
			}
			break;

			case 872:
			case 873:
			{
				if (IfALLUnit) {
					allControlHandler(unitId, MULTI_CONTROL_TYPE_LEVEL_TOOGLE, params);
				} else {
					singleControlHandler(deviceAddrHex, unitId, MULTI_CONTROL_TYPE_LEVEL_TOOGLE, params);
				}
			}
			break;

			case 875:
			case 876:
			{
				if (IfALLUnit) {
					allControlHandler(unitId, MULTI_CONTROL_TYPE_LEVEL_DELTA_FOR_ON_ONLY, params);
				} else {
					singleControlHandler(deviceAddrHex, unitId, MULTI_CONTROL_TYPE_LEVEL_DELTA_FOR_ON_ONLY, params);
				}
			}
			break;

			// 913/914 carry lightness, temperature and deltaUV as three 2-byte fields; 923/924
			// carry only a 2-byte temperature, 926/927 a 4-byte temperature delta and 935/936 a
			// 2-byte toggle step.
			case 913:
			case 914:
			{
				if (IfALLUnit) {
					allControlHandler(unitId, MULTI_CONTROL_TYPE_CTL, params);
				} else {
					singleControlHandler(deviceAddrHex, unitId, MULTI_CONTROL_TYPE_CTL, params);
				}
			}
			break;

			case 923:
			case 924:
			{
				if (IfALLUnit) {
					allControlHandler(unitId, MULTI_CONTROL_TYPE_CTL_TEMPERATURE, params);
				} else {
					singleControlHandler(deviceAddrHex, unitId, MULTI_CONTROL_TYPE_CTL_TEMPERATURE, params);
				}
			}
			break;

			case 926:
			case 927:
			{
				if (IfALLUnit) {
					allControlHandler(unitId, MULTI_CONTROL_TYPE_TEMP_DELTA, params);
				} else {
					singleControlHandler(deviceAddrHex, unitId, MULTI_CONTROL_TYPE_TEMP_DELTA, params);
				}
			}
			break;
			
			case 935:
			case 936:
			{
				if (IfALLUnit) {
					allControlHandler(unitId, MULTI_CONTROL_TYPE_TEMP_TOOGLE, params);
				} else {
					singleControlHandler(deviceAddrHex, unitId, MULTI_CONTROL_TYPE_TEMP_TOOGLE, params);
				}
			}
			break;

			// The HSL payload order is lightness, hue, saturation, 2 bytes each, which differs
			// from the order onHSLStatus receives them in.
			case 977:
			case 978:
			{
				if (IfALLUnit) {
					allControlHandler(unitId, MULTI_CONTROL_TYPE_HSL, params);
				} else {
					singleControlHandler(deviceAddrHex, unitId, MULTI_CONTROL_TYPE_HSL, params);
				}
			}
			break;
			
			default:
				break;
		}
	}
	
	/**
	 * Handles a command sent to one or more group numbers. Units are matched by membership in
	 * their groupList instead of by a unit bitmask. groups must not be null for any opcode that
	 * reaches groupControlHandler, because that method reads groups.size() first.
	 */
	public void recvGroupCmdFromOtherDevice(List<Integer> groups, short opCode, byte[] params) {
		// Unlike the non-group path, 843/844 are split off as ONOFF_TOGGLE_ONAUTO, scene toggle,
		// scene off and 808 fall into default, and every unknown opcode is logged.
		switch (opCode) {
			case 779:
			case 780:
			case 783:
			case 784:
			{
				groupControlHandler(groups, MULTI_CONTROL_TYPE_SCENE_RECALL, params);
			}
			break;
			
			case 833:
			case 834:
			{
				groupControlHandler(groups, MULTI_CONTROL_TYPE_ONOFF, params);
			}
			break;

			case 837:
			case 838:
			case 846:
			case 847:
			{
				groupControlHandler(groups, MULTI_CONTROL_TYPE_ONOFF_TOGGLE, null);
			}
			break;

			// Here auto-on and the ONOFF fallback are an explicit if/else rather than a
			// fall-through; auto-on also needs a non-empty group list besides params[0] == 1 and a
			// registered callback.
			case 840:
			case 841:
			{
				if (params != null && params.length > 0 && 1 == params[0]
						&& null != groups && groups.size() > 0 && MeshService.getInstance().mCallback != null) {
					// Each group number is narrowed to its low byte for the callback, e.g. group
					// 0x0105 is sent as 0x05.
					byte[] groupAddrs = new byte[groups.size()];
					for (int i = 0; i < groups.size(); i++) {
						groupAddrs[i] = groups.get(i).byteValue();
					}
					MeshService.getInstance().mCallback.onAutoOn(2, groupAddrs);
				} else {
					groupControlHandler(groups, MULTI_CONTROL_TYPE_ONOFF, params);
				}
			}
			break;

			// On this path the toggle also raises onAutoOnCheckDynamic for every unit it turns on.
			case 843:
			case 844:
			{
				groupControlHandler(groups, MULTI_CONTROL_TYPE_ONOFF_TOGGLE_ONAUTO, null);
			}
			break;

			case 865:
			case 866:
			{
				groupControlHandler(groups, MULTI_CONTROL_TYPE_LEVEL, params);
			}
			break;

			case 869:
			case 870:
			{
				groupControlHandler(groups, MULTI_CONTROL_TYPE_LEVEL_DELTA, params);
			}
			break;

			case 872:
			case 873:
			{
				groupControlHandler(groups, MULTI_CONTROL_TYPE_LEVEL_TOOGLE, params);
			}
			break;

			case 875:
			case 876:
			{
				groupControlHandler(groups, MULTI_CONTROL_TYPE_LEVEL_DELTA_FOR_ON_ONLY, params);
			}
			break;

			case 913:
			case 914:
			{
				groupControlHandler(groups, MULTI_CONTROL_TYPE_CTL, params);
			}
			break;

			case 923:
			case 924:
			{
				groupControlHandler(groups, MULTI_CONTROL_TYPE_CTL_TEMPERATURE, params);
			}
			break;
			
			case 926:
			case 927:
			{
				groupControlHandler(groups, MULTI_CONTROL_TYPE_TEMP_DELTA, params);
			}
			break;
			
			case 935:
			case 936:
			{
				groupControlHandler(groups, MULTI_CONTROL_TYPE_TEMP_TOOGLE, params);
			}
			break;

			case 977:
			case 978:
			{
				groupControlHandler(groups, MULTI_CONTROL_TYPE_HSL, params);				
			}
			break;
			
			default:
				PlLog.d(TAG, "group msg unHandled");
				break;
		}
	}
	
	/**
	 * Mirrors the effect of a command this node sent, once its status arrives. Any non-zero status
	 * leaves state untouched. For a group message only groupAddr is used; otherwise addr is a
	 * broadcast address or a device address that getDeviceBean resolves. unitId is narrowed to
	 * short for the handlers.
	 */
	public void localControl(byte[] addr, int unitId, short opCode, byte[] params, byte status, boolean isGroupMsg, byte groupAddr)
	{
		// Only opcodes that getControlTypeFromOpcode maps are mirrored; delta and toggle-step
		// opcodes such as 869 or 926 come back INVALID and are dropped below.
		short multiControlType = getControlTypeFromOpcode(opCode);
		
		if (status != 0) {
			return;
		}
		
		if (MULTI_CONTROL_TYPE_INVALID == multiControlType) {
			return;
		}
		
		if (isGroupMsg) {
			// Only 841 counts as auto-on here, while the recv methods accept both 840 and 841.
			// params must hold at least one byte whenever the opcode is 841, since only null is
			// checked.
			if (841 == opCode && params != null && 1 == params[0] && null != MeshService.getInstance().mCallback) {
				byte[] groupAddrs = new byte[1];
				groupAddrs[0] = groupAddr;
				MeshService.getInstance().mCallback.onAutoOn(2, groupAddrs);
				return;
			}
			
			// The & 0xff turns the signed byte into 0-255 before it is compared against groupList
			// entries, e.g. byte -1 becomes 255.
			List<Integer> groups = new ArrayList<Integer>();
			groups.add(groupAddr & 0xff);
			groupControlHandler(groups, multiControlType, params);
		} else {
			boolean IfAll = false;
			// A broadcast is recognised by length and content: 4 bytes equal to
			// MeshService.broadcast_addr or 6 bytes equal to MeshService.broadcast_mac_addr. Any
			// other address is looked up as a single device.
			if (null != addr && ((addr.length == 4 && Util.byte_equal(addr, MeshService.broadcast_addr, 0, addr.length))
					|| (addr.length == 6 && Util.byte_equal(addr, MeshService.broadcast_mac_addr, 0, addr.length)))) {
				IfAll = true;
			}
			if (IfAll) {
				// When isUnitsMode(unitId) returns true, nothing is mirrored, on either the
				// broadcast or the single-device branch.
				if (!MeshService.getInstance().isUnitsMode(unitId)) {
					allControlHandler((short) unitId, multiControlType, params);
				}
			} else { 
				// The bean's own btAddrStr is passed on so that singleControlHandler, which
				// matches by string equality, finds the same device again.
				DeviceBean tempDevice = MeshService.getInstance().getDeviceBean(addr);
				if (null != tempDevice && !MeshService.getInstance().isUnitsMode(unitId)) {
					singleControlHandler(tempDevice.btAddrStr, (short) unitId, multiControlType, params);
				}
			}
		}
	}
	
	/**
	 * Applies one control type to the units of the device named by macAddrHex, picking units by
	 * the bits of unitId: bit i selects unit i, so 0x0005 selects units 0 and 2. Reports with
	 * controlMode 2 and the device's address bytes. If no device in the list has that address
	 * nothing happens; SCENE_TOGGLE and ONOFF_TOGGLE_ONAUTO reach only the default log.
	 */
	public void singleControlHandler(String macAddrHex, short unitId, short multiControlType, byte[] params) {
		byte controlMode = 2;
		boolean alreadyExist = false;
		DeviceBean tempDevice = null;
		int deviceIndex = 0;
		
		// Linear search by exact string equality, so macAddrHex must match getBtAddrStr in case
		// and format. deviceIndex is kept because the delta and toggle helpers take list indices,
		// not beans.
		for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
			tempDevice = MeshService.getInstance().getDeviceBeanFromList(i);
			if (tempDevice != null && tempDevice.getBtAddrStr().equals(macAddrHex)) {
				alreadyExist = true;
				deviceIndex = i;
				break;
			}
		}
		
		// If the loop ends without a match, tempDevice still points at the last entry;
		// alreadyExist is what stops the update.
		if (alreadyExist && null!=tempDevice) {
			switch (multiControlType) {
				// Toggles need no payload; the callback is told value 0, not each unit's new
				// state, so listeners must read unitInfoList for the result.
				case MULTI_CONTROL_TYPE_ONOFF_TOGGLE: {
					for (int i = 0; i < tempDevice.unitInfoList.size(); i++) {
						if (Util.isBitSet(unitId, i)) {
							tempDevice.unitInfoList.get(i).onoff = !tempDevice.unitInfoList.get(i).onoff;
							// Every control path sets sceneToggle back to -1, the same value
							// clearSceneToggle writes, and -1 never equals a scene number 0-255.
							tempDevice.unitInfoList.get(i).sceneToggle = -1;
						}
					}
					if (MeshService.getInstance().mCallback!=null) {
						MeshService.getInstance().mCallback.onOnoffStatus(controlMode, Util.hexStringToBytesInv(macAddrHex), (byte)0, (byte)0, null);
					}
				}
				break;
				
				case MULTI_CONTROL_TYPE_ONOFF: {
					if (params==null||params.length==0) {
						PlLog.d(TAG, "single control len err "+multiControlType);
						break;
					}
			    	for (int i = 0; i < tempDevice.unitInfoList.size(); i++) {
						if (Util.isBitSet(unitId, i)) {
							// Any non-zero first byte counts as on, e.g. 0x01 and 0x64 both switch
							// the unit on.
							tempDevice.unitInfoList.get(i).onoff = (params[0]==(byte)0x00) ? false : true;
							tempDevice.unitInfoList.get(i).sceneToggle = -1;
						}
					}
				    if (MeshService.getInstance().mCallback!=null) {
				    	MeshService.getInstance().mCallback.onOnoffStatus(controlMode, Util.hexStringToBytesInv(macAddrHex), (byte)0, params[0], null);
				    }
				}
				break;
				
				case MULTI_CONTROL_TYPE_LEVEL: {
					if (params==null|| 2>params.length) {
						PlLog.d(TAG, "single control len err "+multiControlType);
						break;
					}
			    	// The parsed value is written to level and both lightness copies together.
			    	// Example: a unit at level 30000 given 0 keeps level 30000 with onoff false;
			    	// given 12000 it gets level 12000 with onoff true.
			    	int temp = Util.byte2short2int(params, 0);
			    	for (int i = 0; i < tempDevice.unitInfoList.size(); i++) {
						if (Util.isBitSet(unitId, i)) {
							//确保0输出时 level记录不变
							tempDevice.unitInfoList.get(i).level = (0==temp?tempDevice.unitInfoList.get(i).level:temp);
							tempDevice.unitInfoList.get(i).ctl.lightness = (0==temp?tempDevice.unitInfoList.get(i).ctl.lightness:temp);
							tempDevice.unitInfoList.get(i).hsl.lightness = (0==temp?tempDevice.unitInfoList.get(i).hsl.lightness:temp);
							tempDevice.unitInfoList.get(i).onoff = (0==temp?false:true);
							tempDevice.unitInfoList.get(i).sceneToggle = -1;
						}
					}
				    if (MeshService.getInstance().mCallback!=null) {	
				    	// The callback gets the parsed value, including 0, narrowed to short, so
				    	// values above 32767 arrive negative, e.g. 40000 becomes -25536.
				    	MeshService.getInstance().mCallback.onLevelStatus(controlMode, Util.hexStringToBytesInv(macAddrHex), (byte)0, (short)temp);
				    }
				}
				break;

				case MULTI_CONTROL_TYPE_CTL: {
					if (params==null||6>params.length) {
						PlLog.d(TAG, "single control len err "+multiControlType);
						break;
					}
			    	// Three 2-byte fields at offsets 0, 2 and 4.
			    	int lightness = Util.byte2short2int(params, 0);
			    	int temperature = Util.byte2short2int(params, 2);
			    	int deltaUV = Util.byte2short2int(params, 4);
			    	
			    	for (int i = 0; i < tempDevice.unitInfoList.size(); i++) {
						if (Util.isBitSet(unitId, i)) {
							// Units with functionId 4 or 5 are switched to 4 and take the full CTL
							// state; functionId 2 units only follow on/off from lightness; any
							// other functionId is left alone, though the callback still fires.
							if (4 == tempDevice.unitInfoList.get(i).functionId
									|| 5 == tempDevice.unitInfoList.get(i).functionId) {
								tempDevice.unitInfoList.get(i).functionId = 4;
								tempDevice.unitInfoList.get(i).level = (0==lightness?tempDevice.unitInfoList.get(i).level:lightness);
								tempDevice.unitInfoList.get(i).ctl.lightness = (0==lightness?tempDevice.unitInfoList.get(i).ctl.lightness:lightness);
								tempDevice.unitInfoList.get(i).ctl.temperature = temperature;
								tempDevice.unitInfoList.get(i).ctl.deltaUv = deltaUV;
								tempDevice.unitInfoList.get(i).onoff = (0==lightness?false:true);
								tempDevice.unitInfoList.get(i).sceneToggle = -1;
							} else if (2 == tempDevice.unitInfoList.get(i).functionId) {
								tempDevice.unitInfoList.get(i).onoff = (0==lightness?false:true);
								tempDevice.unitInfoList.get(i).sceneToggle = -1;
							}
						}
					}
				    if (MeshService.getInstance().mCallback!=null) {					    	
				    	// The reported values are the command's own, not read back from any unit.
				    	MeshService.getInstance().mCallback.onCTLStatus(controlMode, Util.hexStringToBytesInv(macAddrHex), (byte)0, (short)lightness, 
				    																							(short)temperature, (short)deltaUV);
				    }
				}
				break;

				case MULTI_CONTROL_TYPE_HSL: {
					if (params==null|| 6>params.length) {
						PlLog.d(TAG, "single control len err "+multiControlType);
						break;
					}
			    	int lightness = Util.byte2short2int(params, 0);
			    	int hue = Util.byte2short2int(params, 2);
			    	int saturation = Util.byte2short2int(params, 4);
			    	
			    	for (int i = 0; i < tempDevice.unitInfoList.size(); i++) {
						if (Util.isBitSet(unitId, i)) {
							// HSL eligibility is decided by AttributesManagement for this unit
							// index and function 5, not by the unit's current functionId as in the
							// CTL case.
							if (AttributesManagement.getInstance().isFuncSupport(tempDevice.appId, tempDevice.companyId, tempDevice.productId, i, 5)) {
								tempDevice.unitInfoList.get(i).functionId = 5;
								tempDevice.unitInfoList.get(i).level = (0==lightness?tempDevice.unitInfoList.get(i).level:lightness);
								tempDevice.unitInfoList.get(i).hsl.lightness = (0==lightness?tempDevice.unitInfoList.get(i).hsl.lightness:lightness);
								tempDevice.unitInfoList.get(i).hsl.hue = hue;
								tempDevice.unitInfoList.get(i).hsl.saturation = saturation;
								tempDevice.unitInfoList.get(i).onoff = (0==lightness?false:true);
								tempDevice.unitInfoList.get(i).sceneToggle = -1;
							} else if (2 == tempDevice.unitInfoList.get(i).functionId) {
								tempDevice.unitInfoList.get(i).onoff = (0==lightness?false:true);
								tempDevice.unitInfoList.get(i).sceneToggle = -1;
							}
						}
					}
				    if (MeshService.getInstance().mCallback!=null) {
				    	// Argument order here is hue, saturation, lightness.
				    	MeshService.getInstance().mCallback.onHSLStatus(controlMode, Util.hexStringToBytesInv(macAddrHex), (byte)0, (short)hue, (short)saturation, (short)lightness);
				    }
				}
				break;
				
				case MULTI_CONTROL_TYPE_LEVEL_DELTA: {
					if (params==null|| 4>params.length) {
						PlLog.d(TAG, "single control len err "+multiControlType);
						break;
					}
			    	// Deltas are read as 4 bytes with Util.byte2int, while absolute values and
			    	// toggle steps are 2 bytes.
			    	int temp = Util.byte2int(params, 0);
			    	int level = 0;
			    	for (int i = 0; i < tempDevice.unitInfoList.size(); i++) {
						if (Util.isBitSet(unitId, i)) {
							// The helper returns -1 only for an index past the end of the list; 0
							// means the unit ends off, and the ternaries below then keep its
							// stored brightness.
							level = deviceLevelDeltaLocalHanlder(deviceIndex, i, temp);
							//确保0输出时 level记录不变
							if (level >= 0) {
								tempDevice.unitInfoList.get(i).level = (0==level?tempDevice.unitInfoList.get(i).level:level);
								tempDevice.unitInfoList.get(i).ctl.lightness = (0==level?tempDevice.unitInfoList.get(i).ctl.lightness:level);
								tempDevice.unitInfoList.get(i).hsl.lightness = (0==level?tempDevice.unitInfoList.get(i).hsl.lightness:level);
								tempDevice.unitInfoList.get(i).onoff = (0==level?false:true);
								tempDevice.unitInfoList.get(i).sceneToggle = -1;
							}
						}
					}
				    if (MeshService.getInstance().mCallback!=null) {	
				    	// Only one level is reported: the value computed for the highest-index
				    	// selected unit, or 0 if no unit was selected.
				    	MeshService.getInstance().mCallback.onLevelStatus(controlMode, Util.hexStringToBytesInv(macAddrHex), (byte)0, (short)level);
				    }
				}
				break;
				
				case MULTI_CONTROL_TYPE_LEVEL_DELTA_FOR_ON_ONLY: {
					if (params==null|| 4>params.length) {
						PlLog.d(TAG, "single control len err "+multiControlType);
						break;
					}
			    	int temp = Util.byte2int(params, 0);
			    	int level = 0;
			    	for (int i = 0; i < tempDevice.unitInfoList.size(); i++) {
						if (Util.isBitSet(unitId, i)) {
							// Off units are skipped, so this delta never turns a unit on, and
							// level keeps the last value computed from an on unit, or 0 if none.
							if (tempDevice.unitInfoList.get(i).onoff) {	//亮度调节对于关灯没有影响
								level = deviceLevelDeltaLocalHanlder(deviceIndex, i, temp);
								//确保0输出时 level记录不变
								if (level >= 0) {
									tempDevice.unitInfoList.get(i).level = (0 == level ? tempDevice.unitInfoList.get(i).level : level);
									tempDevice.unitInfoList.get(i).ctl.lightness = (0 == level ? tempDevice.unitInfoList.get(i).ctl.lightness : level);
									tempDevice.unitInfoList.get(i).hsl.lightness = (0 == level ? tempDevice.unitInfoList.get(i).hsl.lightness : level);
									tempDevice.unitInfoList.get(i).onoff = (0 == level ? false : true);	//亮度调节为0时灯关闭
									tempDevice.unitInfoList.get(i).sceneToggle = -1;
								}
							}
						}
					}
				    if (MeshService.getInstance().mCallback!=null) {	
				    	MeshService.getInstance().mCallback.onLevelStatus(controlMode, Util.hexStringToBytesInv(macAddrHex), (byte)0, (short)level);
				    }
				}
				break;
				
				case MULTI_CONTROL_TYPE_LEVEL_TOOGLE: {
					if (params==null|| 2>params.length) {
						PlLog.d(TAG, "single control len err "+multiControlType);
						break;
					}
			    	// Direction comes from each unit's levelToggleUP flag, which the helper flips
			    	// at 0 and 65535, so repeating the same command sweeps the level up and down.
			    	int temp = Util.byte2short2int(params, 0);
			    	int level = 0;
			    	for (int i = 0; i < tempDevice.unitInfoList.size(); i++) {
						if (Util.isBitSet(unitId, i)) {
							level = deviceLevelToggleLocalHanlder(deviceIndex, i, temp);
							//确保0输出时 level记录不变
							if (level >= 0) {
								tempDevice.unitInfoList.get(i).level = (0 == level ? tempDevice.unitInfoList.get(i).level : level);
								tempDevice.unitInfoList.get(i).ctl.lightness = (0 == level ? tempDevice.unitInfoList.get(i).ctl.lightness : level);
								tempDevice.unitInfoList.get(i).hsl.lightness = (0 == level ? tempDevice.unitInfoList.get(i).hsl.lightness : level);
								tempDevice.unitInfoList.get(i).onoff = (0 == level ? false : true);
								tempDevice.unitInfoList.get(i).sceneToggle = -1;
							}
						}
					}
				    if (MeshService.getInstance().mCallback!=null) {	
				    	MeshService.getInstance().mCallback.onLevelStatus(controlMode, Util.hexStringToBytesInv(macAddrHex), (byte)0, (short)level);
				    }
				}
				break;
				
				case MULTI_CONTROL_TYPE_CTL_TEMPERATURE: {
					if (params==null|| 2>params.length) {
						PlLog.d(TAG, "single control len err "+multiControlType);
						break;
					}
			    	// Only units with functionId 4 or 5 change, and they become 4; on/off and
			    	// lightness stay as they were.
			    	int temperature = Util.byte2short2int(params, 0);
			    	
			    	for (int i = 0; i < tempDevice.unitInfoList.size(); i++) {
						if (Util.isBitSet(unitId, i) && (4 == tempDevice.unitInfoList.get(i).functionId
								|| 5 == tempDevice.unitInfoList.get(i).functionId)) {
							tempDevice.unitInfoList.get(i).functionId = 4;
							tempDevice.unitInfoList.get(i).ctl.temperature = temperature;
							tempDevice.unitInfoList.get(i).sceneToggle = -1;
						}
					}
				    if (MeshService.getInstance().mCallback!=null) {					    	
				    	// Lightness and deltaUV in the callback come from unit 0 of the device,
				    	// not from the selected units, so unitInfoList must hold at least one
				    	// entry.
				    	MeshService.getInstance().mCallback.onCTLStatus(controlMode, Util.hexStringToBytesInv(macAddrHex), (byte)0, 
				    																			(short)tempDevice.unitInfoList.get(0).ctl.lightness, (short)temperature, 
				    																			(short)tempDevice.unitInfoList.get(0).ctl.deltaUv);
				    }
				}
				break;
				
				case MULTI_CONTROL_TYPE_TEMP_DELTA: {
					if (params==null|| 4>params.length) {
						PlLog.d(TAG, "single control len err "+multiControlType);
						break;
					}
			    	// Temperature moves whether or not the unit is on, and the helper clamps it to
			    	// 0-65535.
			    	int temp = Util.byte2int(params, 0);
			    	int temperature = 0;
			    	for (int i = 0; i < tempDevice.unitInfoList.size(); i++) {
						if (Util.isBitSet(unitId, i) && (4 == tempDevice.unitInfoList.get(i).functionId 
								|| 5 == tempDevice.unitInfoList.get(i).functionId)) {
							temperature = deviceTemperatureDeltaLocalHanlder(deviceIndex, i, temp);
							if (temperature >= 0) {
								tempDevice.unitInfoList.get(i).functionId = 4;
								tempDevice.unitInfoList.get(i).ctl.temperature = temperature;
								tempDevice.unitInfoList.get(i).sceneToggle = -1;
							}
						}
					}
				    // temperature is the value for the last qualifying unit, or 0 if no unit had
				    // functionId 4 or 5.
				    if (MeshService.getInstance().mCallback!=null) {	
				    	MeshService.getInstance().mCallback.onCTLStatus(controlMode, Util.hexStringToBytesInv(macAddrHex), (byte)0, 
				    																			(short)tempDevice.unitInfoList.get(0).ctl.lightness, (short)temperature, 
				    																			(short)tempDevice.unitInfoList.get(0).ctl.deltaUv);
				    }
				}
				break;
				
				case MULTI_CONTROL_TYPE_TEMP_TOOGLE: {
					if (params==null|| 2>params.length) {
						PlLog.d(TAG, "single control len err "+multiControlType);
						break;
					}
			    	// A 2-byte step whose sign the helper takes from temperatureToggleUP and flips
			    	// at either end of the range.
			    	int temp = Util.byte2short2int(params, 0);
			    	int temperature = 0;
			    	for (int i = 0; i < tempDevice.unitInfoList.size(); i++) {
						if (Util.isBitSet(unitId, i) && (4 == tempDevice.unitInfoList.get(i).functionId 
								|| 5 == tempDevice.unitInfoList.get(i).functionId)) {
							temperature = deviceTemperatureToggleLocalHanlder(deviceIndex, i, temp);
							if (temperature >= 0) {
								tempDevice.unitInfoList.get(i).functionId = 4;
								tempDevice.unitInfoList.get(i).ctl.temperature = temperature;
								tempDevice.unitInfoList.get(i).sceneToggle = -1;
							}
						}
					}
				    if (MeshService.getInstance().mCallback!=null) {	
				    	MeshService.getInstance().mCallback.onCTLStatus(controlMode, Util.hexStringToBytesInv(macAddrHex), (byte)0, 
				    																			(short)tempDevice.unitInfoList.get(0).ctl.lightness, (short)temperature, 
				    																			(short)tempDevice.unitInfoList.get(0).ctl.deltaUv);
				    }
				}
				break;
				
				case MULTI_CONTROL_TYPE_SCENE_RECALL: {
				    if (MeshService.getInstance().mCallback!=null) {								    	
				    	// Scene recall changes no unit state; the scene number is params[0] read
				    	// as unsigned, so params must hold at least one byte when a callback is
				    	// registered.
				    	MeshService.getInstance().mCallback.onSceneRecallStatus(controlMode, Util.hexStringToBytesInv(macAddrHex), (byte)0, (byte)0, params[0] & 0xff);
				    }
				}
				break;
				
				default:
					PlLog.d(TAG, "single control unHandled "+multiControlType);
					break;
			}
		}
	}
	
	/**
	 * Applies a control type to every device in the list, picking units by the unitId bitmask as
	 * singleControlHandler does, then fires one callback with controlMode 1 and a null address.
	 * The device index x is passed to the helpers, which resolve it through their own API_get_list
	 * call.
	 */
	public void allControlHandler(short unitId, short multiControlType, byte[] params) {
		byte controlMode = 1;
		
		List<DeviceBean> deviceList = MeshService.getInstance().API_get_list();
		
		switch (multiControlType) {
			case MULTI_CONTROL_TYPE_ONOFF_TOGGLE: {
				for (int x = 0; x < deviceList.size(); x++) {
					for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
						if (Util.isBitSet(unitId, y)) {
							deviceList.get(x).unitInfoList.get(y).onoff = !deviceList.get(x).unitInfoList.get(y).onoff;
							deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
						}
					}
				}
				if (MeshService.getInstance().mCallback!=null) {
					MeshService.getInstance().mCallback.onOnoffStatus(controlMode, null, (byte)0, (byte)0, null);
				}
			}
			break;
			
			case MULTI_CONTROL_TYPE_ONOFF: {
				if (params==null||params.length==0) {
					PlLog.d(TAG, "all control len err "+multiControlType);
					break;
				}
		    	for (int x = 0; x < deviceList.size(); x++) {
		    		// An off command (params[0] == 0) skips devices whose appId is
		    		// IGNORE_ONOFF_APPID; any non-zero value still reaches them. The callback
		    		// still reports params[0] for the whole command.
		    		if (IGNORE_ONOFF_APPID != deviceList.get(x).appId || 0x00 != params[0]) {
		    			for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
			    			if (Util.isBitSet(unitId, y)) {
			    				deviceList.get(x).unitInfoList.get(y).onoff = (params[0]==(byte)0x00) ? false : true;
			    				deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
							}
			    		}
		    		}
				}
			    if (MeshService.getInstance().mCallback!=null) {	
			    	MeshService.getInstance().mCallback.onOnoffStatus(controlMode, null, (byte)0, params[0], null);
			    }
			}
			break;
			
			case MULTI_CONTROL_TYPE_LEVEL: {
				if (params==null|| 2>params.length) {
					PlLog.d(TAG, "all control len err "+multiControlType);
					break;
				}
		    	// Same 2-byte absolute level as the single path; 0 switches selected units off but
		    	// keeps their stored brightness.
		    	int temp = Util.byte2short2int(params, 0);
		    	for (int x = 0; x < deviceList.size(); x++) {
		    		for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
		    			if (Util.isBitSet(unitId, y)) {
		    				//确保0输出时 level记录不变
		    				deviceList.get(x).unitInfoList.get(y).level = (0==temp?deviceList.get(x).unitInfoList.get(y).level:temp);
		    				deviceList.get(x).unitInfoList.get(y).ctl.lightness = (0==temp?deviceList.get(x).unitInfoList.get(y).ctl.lightness:temp);
		    				deviceList.get(x).unitInfoList.get(y).hsl.lightness = (0==temp?deviceList.get(x).unitInfoList.get(y).hsl.lightness:temp);
							deviceList.get(x).unitInfoList.get(y).onoff = (0==temp?false:true);	//亮度为0时关灯
							deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    			}
		    		}
				}
			    if (MeshService.getInstance().mCallback!=null) {	
			    	MeshService.getInstance().mCallback.onLevelStatus(controlMode, null, (byte)0, (short)temp);
			    }
			}
			break;

			case MULTI_CONTROL_TYPE_CTL: {
				if (params==null||6>params.length) {
					PlLog.d(TAG, "all control len err "+multiControlType);
					break;
				}
		    	// Three 2-byte fields at offsets 0, 2 and 4, as on the single path.
		    	int lightness = Util.byte2short2int(params, 0);
		    	int temperature = Util.byte2short2int(params, 2);
		    	int deltaUV = Util.byte2short2int(params, 4);
		    	
		    	for (int x = 0; x < deviceList.size(); x++) {
		    		for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
		    			if (Util.isBitSet(unitId, y)) {
		    				if (4 == deviceList.get(x).unitInfoList.get(y).functionId
		    						|| 5 == deviceList.get(x).unitInfoList.get(y).functionId) {
		    					deviceList.get(x).unitInfoList.get(y).functionId = 4;
		    					//确保0输出时 level记录不变
				    			deviceList.get(x).unitInfoList.get(y).level = (0==lightness?deviceList.get(x).unitInfoList.get(y).level:lightness);
						    	deviceList.get(x).unitInfoList.get(y).ctl.lightness = (0==lightness?deviceList.get(x).unitInfoList.get(y).ctl.lightness:lightness);
						    	deviceList.get(x).unitInfoList.get(y).ctl.temperature = temperature;
						    	deviceList.get(x).unitInfoList.get(y).ctl.deltaUv = deltaUV;
						    	deviceList.get(x).unitInfoList.get(y).onoff = (0==lightness?false:true);	//亮度为0时关灯
		    					deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    				} else if (2 == deviceList.get(x).unitInfoList.get(y).functionId) {
		    					deviceList.get(x).unitInfoList.get(y).onoff = (0==lightness?false:true);
		    					deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    				}
		    			}
		    		}
				}
			    if (MeshService.getInstance().mCallback!=null) {
			    	MeshService.getInstance().mCallback.onCTLStatus(controlMode, null, (byte)0, (short)lightness, (short)temperature, (short)deltaUV);
			    }
			}
			break;

			case MULTI_CONTROL_TYPE_HSL: {
				if (params==null|| 6>params.length) {
					PlLog.d(TAG, "all control len err "+multiControlType);
					break;
				}
		    	// The function-5 support check is made per device and per unit index y, so the
		    	// same command can recolour some devices and only switch others.
		    	int lightness = Util.byte2short2int(params, 0);
		    	int hue = Util.byte2short2int(params, 2);
		    	int saturation = Util.byte2short2int(params, 4);
		    	
		    	for (int x = 0; x < deviceList.size(); x++) {
		    		for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
		    			if (Util.isBitSet(unitId, y)) {
		    				if (AttributesManagement.getInstance().isFuncSupport(deviceList.get(x).appId, 
		    						deviceList.get(x).companyId, deviceList.get(x).productId, y, 5)) { 
		    					//确保0输出时 level记录不变
		    					deviceList.get(x).unitInfoList.get(y).functionId = 5;
				    			deviceList.get(x).unitInfoList.get(y).level = (0==lightness?deviceList.get(x).unitInfoList.get(y).level:lightness);
						    	deviceList.get(x).unitInfoList.get(y).hsl.lightness = (0==lightness?deviceList.get(x).unitInfoList.get(y).hsl.lightness:lightness);
						    	deviceList.get(x).unitInfoList.get(y).hsl.hue = hue;
						    	deviceList.get(x).unitInfoList.get(y).hsl.saturation = saturation;
						    	deviceList.get(x).unitInfoList.get(y).onoff = (0==lightness?false:true);	//亮度为0时关灯
		    					deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    				} else if (2 == deviceList.get(x).unitInfoList.get(y).functionId) {
		    					deviceList.get(x).unitInfoList.get(y).onoff = (0==lightness?false:true);
		    					deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    				}
		    			}
		    		}
				}
			    if (MeshService.getInstance().mCallback!=null) {
			    	MeshService.getInstance().mCallback.onHSLStatus(controlMode, null, (byte)0, (short)hue, (short)saturation, (short)lightness);
			    }
			}
			break;

			case MULTI_CONTROL_TYPE_LEVEL_DELTA: {
				if (params==null|| 4>params.length) {
					PlLog.d(TAG, "all control len err "+multiControlType);
					break;
				}
		    	// Each unit's result comes from its own stored level, so units at different levels
		    	// end at different values; only the last one computed is reported.
		    	int temp = Util.byte2int(params, 0);
		    	int level = 0;
		    	for (int x = 0; x < deviceList.size(); x++) {
		    		for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
		    			if (Util.isBitSet(unitId, y)) {
		    				level = deviceLevelDeltaLocalHanlder(x, y, temp);
		    				//确保0输出时 level记录不变
		    				if (level >= 0) {
		    					deviceList.get(x).unitInfoList.get(y).level = (0==level?deviceList.get(x).unitInfoList.get(y).level:level);
		    					deviceList.get(x).unitInfoList.get(y).ctl.lightness = (0==level?deviceList.get(x).unitInfoList.get(y).ctl.lightness:level);
		    					deviceList.get(x).unitInfoList.get(y).hsl.lightness = (0==level?deviceList.get(x).unitInfoList.get(y).hsl.lightness:level);
		    					deviceList.get(x).unitInfoList.get(y).onoff = (0==level?false:true);
		    					deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    				}
		    			}
		    		}
				}
			    if (MeshService.getInstance().mCallback!=null) {	
			    	MeshService.getInstance().mCallback.onLevelStatus(controlMode, null, (byte)0, (short)level);
			    }
			}
			break;
			
			case MULTI_CONTROL_TYPE_LEVEL_DELTA_FOR_ON_ONLY: {
				if (params==null|| 4>params.length) {
					PlLog.d(TAG, "all control len err "+multiControlType);
					break;
				}
		    	// Only units that are both selected and on are adjusted; level keeps the last
		    	// computed value, or 0 if none qualified.
		    	int temp = Util.byte2int(params, 0);
		    	int level = 0;
		    	for (int x = 0; x < deviceList.size(); x++) {
		    		for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
		    			if (Util.isBitSet(unitId, y) && (deviceList.get(x).unitInfoList.get(y).onoff)) {	//亮度调节对于关灯没有影响
		    				level = deviceLevelDeltaLocalHanlder(x, y, temp);
		    				//确保0输出时 level记录不变
		    				if (level >= 0) {
		    					deviceList.get(x).unitInfoList.get(y).level = (0 == level ? deviceList.get(x).unitInfoList.get(y).level : level);
		    					deviceList.get(x).unitInfoList.get(y).ctl.lightness = (0 == level ? deviceList.get(x).unitInfoList.get(y).ctl.lightness : level);
		    					deviceList.get(x).unitInfoList.get(y).hsl.lightness = (0 == level ? deviceList.get(x).unitInfoList.get(y).hsl.lightness : level);
		    					deviceList.get(x).unitInfoList.get(y).onoff = (0 == level ? false : true);	//亮度为0时关灯
		    					deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    				}
		    			}
		    		}
				}
			    if (MeshService.getInstance().mCallback!=null) {	
			    	MeshService.getInstance().mCallback.onLevelStatus(controlMode, null, (byte)0, (short)level);
			    }
			}
			break;
			
			case MULTI_CONTROL_TYPE_LEVEL_TOOGLE: {
				if (params==null|| 2>params.length) {
					PlLog.d(TAG, "all control len err "+multiControlType);
					break;
				}
		    	// Each unit keeps its own sweep direction, so units can move in opposite
		    	// directions on the same command.
		    	int temp = Util.byte2short2int(params, 0);
		    	int level = 0;
		    	for (int x = 0; x < deviceList.size(); x++) {
		    		for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
		    			if (Util.isBitSet(unitId, y)) {
		    				level = deviceLevelToggleLocalHanlder(x, y, temp);
		    				//确保0输出时 level记录不变
		    				if (level >= 0) {
		    					deviceList.get(x).unitInfoList.get(y).level = (0==level?deviceList.get(x).unitInfoList.get(y).level:level);
		    					deviceList.get(x).unitInfoList.get(y).ctl.lightness = (0==level?deviceList.get(x).unitInfoList.get(y).ctl.lightness:level);
		    					deviceList.get(x).unitInfoList.get(y).hsl.lightness = (0==level?deviceList.get(x).unitInfoList.get(y).hsl.lightness:level);
		    					deviceList.get(x).unitInfoList.get(y).onoff = (0==level?false:true);
		    					deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    				}
		    			}
		    		}
				}
			    if (MeshService.getInstance().mCallback!=null) {	
			    	MeshService.getInstance().mCallback.onLevelStatus(controlMode, null, (byte)0, (short)level);
			    }
			}
			break;
			
			case MULTI_CONTROL_TYPE_CTL_TEMPERATURE: {
				if (params==null|| 2>params.length) {
					PlLog.d(TAG, "all control len err "+multiControlType);
					break;
				}
		    	// Only functionId 4 or 5 units change, and they become 4.
		    	int temperature = Util.byte2short2int(params, 0);
		    	
		    	for (int x = 0; x < deviceList.size(); x++) {
		    		for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
		    			if (Util.isBitSet(unitId, y) && (4 == deviceList.get(x).unitInfoList.get(y).functionId 
		    					|| (5 == deviceList.get(x).unitInfoList.get(y).functionId))) {
		    				deviceList.get(x).unitInfoList.get(y).functionId = 4;
			    			deviceList.get(x).unitInfoList.get(y).ctl.temperature = temperature;
			    			deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    			}
		    		}
				}
			    if (MeshService.getInstance().mCallback!=null) {	
			    	// All-device temperature callbacks pass 0 for lightness and deltaUV, unlike
			    	// the single-device path, which reads them from unit 0.
			    	MeshService.getInstance().mCallback.onCTLStatus(controlMode, null, (byte)0, (short)0, 
			    																			(short)temperature, 
			    																			(short)0);
			    }
			}
			break;
			
			case MULTI_CONTROL_TYPE_TEMP_DELTA: {
				if (params==null|| 4>params.length) {
					PlLog.d(TAG, "all control len err "+multiControlType);
					break;
				}
		    	// The clamp to 0-65535 happens in the helper; the callback gets the last unit's
		    	// result.
		    	int temp = Util.byte2int(params, 0);
		    	int temperature = 0;
		    	for (int x = 0; x < deviceList.size(); x++) {
		    		for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
		    			if (Util.isBitSet(unitId, y) && (4 == deviceList.get(x).unitInfoList.get(y).functionId 
		    					|| 5 == deviceList.get(x).unitInfoList.get(y).functionId)) {
		    				temperature = deviceTemperatureDeltaLocalHanlder(x, y, temp);
		    				if (temperature >= 0) {
		    					deviceList.get(x).unitInfoList.get(y).functionId = 4;
				    			deviceList.get(x).unitInfoList.get(y).ctl.temperature = temperature;
				    			deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    				}
		    			}
		    		}
				}
			    if (MeshService.getInstance().mCallback!=null) {	
			    	MeshService.getInstance().mCallback.onCTLStatus(controlMode, null, (byte)0, (short)0, 
			    																			(short)temperature, 
			    																			(short)0);
			    }
			}
			break;
			
			case MULTI_CONTROL_TYPE_TEMP_TOOGLE: {
				if (params==null|| 2>params.length) {
					PlLog.d(TAG, "all control len err "+multiControlType);
					break;
				}
		    	// A 2-byte step signed by each unit's temperatureToggleUP flag.
		    	int temp = Util.byte2short2int(params, 0);
		    	int temperature = 0;
		    	for (int x = 0; x < deviceList.size(); x++) {
		    		for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
		    			if (Util.isBitSet(unitId, y) && (4 == deviceList.get(x).unitInfoList.get(y).functionId
		    					|| 5 == deviceList.get(x).unitInfoList.get(y).functionId)) {
		    				temperature = deviceTemperatureToggleLocalHanlder(x, y, temp);
		    				if (temperature >= 0) {
		    					deviceList.get(x).unitInfoList.get(y).functionId = 4;
				    			deviceList.get(x).unitInfoList.get(y).ctl.temperature = temperature;
				    			deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    				}
		    			}
		    		}
				}
			    if (MeshService.getInstance().mCallback!=null) {	
			    	MeshService.getInstance().mCallback.onCTLStatus(controlMode, null, (byte)0, (short)0, 
			    																			(short)temperature, 
			    																			(short)0);
			    }
			}
			break;
			
			// No length check precedes this read, so params must hold at least one byte whenever a
			// callback is registered.
			case MULTI_CONTROL_TYPE_SCENE_RECALL: {
			    if (MeshService.getInstance().mCallback!=null) {								    	
			    	MeshService.getInstance().mCallback.onSceneRecallStatus(controlMode, null, (byte)0, (byte)0, params[0] & 0xff);
			    }
			}
			break;
			// Scene toggle is handled only on this path; it reports the scene number and leaves
			// every sceneToggle field alone.
			case MULTI_CONTROL_TYPE_SCENE_TOGGLE: {
				if (MeshService.getInstance().mCallback!=null) {
					MeshService.getInstance().mCallback.onSceneToggleStatus(controlMode, null, (byte)0, (byte)0, params[0] & 0xff);
			    }
			}
			break;

			default:
				PlLog.d(TAG, "all control unHandled "+multiControlType);
				break;
		}
	}
	
	/**
	 * Applies a control type to every unit whose groupList contains any of the given group numbers
	 * and reports with controlMode 1; on/off callbacks also receive the group list. Loops run
	 * group by group, so a unit in two listed groups is visited twice: a toggle is applied twice
	 * and a delta is added twice. groups must not be null.
	 */
	public void groupControlHandler(List<Integer> groups, short multiControlType, byte[] params) {
		List<DeviceBean> deviceList = MeshService.getInstance().API_get_list();

		byte controlMode = 1;

		byte[] groupAddrs = new byte[groups.size()];
		for (int i = 0; i < groups.size(); i++) {
			groupAddrs[i] = groups.get(i).byteValue();
		}
		
		switch (multiControlType) {
			case MULTI_CONTROL_TYPE_ONOFF_TOGGLE:
			case MULTI_CONTROL_TYPE_ONOFF_TOGGLE_ONAUTO:
			{
				// Group, then device, then unit: each matching unit is found by groupList.contains
				// for the current group number.
				for (int group = 0; group < groups.size(); group++) {
					for (int x = 0; x < deviceList.size(); x++) {
						for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
							if (deviceList.get(x).unitInfoList.get(y).groupList.contains(groups.get(group))) {
								deviceList.get(x).unitInfoList.get(y).onoff = !deviceList.get(x).unitInfoList.get(y).onoff;
								deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
								// A unit that ends on in ONAUTO mode triggers onAutoOnCheckDynamic
								// with type 1 and a 7-byte address: the six bytes decoded from the
								// device's btAddrStr plus unit index y, the same layout
								// recvNoGroupCmdFromOtherDevice builds for onAutoOn. Units turned
								// off are not reported.
								if(multiControlType == MULTI_CONTROL_TYPE_ONOFF_TOGGLE_ONAUTO && deviceList.get(x).unitInfoList.get(y).onoff && MeshService.getInstance().mCallback != null) {
									byte[] type_addr = new byte[7];
									System.arraycopy(Util.hexStringToBytesInv(deviceList.get(x).btAddrStr), 0, type_addr, 0, 6);
									type_addr[6] = (byte) y;
									MeshService.getInstance().mCallback.onAutoOnCheckDynamic(1, type_addr);
								}
							}
						}
					}
				}
				if (MeshService.getInstance().mCallback!=null) {
					// Both toggle types report value 0 and the group list, not the new states.
					MeshService.getInstance().mCallback.onOnoffStatus(controlMode, null, (byte)0, (byte)0, groups);
				}
			}
			break;
			
			case MULTI_CONTROL_TYPE_ONOFF: {
				if (params==null||params.length==0) {
					PlLog.d(TAG, "multi control len err "+multiControlType);
					break;
				}
		    	for (int group = 0; group < groups.size(); group++) {
		    		for (int x = 0; x < deviceList.size(); x++) {
		    			// The same rule as the all-device path: an off command leaves
		    			// IGNORE_ONOFF_APPID devices untouched.
		    			if (IGNORE_ONOFF_APPID != deviceList.get(x).appId || 0x00 != params[0]) {
		    				for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
		    					if (deviceList.get(x).unitInfoList.get(y).groupList.contains(groups.get(group))) {
		    						deviceList.get(x).unitInfoList.get(y).onoff = (params[0]==(byte)0x00) ? false : true;
		    						deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    					}
		    				}
		    			}
		    		}
		    	}
			    if (MeshService.getInstance().mCallback!=null) {
			    	MeshService.getInstance().mCallback.onOnoffStatus(controlMode, null, (byte)0, params[0], groups);
			    }
			}
			break;
			
			case MULTI_CONTROL_TYPE_LEVEL: {
				if (params==null|| 2>params.length) {
					PlLog.d(TAG, "multi control len err "+multiControlType);
					break;
				}
		    	// Level 0 switches group members off while keeping stored brightness; the level
		    	// callback carries no group list.
		    	int temp = Util.byte2short2int(params, 0);
		    	for (int group = 0; group < groups.size(); group++) {
		    		for (int x = 0; x < deviceList.size(); x++) {
		    			for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
		    				if (deviceList.get(x).unitInfoList.get(y).groupList.contains(groups.get(group))) {
		    					//确保0输出时 level记录不变
		    					deviceList.get(x).unitInfoList.get(y).level = (0==temp?deviceList.get(x).unitInfoList.get(y).level:temp);
		    					deviceList.get(x).unitInfoList.get(y).ctl.lightness = (0==temp?deviceList.get(x).unitInfoList.get(y).ctl.lightness:temp);
		    					deviceList.get(x).unitInfoList.get(y).hsl.lightness = (0==temp?deviceList.get(x).unitInfoList.get(y).hsl.lightness:temp);
			    				deviceList.get(x).unitInfoList.get(y).onoff = (0==temp?false:true);
								deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    				}
		    			}
		    		}
		    	}
			    if (MeshService.getInstance().mCallback!=null) {	
			    	MeshService.getInstance().mCallback.onLevelStatus(controlMode, null, (byte)0, (short)temp);
			    }
			}
			break;

			case MULTI_CONTROL_TYPE_CTL: {
				if (params==null||6>params.length) {
					PlLog.d(TAG, "all control len err "+multiControlType);
					break;
				}

		    	// Group CTL follows the same functionId rules as the single and all paths.
		    	int lightness = Util.byte2short2int(params, 0);
		    	int temperature = Util.byte2short2int(params, 2);
		    	int deltaUV = Util.byte2short2int(params, 4);
		    	
		    	for (int group = 0; group < groups.size(); group++) {
	    			for (int x = 0; x < deviceList.size(); x++) {
	    				for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
		    				if (deviceList.get(x).unitInfoList.get(y).groupList.contains(groups.get(group))) {
		    					if (4 == deviceList.get(x).unitInfoList.get(y).functionId
		    							|| 5 == deviceList.get(x).unitInfoList.get(y).functionId) {
		    						deviceList.get(x).unitInfoList.get(y).functionId = 4;
		    						//确保0输出时 level记录不变
					    			deviceList.get(x).unitInfoList.get(y).level = (0==lightness?deviceList.get(x).unitInfoList.get(y).level:lightness);
							    	deviceList.get(x).unitInfoList.get(y).ctl.lightness = (0==lightness?deviceList.get(x).unitInfoList.get(y).ctl.lightness:lightness);
							    	deviceList.get(x).unitInfoList.get(y).ctl.temperature = temperature;
							    	deviceList.get(x).unitInfoList.get(y).ctl.deltaUv = deltaUV;
							    	deviceList.get(x).unitInfoList.get(y).onoff = (0==lightness?false:true);	//亮度为0时关灯
							    	deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    					} else if (2 == deviceList.get(x).unitInfoList.get(y).functionId) {
		    						deviceList.get(x).unitInfoList.get(y).onoff = (0==lightness?false:true);
		    						deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    					}
		    				}
		    			}
	    			}
		    	}
			    if (MeshService.getInstance().mCallback!=null) {				    	
			    	MeshService.getInstance().mCallback.onCTLStatus(controlMode, null, (byte)0, (short)lightness, (short)temperature, (short)deltaUV);
			    }
			}
			break;

			case MULTI_CONTROL_TYPE_HSL: {
				if (params==null|| 6>params.length) {
					PlLog.d(TAG, "all control len err "+multiControlType);
					break;
				}

		    	// HSL support is checked per device and per unit index y, as on the all-device
		    	// path.
		    	int lightness = Util.byte2short2int(params, 0);
		    	int hue = Util.byte2short2int(params, 2);
		    	int saturation = Util.byte2short2int(params, 4);
		    	
		    	for (int group = 0; group < groups.size(); group++) {
	    			for (int x = 0; x < deviceList.size(); x++) {
	    				for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
		    				if (deviceList.get(x).unitInfoList.get(y).groupList.contains(groups.get(group))) {
		    					if (AttributesManagement.getInstance().isFuncSupport(deviceList.get(x).appId, 
		    							deviceList.get(x).companyId, deviceList.get(x).productId, y, 5)) {
			    					//确保0输出时 level记录不变
				    				deviceList.get(x).unitInfoList.get(y).functionId = 5;
			    					deviceList.get(x).unitInfoList.get(y).level = (0==lightness?deviceList.get(x).unitInfoList.get(y).level:lightness);
			    					deviceList.get(x).unitInfoList.get(y).hsl.lightness = (0==lightness?deviceList.get(x).unitInfoList.get(y).hsl.lightness:lightness);
			    					deviceList.get(x).unitInfoList.get(y).hsl.hue = hue;
			    					deviceList.get(x).unitInfoList.get(y).hsl.saturation = saturation;
			    					deviceList.get(x).unitInfoList.get(y).onoff = (0==lightness?false:true);
			    					deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
			    				} else if (2 == deviceList.get(x).unitInfoList.get(y).functionId) {
		    						deviceList.get(x).unitInfoList.get(y).onoff = (0==lightness?false:true);
		    						deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
		    					}
		    				}
		    			}
	    			}
		    	}
			    if (MeshService.getInstance().mCallback!=null) {
			    	MeshService.getInstance().mCallback.onHSLStatus(controlMode, null, (byte)0, (short)hue, (short)saturation, (short)lightness);
			    }
			}
			break;
			
			case MULTI_CONTROL_TYPE_LEVEL_DELTA: {
				if (params==null|| 4>params.length) {
					PlLog.d(TAG, "multi control len err "+multiControlType);
					break;
				}
		    	// Each matching unit's new level comes from its own stored level; level holds the
		    	// last one computed.
		    	int temp = Util.byte2int(params, 0);
		    	int level = 0;
		    	for (int group = 0; group < groups.size(); group++) {
		    		for (int x = 0; x < deviceList.size(); x++) {
		    			for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
			    			if (deviceList.get(x).unitInfoList.get(y).groupList.contains(groups.get(group))) {
			    				level = deviceLevelDeltaLocalHanlder(x, y, temp);
			    				//确保0输出时 level记录不变
			    				if (level >= 0) {
				    				deviceList.get(x).unitInfoList.get(y).level = (0==level?deviceList.get(x).unitInfoList.get(y).level:level);
									deviceList.get(x).unitInfoList.get(y).ctl.lightness = (0==level?deviceList.get(x).unitInfoList.get(y).ctl.lightness:level);
									deviceList.get(x).unitInfoList.get(y).hsl.lightness = (0==level?deviceList.get(x).unitInfoList.get(y).hsl.lightness:level);
			    					deviceList.get(x).unitInfoList.get(y).onoff = (0==level?false:true);
			    					deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
			    				}
			    			}
			    		}
		    		}
		    	}
			    if (MeshService.getInstance().mCallback!=null) {	
			    	MeshService.getInstance().mCallback.onLevelStatus(controlMode, null, (byte)0, (short)level);
			    }
			}
			break;
			
			case MULTI_CONTROL_TYPE_LEVEL_TOOGLE: {
				if (params==null|| 2>params.length) {
					PlLog.d(TAG, "multi control len err "+multiControlType);
					break;
				}
		    	// Uses and updates each unit's own levelToggleUP flag through the helper.
		    	int temp = Util.byte2short2int(params, 0);
		    	int level = 0;
		    	for (int group = 0; group < groups.size(); group++) {
		    		for (int x = 0; x < deviceList.size(); x++) {
		    			for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
			    			if (deviceList.get(x).unitInfoList.get(y).groupList.contains(groups.get(group))) {
			    				level = deviceLevelToggleLocalHanlder(x, y, temp);
			    				//确保0输出时 level记录不变
			    				if (level >= 0) {
			    					deviceList.get(x).unitInfoList.get(y).level = (0==level?deviceList.get(x).unitInfoList.get(y).level:level);
									deviceList.get(x).unitInfoList.get(y).ctl.lightness = (0==level?deviceList.get(x).unitInfoList.get(y).ctl.lightness:level);
									deviceList.get(x).unitInfoList.get(y).hsl.lightness = (0==level?deviceList.get(x).unitInfoList.get(y).hsl.lightness:level);
			    					deviceList.get(x).unitInfoList.get(y).onoff = (0==level?false:true);
			    					deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
			    				}
			    			}
			    		}
		    		}
		    	}
			    if (MeshService.getInstance().mCallback!=null) {	
			    	MeshService.getInstance().mCallback.onLevelStatus(controlMode, null, (byte)0, (short)level);
			    }
			}
			break;
			
			case MULTI_CONTROL_TYPE_CTL_TEMPERATURE: {
				if (params==null|| 2>params.length) {
					PlLog.d(TAG, "all control len err "+multiControlType);
					break;
				}
		    	// Only group members with functionId 4 or 5 change temperature, and they become 4.
		    	int temperature = Util.byte2short2int(params, 0);
		    	
		    	for (int group = 0; group < groups.size(); group++) {
		    		for (int x = 0; x < deviceList.size(); x++) {
		    			for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
			    			if (deviceList.get(x).unitInfoList.get(y).groupList.contains(groups.get(group))) {
			    				if (4 == deviceList.get(x).unitInfoList.get(y).functionId 
				    					|| 5 == deviceList.get(x).unitInfoList.get(y).functionId) {
				    				deviceList.get(x).unitInfoList.get(y).functionId = 4;
					    			deviceList.get(x).unitInfoList.get(y).ctl.temperature = temperature;
					    			deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
				    			}
			    			}
			    		}
		    		}
		    	}
			    if (MeshService.getInstance().mCallback!=null) {	
			    	// As on the all-device path, lightness and deltaUV are reported as 0.
			    	MeshService.getInstance().mCallback.onCTLStatus(controlMode, null, (byte)0, (short)0, (short)temperature, (short)0);
			    }
			}
			break;
			
			case MULTI_CONTROL_TYPE_TEMP_DELTA: {
				if (params==null|| 4>params.length) {
					PlLog.d(TAG, "all control len err "+multiControlType);
					break;
				}
		    	// Temperature is clamped to 0-65535 by the helper and applied whether or not the
		    	// unit is on.
		    	int temp = Util.byte2int(params, 0);
		    	int temperature = 0;
		    	for (int group = 0; group < groups.size(); group++) {
		    		for (int x = 0; x < deviceList.size(); x++) {
		    			for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
			    			if (deviceList.get(x).unitInfoList.get(y).groupList.contains(groups.get(group))) {
			    				if (4 == deviceList.get(x).unitInfoList.get(y).functionId 
				    					|| 5 == deviceList.get(x).unitInfoList.get(y).functionId) {
				    				temperature = deviceTemperatureDeltaLocalHanlder(x, y, temp);
				    				if (temperature >= 0) {
	    								deviceList.get(x).unitInfoList.get(y).functionId = 4;
					    				deviceList.get(x).unitInfoList.get(y).ctl.temperature = temperature;
					    				deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
				    				}
				    			}
			    			}
			    		}
		    		}
		    	}
			    if (MeshService.getInstance().mCallback!=null) {	
			    	MeshService.getInstance().mCallback.onCTLStatus(controlMode, null, (byte)0, (short)0, (short)temperature, (short)0);
			    }
			}
			break;

			case MULTI_CONTROL_TYPE_TEMP_TOOGLE: {
				if (params==null|| 2>params.length) {
					PlLog.d(TAG, "all control len err "+multiControlType);
					break;
				}
		    	// A 2-byte step signed by each unit's temperatureToggleUP flag.
		    	int temp = Util.byte2short2int(params, 0);
		    	int temperature = 0;
		    	for (int group = 0; group < groups.size(); group++) {
		    		for (int x = 0; x < deviceList.size(); x++) {
		    			for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
			    			if (deviceList.get(x).unitInfoList.get(y).groupList.contains(groups.get(group))) {
			    				if (4 == deviceList.get(x).unitInfoList.get(y).functionId 
				    					|| 5 == deviceList.get(x).unitInfoList.get(y).functionId) {
				    				temperature = deviceTemperatureToggleLocalHanlder(x, y, temp);
				    				if (temperature >= 0) {
	    								deviceList.get(x).unitInfoList.get(y).functionId = 4;
					    				deviceList.get(x).unitInfoList.get(y).ctl.temperature = temperature;
					    				deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
				    				}
				    			}
			    			}
			    		}
		    		}
		    	}
			    if (MeshService.getInstance().mCallback!=null) {	
			    	MeshService.getInstance().mCallback.onCTLStatus(controlMode, null, (byte)0, (short)0, (short)temperature, (short)0);
			    }
			}
			break;
			
			case MULTI_CONTROL_TYPE_SCENE_RECALL: {
			    if (MeshService.getInstance().mCallback!=null) {								    	
			    	// No length check precedes this read, so params must hold at least one byte
			    	// whenever a callback is registered.
			    	MeshService.getInstance().mCallback.onSceneRecallStatus(controlMode, null, (byte)0, (byte)0, params[0] & 0xff);
			    }
			}
			break;

			case MULTI_CONTROL_TYPE_LEVEL_DELTA_FOR_ON_ONLY: {
				if (params==null|| 4>params.length) {
					PlLog.d(TAG, "multi control len err "+multiControlType);
					break;
				}
		    	// Only group members that are on are adjusted, so this delta never turns a unit
		    	// on.
		    	int temp = Util.byte2int(params, 0);
		    	int level = 0;
		    	for (int group = 0; group < groups.size(); group++) {
		    		for (int x = 0; x < deviceList.size(); x++) {
		    			for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
			    			if (deviceList.get(x).unitInfoList.get(y).groupList.contains(groups.get(group))
			    					&& deviceList.get(x).unitInfoList.get(y).onoff) {	//亮度调节对于关灯没有影响
			    				level = deviceLevelDeltaLocalHanlder(x, y, temp);
			    				//确保0输出时 level记录不变
			    				if (level >= 0) {
			    					deviceList.get(x).unitInfoList.get(y).level = (0==level?deviceList.get(x).unitInfoList.get(y).level:level);
									deviceList.get(x).unitInfoList.get(y).ctl.lightness = (0==level?deviceList.get(x).unitInfoList.get(y).ctl.lightness:level);
									deviceList.get(x).unitInfoList.get(y).hsl.lightness = (0==level?deviceList.get(x).unitInfoList.get(y).hsl.lightness:level);
			    					deviceList.get(x).unitInfoList.get(y).onoff = (0==level?false:true);	//亮度为0时关灯
			    					deviceList.get(x).unitInfoList.get(y).sceneToggle = -1;
			    				}
			    			}
			    		}
		    		}
		    	}
			    // Reports the last level computed, or 0 if no group member was on.
			    if (MeshService.getInstance().mCallback!=null) {	
			    	MeshService.getInstance().mCallback.onLevelStatus(controlMode, null, (byte)0, (short)level);
			    }
			}
			break;

			default:
				PlLog.d(TAG, "all control unHandled "+multiControlType);
				break;
		}

	}
	
	//返回调节后的亮度,设备或单元索引无效时返回-1
	public int deviceLevelDeltaLocalHanlder(int deviceIndex, int unitIndex, int delta) {
		// Indices are checked only against the upper bounds; callers pass loop indices starting at
		// 0. Any out-of-range index gives -1, which every caller treats as leave the unit alone.
		List<DeviceBean> deviceList = MeshService.getInstance().API_get_list();
		if (deviceIndex < deviceList.size() && unitIndex < deviceList.get(deviceIndex).unitInfoList.size()) {
			// Devices with profileVer > 0 never go below 1 while the unit is on. An off unit given
			// a delta of 0 or less gives 0, which callers treat as "stays off, keep stored level".
			boolean newProfile = deviceList.get(deviceIndex).profileVer > 0;
			// An on unit adds the delta to its stored level, but an off unit starts from 0.
			// Example: an off unit with stored level 40000 and delta 500 gives 500; an on unit at
			// 40000 with delta -500 gives 39500.
			int level = delta;
			if (deviceList.get(deviceIndex).unitInfoList.get(unitIndex).onoff) {
				level += deviceList.get(deviceIndex).unitInfoList.get(unitIndex).level;
			} else if (newProfile && level <= 0) {
				return 0;
			}
			// Clamped above, e.g. an on unit at 65000 with delta 1000 returns 65535.
			if (level > 65535) {
				return 65535;
			}
			// Example: an on unit at level 100 with delta -150 gives -50, returned as 1 when
			// profileVer > 0 and as 0 otherwise, which callers store as off with the old
			// brightness kept.
			if (level <= 0) {
				//profileVer>0 的设备亮度下限为1
				return newProfile ? 1 : 0;
			}
			return level;
		}
		return -1;
	}

	//按单元的调节方向增减亮度,到达上下限时反转方向
	public int deviceLevelToggleLocalHanlder(int deviceIndex, int unitIndex, int step) {
		// The step is signed by levelToggleUP; an on unit moves from its stored level, an off unit
		// from 0. Example: an on unit at 65000 going up with step 1000 returns 65535 and flips to
		// down, so the next call returns 64535.
		List<DeviceBean> deviceList = MeshService.getInstance().API_get_list();
		if (deviceIndex < deviceList.size() && unitIndex < deviceList.get(deviceIndex).unitInfoList.size()) {
			int minLevel = deviceList.get(deviceIndex).profileVer > 0 ? 1 : 0;
			int level = step;
			if (!deviceList.get(deviceIndex).unitInfoList.get(unitIndex).levelToggleUP) {
				level = -level;
			}
			if (deviceList.get(deviceIndex).unitInfoList.get(unitIndex).onoff) {
				level += deviceList.get(deviceIndex).unitInfoList.get(unitIndex).level;
			}
			// The direction flag is the only state this helper writes; the level itself is stored
			// by the caller.
			if (level >= 65535) {
				deviceList.get(deviceIndex).unitInfoList.get(unitIndex).levelToggleUP = false;
				return 65535;
			} else if (level <= 0) {
				// Reaching 0 or below flips the direction up and returns the profile floor, e.g.
				// an off unit going down with step 1000 returns 0 or 1 and will go up next time.
				deviceList.get(deviceIndex).unitInfoList.get(unitIndex).levelToggleUP = true;
				return minLevel;
			}
			return level;
		}
		return -1;
	}

	/**
	 * Adds delta to the stored ctl.temperature regardless of onoff and clamps to 0-65535, e.g.
	 * 65000 + 1000 gives 65535 and 300 - 500 gives 0. Returns -1 only for an index past the end of
	 * the list.
	 */
	public int deviceTemperatureDeltaLocalHanlder(int deviceIndex, int unitIndex, int delta) {
		List<DeviceBean> deviceList = MeshService.getInstance().API_get_list();
		if (deviceIndex < deviceList.size() && unitIndex < deviceList.get(deviceIndex).unitInfoList.size()) {
			int temperature = deviceList.get(deviceIndex).unitInfoList.get(unitIndex).ctl.temperature + delta;
			if (temperature > 65535) {
				temperature = 65535;
			} else if (temperature < 0) {
				temperature = 0;
			}
			return temperature;
		}
		return -1;
	}

	//按单元的调节方向增减色温,到达上下限时反转方向
	public int deviceTemperatureToggleLocalHanlder(int deviceIndex, int unitIndex, int step) {
		// Like the level toggle but always starting from the stored temperature, with a floor of 0
		// for every profile. Example: at 64000 going up with step 1000 gives 65000; the next call
		// gives 66000, clamped to 65535 with the direction flipped down.
		List<DeviceBean> deviceList = MeshService.getInstance().API_get_list();
		if (deviceIndex < deviceList.size() && unitIndex < deviceList.get(deviceIndex).unitInfoList.size()) {
			int change = !deviceList.get(deviceIndex).unitInfoList.get(unitIndex).temperatureToggleUP ? -step : step;
			int temperature = deviceList.get(deviceIndex).unitInfoList.get(unitIndex).ctl.temperature + change;
			if (temperature >= 65535) {
				deviceList.get(deviceIndex).unitInfoList.get(unitIndex).temperatureToggleUP = false;
				temperature = 65535;
			} else if (temperature <= 0) {
				deviceList.get(deviceIndex).unitInfoList.get(unitIndex).temperatureToggleUP = true;
				temperature = 0;
			}
			return temperature;
		}
		return -1;
	}
	
	//sceneId idx:0-255
	public void clearSceneToggle(int sceneId) {
		// Sets sceneToggle to -1 on every unit in every device that currently holds sceneId; units
		// recorded with another scene keep theirs. Callers pass params[0] & 0xff, so sceneId is
		// never -1.
		List<DeviceBean> deviceList = MeshService.getInstance().API_get_list();
		for (int x = 0; x < deviceList.size(); x++) {
			for (int y = 0; y < deviceList.get(x).unitInfoList.size(); y++) {
				if (deviceList.get(x).unitInfoList.get(y).sceneToggle == sceneId) {
					deviceList.get(x).unitInfoList.get(y).sceneToggle  = -1;
				}
			}
		}
	}
	

	/**
	 * Maps opcodes to control types for localControl. It covers fewer opcodes than the recv
	 * methods: scene recall, scene toggle, CTL, CTL temperature, HSL, on/off, toggle and absolute
	 * level. 840/841 map to ONOFF and 843/844/846/847 to plain ONOFF_TOGGLE; every other opcode,
	 * including the delta and toggle-step ones, gives MULTI_CONTROL_TYPE_INVALID.
	 */
	public short getControlTypeFromOpcode(short opCode) {
		short controlType = MULTI_CONTROL_TYPE_INVALID;

		if (779 == opCode || 780 == opCode || 783 == opCode || 784 == opCode) {
			controlType = MULTI_CONTROL_TYPE_SCENE_RECALL;
		} else if (913 == opCode || 914 == opCode) {
			controlType = MULTI_CONTROL_TYPE_CTL;
		} else if (923 == opCode || 924 == opCode) {
			controlType = MULTI_CONTROL_TYPE_CTL_TEMPERATURE;
		} else if (977 == opCode || 978 == opCode) {
			controlType = MULTI_CONTROL_TYPE_HSL;
		} else if (791 == opCode || 792 == opCode || 794 == opCode || 795 == opCode) {
			controlType = MULTI_CONTROL_TYPE_SCENE_TOGGLE;
		} else if (833 == opCode || 834 == opCode) {
			controlType = MULTI_CONTROL_TYPE_ONOFF;
		} else if (837 == opCode || 838 == opCode) {
			controlType = MULTI_CONTROL_TYPE_ONOFF_TOGGLE;
		} else if (840 == opCode || 841 == opCode) {
			controlType = MULTI_CONTROL_TYPE_ONOFF;
		} else if (843 == opCode || 844 == opCode || 846 == opCode || 847 == opCode) {
			controlType = MULTI_CONTROL_TYPE_ONOFF_TOGGLE;
		} else if (865 == opCode || 866 == opCode) {
			controlType = MULTI_CONTROL_TYPE_LEVEL;
		}
		return controlType;
	}
	
}
