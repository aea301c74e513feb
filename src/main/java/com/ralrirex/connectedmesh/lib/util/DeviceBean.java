/*
 * Holds the state of one mesh node: identity fields such as ids, addresses and versions, one
 * UnitInfo per unit in unitInfoList, vendor type/data pairs, and link and signal values. The
 * nested classes are plain holders with public fields and no behaviour of their own. Sensor
 * accessors pick a unit by index and then match sensor entries by their property byte, while
 * vendor accessors match entries by type string. print builds one debug line from unit 0 and the
 * identity fields, and beans sort by btAddrStr.
 */
package com.ralrirex.connectedmesh.lib.util;

import java.util.ArrayList;
import java.util.List;

public class DeviceBean implements Comparable<DeviceBean> {
	public static class SensorCadence{
		public long publishPeriod;
		public int minInterval;
		public int fastLow;
		public int fastHigh;
		public int deltaDown;
		public int deltaUp;
		public int periodDivisor;
	}
	public static class SensorSetting{
		public byte property;
		public boolean onoff;
		public int sensitivity;
		/**
		 * FingerPrint serializes DeviceBean lists with Gson by field name, so renaming this or any
		 * other public field here stops older saved JSON from filling it.
		 */
		public SensorCadence candence;
	};
	public static class CTL{
		public int lightness;
		public int temperature;
		public int deltaUv;
	}
	public static class HSL{
		public int lightness;
		public int hue;
		public int saturation;
	}
	public static class LightModePoint{
		public byte func;
		public short waitTime;
		public short transitionTime;
		/**
		 * Allocated as three zero bytes at construction, so it is non-null unless a caller
		 * replaces the array.
		 */
		public byte[] value=new byte[3];
	}
	public static class AstroClock{
		public int funcId;
		public int index;
		public int offsetMinute=0;
		public byte[] funcPara=new byte[6];
	};

	/**
	 * State of one unit; most code in this class reads only index 0 of unitInfoList.
	 */
	public static class UnitInfo{
		public boolean valid=true;
		public List<Integer> groupList=new ArrayList<>();
		public List<Integer> functionList=new ArrayList<>();
		public List<SensorSetting> sensorList=new ArrayList<>();
		public String name="";
		public int functionId=0;
		public boolean onoff=false;
		public int level=0;
		public CTL ctl=new CTL();
		public HSL hsl=new HSL();
		public boolean levelToggleUP=true;
		public boolean temperatureToggleUP=true;
		/**
		 * The cast keeps only the low 16 bits, 0xffff, so the starting value is -1 with every bit
		 * set.
		 */
		public short sceneToggle=(short)0xffffffff;
		public int restoreFunctionId=0;
		public int restoreLevel=0;
		public CTL restoreCtl=new CTL();
		public HSL restoreHsl=new HSL();
	}

	/**
	 * Needs at least one entry in unitInfoList, because every branch reads get(0) and an empty
	 * list throws IndexOutOfBoundsException; only unit 0 decides the state and restore text.
	 */
	public void print(){
		String info="";
		String s="";
		String rstr="";
		String onoff="onoff:"+(unitInfoList.get(0).onoff?"on":"off");
		String us="";
		for(int i=0;i<unitInfoList.size();i++){
			if(unitInfoList.size()>0){
				us="unit:"+i+" group:"+unitInfoList.get(i).groupList.toString();
			}
		}
		// function ids: 2 on/off, 3 level, 4 ctl, 5 hsl, others vendor
		if(unitInfoList.get(0).functionId==2){
			s=("onoff:"+(unitInfoList.get(0).onoff?"on":"off"));
		}else if(unitInfoList.get(0).functionId==3){
			s=(onoff+", level:"+unitInfoList.get(0).level);
		}else if(unitInfoList.get(0).functionId==4){
			s=(onoff+", ctl. "+unitInfoList.get(0).ctl.lightness+", "+unitInfoList.get(0).ctl.temperature+", "+unitInfoList.get(0).levelToggleUP+", "+unitInfoList.get(0).temperatureToggleUP);
		}else if(unitInfoList.get(0).functionId==5){
			s=(onoff+", hsl. "+unitInfoList.get(0).hsl.lightness+", "+unitInfoList.get(0).hsl.hue+", "+unitInfoList.get(0).hsl.saturation);
		}else{
			s=(onoff+ ", vendor.");
		}

		// Restore text stays empty for functionId 2 and vendor ids, since only 3, 4 and 5 have
		// restore values printed.
		if(unitInfoList.get(0).functionId==3){
			rstr=("level:"+unitInfoList.get(0).restoreLevel);
		}else if(unitInfoList.get(0).functionId==4){
			rstr=("ctl. "+unitInfoList.get(0).restoreCtl.lightness+", "+unitInfoList.get(0).restoreCtl.temperature+", "+unitInfoList.get(0).restoreCtl.deltaUv);
		}else if(unitInfoList.get(0).functionId==5){
			rstr=("hsl. "+unitInfoList.get(0).restoreHsl.lightness+", "+unitInfoList.get(0).restoreHsl.hue+", "+unitInfoList.get(0).restoreHsl.saturation);
		}

		info="Sensor ";
		if(unitInfoList.get(0).sensorList.size()>0){
			for(int i=0;i<unitInfoList.get(0).sensorList.size();i++){
				info+=("(Property "+unitInfoList.get(0).sensorList.get(i).property+", onoff "+unitInfoList.get(0).sensorList.get(i).onoff+", Sensitivity "+unitInfoList.get(0).sensorList.get(i).sensitivity+")");
			}
		}

		// 0xffff & productId widens the signed short to its unsigned value, so a stored
		// (short)0xFFFE prints 65534 instead of -2; oriAddr is appended only when oriBtAddrStr is
		// non-empty.
		PlLog.d((deleted?"DELETED!! ":"")+"DeviceBean", "ver:"+ ver+ "["+profileVer+","+supportStorage+"], pid: "+(0xffff & productId)+", btAddrStr: " + btAddrStr + (oriBtAddrStr.length()>0?(", oriAddr: " + oriBtAddrStr):"")+ ", vAddr:" + Util.byte2HexStr(vAddr)+us+" "+s+", restore: "+rstr+", sceneToggle"+unitInfoList.get(0).sceneToggle+", "+info);
	}
	public short appId=0;
	public short companyId=0;
	public short productId=0;
	public byte unitNum=0;
	/**
	 * setvAddr replaces this array reference; it does not copy into the existing four bytes.
	 */
	public byte[] vAddr=new byte[4];
	public String btAddrStr;
	public String oriBtAddrStr="";
	public int appearance;
	public String meshName;
	public String signStatus;
	public String logLevel;
	public byte versionMinor;
	public byte versionMajor;
	public String mlibVer;
	public String ver;
	public int reboot_times;
	public int mesh_changed_times;
	
