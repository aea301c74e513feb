/*
 * Stores a fingerprint string and a snapshot of the MeshService device list in SharedPreferences,
 * as Gson JSON keyed by mesh home id, so a matching fingerprint can restore the list. A single
 * shared instance holds the current MeshFingerPrintInfo, and init must supply a Context before any
 * method that uses prefs. Typical order: initMeshFingerPrint reads the stored entry, save records
 * a new fingerprint, saveStatus marks it valid, and check compares. load pushes the stored list
 * into the service and clears the valid flag again.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.ArrayList;
import java.util.List;

/**
 * this class will manage the fingerprint of a mesh to make the quickly reconnect of a mesh. 
 * the finger print is a tag calculated from all the devices that can be controlled. if user changed the 
 * devices or their clients,the finger will change. in this case, application should do a full scan not 
 * quick scan. 
 *
 */
public class FingerPrint {
	private static final String TAG = "FingerPrint";

	private static Gson gson=new GsonBuilder()
			.serializeNulls()
			.create();
	
	public static class MeshFingerPrintInfo{
		public String fingerPrint="";
		public String homeId="";
		public List<DeviceBean> deviceList=new ArrayList<>();
		/**
		 * check accepts only while this is true; in this class saveStatus sets it, and save and
		 * load clear it.
		 */
		public boolean isFingerPrintValid;
	}
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	public MeshFingerPrintInfo meshFingerPrint=new MeshFingerPrintInfo();
	private static FingerPrint instance=new FingerPrint();
	private String homeIdCache;

	public static FingerPrint getInstance()
	{
		return instance;
	}

	public void init(Context context){

		prefs=context.getSharedPreferences("pl_finger_print", Context.MODE_PRIVATE);
		prefsEditor=prefs.edit();
		PlLog.d(TAG,"init");

	}
	

	public boolean check(String finger){
		// Checks run in order: the fixed sentinel string, then an unconfirmed snapshot, then a
		// case-insensitive match.
		if(finger.equals("0000000000000000")){
			PlLog.d(TAG,"fingerPrint null");
			return false;
		}else if (!meshFingerPrint.isFingerPrintValid){
			PlLog.d(TAG,"fingerPrint invalid");
			return false;
		}else if ( finger.equalsIgnoreCase(meshFingerPrint.fingerPrint)){
			PlLog.d(TAG,"fingerPrint ok");
			return true;
		}
		PlLog.d(TAG,"fingerPrint fail");
		return false;
	}

	public void initMeshFingerPrint(String meshHomeId){
		String meshInfoJson=prefs.getString(meshHomeId, "");

		// Gson returns null for the empty default and for the "" that clearFingerPrint stores, so
		// both cases reset the current info in place.
		MeshFingerPrintInfo mfi=gson.fromJson(meshInfoJson, MeshFingerPrintInfo.class);
		if(mfi!=null){
			meshFingerPrint=gson.fromJson(meshInfoJson, MeshFingerPrintInfo.class);
		}else{
			meshFingerPrint.homeId=meshHomeId;
			meshFingerPrint.fingerPrint="";
			meshFingerPrint.deviceList.clear();
			meshFingerPrint.isFingerPrintValid=false;
		}
		PlLog.d(TAG,"initMeshFingerPrint:" + meshHomeId +", "+gson.toJson(meshFingerPrint, MeshFingerPrintInfo.class));
	}

	public void clearFingerPrint(String homeId)
	{
		// The stored entry is blanked even when homeId differs; only the in-memory info depends on
		// the match.
		prefsEditor.putString(homeId, "");
		prefsEditor.commit();
		if(meshFingerPrint.homeId.equals(homeId) ){
			meshFingerPrint.deviceList.clear();
			meshFingerPrint.fingerPrint="";
			PlLog.d(TAG,"clearFingerPrint ok " + homeId +" " + meshFingerPrint.homeId);
		}
		else {
			PlLog.d(TAG,"clearFingerPrint misMatch " + homeId +" " + meshFingerPrint.homeId);
		}
	}
	public void load(){
		MeshService.getInstance().API_get_list().clear();
		MeshService.getInstance().API_get_list().addAll(meshFingerPrint.deviceList);
		// The loaded snapshot must be confirmed by saveStatus before check accepts it again.
		meshFingerPrint.isFingerPrintValid=false;
		prefsEditor.putString(meshFingerPrint.homeId, gson.toJson(meshFingerPrint, MeshFingerPrintInfo.class));
		prefsEditor.commit();
		PlLog.d(TAG,"load:"+ meshFingerPrint.deviceList.size()  +", "+MeshService.getInstance().API_get_list().size());
	}
	public void save(String finger){
		// Nothing is stored until a home id has been set.
		if( meshFingerPrint.homeId.length() == 0 ) return;
		meshFingerPrint.fingerPrint=finger;
		meshFingerPrint.deviceList.clear();
		meshFingerPrint.deviceList.addAll(MeshService.getInstance().API_get_list());
		meshFingerPrint.isFingerPrintValid=false;	// must sync status !!!
		prefsEditor.putString(meshFingerPrint.homeId, gson.toJson(meshFingerPrint, MeshFingerPrintInfo.class));
		prefsEditor.commit();
		PlLog.d(TAG,"#save:"+gson.toJson(meshFingerPrint, MeshFingerPrintInfo.class));
	}
	public void saveStatus(){
		// Returns early when fingerprinting is off, when no home id or fingerprint exists, or when
		// the list is empty, so an empty snapshot is never marked valid.
		if( !MeshService.getInstance().enableFingerPrint ) return;
		if( meshFingerPrint.homeId.length() == 0 ) return;
		if( meshFingerPrint.fingerPrint.length() == 0 ) return;
		if( MeshService.getInstance().API_get_list().size() == 0 ) return;

		// Once valid, later calls keep the first confirmed snapshot until save or load clears the
		// flag.
		if(meshFingerPrint.isFingerPrintValid){
			PlLog.d(TAG,"+save ignore");
			return;
		}
		meshFingerPrint.deviceList.clear();
		meshFingerPrint.deviceList.addAll(MeshService.getInstance().API_get_list());
		meshFingerPrint.isFingerPrintValid=true;
		prefsEditor.putString(meshFingerPrint.homeId, gson.toJson(meshFingerPrint, MeshFingerPrintInfo.class));
		prefsEditor.commit();
		PlLog.d(TAG,"+save:"+gson.toJson(meshFingerPrint, MeshFingerPrintInfo.class));
	}
}