	public List<VendorInfo> vendorList=new ArrayList<>();
	public String vendorData;
	public static class VendorInfo{
		public String type;
		public String data;
	}
	public String deviceName;
	public boolean online;
	public List<UnitInfo> unitInfoList=new ArrayList<>();
	public boolean state=false;
	public long rtt=0;
	public long rtt2=0;
	public int rssi;
	public int setting_rssi=0;
	public List<String> child_rssi_list=new ArrayList<>();
	public List<QuickLink> linkList=new ArrayList<>();
	public int showIndex;

	public static class QuickLink{
		public String vaddr;
		public String scVaddr;
	}

	/**
	 * Evaluates to 255.
	 */
	public int showType=64+64+64+63;

	/**
	 * Updates every entry in the unit whose property matches, not just the first, and a miss
	 * changes nothing; unitIndex must be a valid index into unitInfoList or get throws.
	 */
	public void setSensorOnoff(byte property,int unitIndex,boolean on){
		for(int i=0;i<unitInfoList.get(unitIndex).sensorList.size();i++){
			if(property==unitInfoList.get(unitIndex).sensorList.get(i).property){
				unitInfoList.get(unitIndex).sensorList.get(i).onoff=on;
			}
		}
	}

	public void setSensorSensitivity(byte property,int unitIndex,int sensitivity){
		for(int i=0;i<unitInfoList.get(unitIndex).sensorList.size();i++){
			if(property==unitInfoList.get(unitIndex).sensorList.get(i).property){
				unitInfoList.get(unitIndex).sensorList.get(i).sensitivity=sensitivity;
			}
		}
	}

	/**
	 * Returns the first match's flag, and false when no entry has that property, so an off sensor
	 * and a missing one look the same to callers.
	 */
	public boolean getSensorOnoff(byte property,int unitIndex){
		for(int i=0;i<unitInfoList.get(unitIndex).sensorList.size();i++){
			if(property==unitInfoList.get(unitIndex).sensorList.get(i).property){
				return unitInfoList.get(unitIndex).sensorList.get(i).onoff;
			}
		}
		return false;
	}

	/**
	 * Same lookup as getSensorOnoff, returning 0 when no entry matches.
	 */
	public int getSensorSensitivity(byte property,int unitIndex){
		for(int i=0;i<unitInfoList.get(unitIndex).sensorList.size();i++){
			if(property==unitInfoList.get(unitIndex).sensorList.get(i).property){
				return unitInfoList.get(unitIndex).sensorList.get(i).sensitivity;
			}
		}
		return 0;
	}

	/**
	 * Works as an upsert keyed by type: the first entry with an equal type gets the new data,
	 * otherwise a new VendorInfo is appended; type must be non-null because equals is called on
	 * it.
	 */
	public void setVendorData(String type,String data){
		for(int i=0;i<vendorList.size();i++){
			if(type .equals( vendorList.get(i).type )){
				vendorList.get(i).data=data;
				return;
			}
		}

		VendorInfo vendor=new VendorInfo();
		vendor.type=type;
		vendor.data=data;
		vendorList.add(vendor);
	}

	/**
	 * A type that is not found yields "" rather than null.
	 */
	public String getVendordata(String type){
		for(int i=0;i<vendorList.size();i++){
			if(type .equals( vendorList.get(i).type )){
				return vendorList.get(i).data;
			}
		}
		return "";
	}

	public byte[] getvAddr() {
		return vAddr;
	}

	public void setvAddr(byte[] vAddr) {
		this.vAddr = vAddr;
	}

	public long getRtt() {
		return rtt;
	}

	public void setRtt(long rtt) {
		this.rtt = rtt;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getBtAddrStr() {
		return btAddrStr;
	}

	public void setBtAddrStr(String btAddrStr) {
		this.btAddrStr = btAddrStr;
	}

	public boolean getState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	@Override
	public int compareTo(DeviceBean another) {
		return getBtAddrStr().compareTo(another.getBtAddrStr());
	}

	/**
	 * Within this class these are read only by print, which shows them in brackets after ver.
	 */
	public int profileVer=0;
	public boolean supportStorage=false;
	public boolean deleted=false;

	public List<Integer> daliGroupMaps =new ArrayList<>();
}
