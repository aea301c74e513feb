/*
 * Keeps a per-home list of mesh group names and versions, stored as JSON in private
 * SharedPreferences under the home id key, and refreshes it from devices. pingRespGroupNameCheck
 * queues groups whose reported version is newer than the stored one or that are not stored.
 * startGroupNameUpdate then requests the head of that queue. Each matching onGroupNameChanged
 * reply stores the name, drops the head and schedules the next request 50 ms later. A 5 second
 * timer, restarted on every matching reply, ends the run with a timeout status; an emptied queue
 * ends it with a finish status. init must run before any method that reads or writes prefs.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.ArrayList;
import java.util.List;

public class GroupNameManagement {
    private static final String TAG = "GroupNameManagement";

    /**
     * The in-memory and stored form of one home; Gson maps these field names to the JSON keys, so
     * renaming a field changes what is written and read.
     */
    public static class MeshGroupNameInfo {
        public String homeId = "";
        public List<GroupNameInfo> groupList = new ArrayList<>();
    }

    public static class GroupNameInfo {
        public int groupId;
        public int version;
        public String name;
    }

    /**
     * Queue entry for one pending name request: the group and the version reported in the ping,
     * plus the mesh address the request is sent to (a hex string converted with
     * Util.hexStringToBytes) and a Bluetooth address that is only logged.
     */
    public static class GroupNameUpdate
    {
        GroupNameInfo groupInfo = new GroupNameInfo();
        String meshAddr;
        String btAddr;
    }

    /**
     * Eagerly created singleton whose state all callers share; prefs stays null until init is
     * called.
     */
    private static GroupNameManagement sInstance = new GroupNameManagement();
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * serializeNulls makes a group whose name is null store an explicit null instead of omitting
     * the key.
     */
    private static Gson gson = new GsonBuilder().serializeNulls().create();
    public MeshGroupNameInfo meshGroupNameInfo = new MeshGroupNameInfo();
    /**
     * True only while a queued run is in progress; onGroupNameChanged uses it to drop replies for
     * any group other than the queue head.
     */
    boolean groupUpdating = false;

    public static GroupNameManagement getInstance() {
        return sInstance;
    }

    public void init(Context c) {
        prefs = c.getSharedPreferences("pl_group_name", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        PlLog.d(TAG, "init");
    }

    /**
     * Loads the stored record for homeid as the current record. When the key is missing or holds
     * the empty value written by clearMeshGroupNameInfo, Gson returns null. In that case the
     * existing object is reused with the new home id and an emptied list. The in-progress flag is
     * reset, but the queue and timers are left as they are.
     */
    public void initMeshGroupNameInfo(String homeid) {
        groupUpdating = false;
        String infostr = prefs.getString(homeid, "");
        MeshGroupNameInfo meshInfo = gson.fromJson(infostr, MeshGroupNameInfo.class);
        if (meshInfo != null)
            meshGroupNameInfo = meshInfo;
        else {
            meshGroupNameInfo.homeId = homeid;
            meshGroupNameInfo.groupList.clear();
        }

        PlLog.d(TAG, "initMeshGroupNameInfo:" + homeid +", groupInfo:"+gson.toJson(meshGroupNameInfo,MeshGroupNameInfo.class));
    }

    /**
     * Replaces the current record with a caller-supplied list and stores it at once; addAll copies
     * references, so later version or name edits made here also change the caller's objects.
     */
    public void initMeshGroupNameInfo(String homeid, List<GroupNameInfo> groupList) {
        groupUpdating = false;
        meshGroupNameInfo.homeId = homeid;
        meshGroupNameInfo.groupList.clear();
        meshGroupNameInfo.groupList.addAll(groupList);
        saveMeshGroupNameInfo();
        PlLog.d(TAG, "app initMeshGroupNameInfo:" + homeid +", groupInfo:"+gson.toJson(meshGroupNameInfo,MeshGroupNameInfo.class));
    }

    /**
     * Reads the stored record without touching the current one; it returns null when the home has
     * nothing stored or has been cleared.
     */
    public MeshGroupNameInfo getMeshGroupNameInfo(String homeid) {
        String infostr = prefs.getString(homeid, "");
        return gson.fromJson(infostr, MeshGroupNameInfo.class);
    }

    /**
     * clear mesh group name info
     */
    public void clearMeshGroupNameInfo(String homeid) {
        // The key is overwritten with an empty string rather than removed, so later loads parse it
        // as null.
        prefsEditor.putString(homeid, "");
        prefsEditor.commit();
        // The live list is emptied and any running update stopped only when the cleared home is
        // the one currently loaded.
        if(meshGroupNameInfo.homeId.equals(homeid))
        {
            meshGroupNameInfo.groupList.clear();
            stopGroupNameUpdate();
        }
    }

    /**
     * delete one group
     */
    public void clearMeshGroupNameInfo(String homeid, int group) {
        // Removes at most the first entry with this group id, then stops any running update and
        // saves. A group id that is not in the list still stops the update and rewrites the
        // unchanged record.
        if(meshGroupNameInfo.homeId.equals(homeid))
        {
            for(int i=0;i<meshGroupNameInfo.groupList.size();i++)
            {
                if(meshGroupNameInfo.groupList.get(i).groupId == group) {
                    PlLog.d(TAG, "clearMeshGroupNameInfo remove group" + group);
                    meshGroupNameInfo.groupList.remove(i);
                    break;
                }
            }
            stopGroupNameUpdate();
            saveMeshGroupNameInfo();
        } else {
            PlLog.d(TAG, "clearMeshGroupNameInfo homeid err" + homeid + " / " + meshGroupNameInfo.homeId);
        }

    }

    /**
     * Saves nothing while no home id is set, because the home id is the preference key; commit
     * writes synchronously.
     */
    public void saveMeshGroupNameInfo() {
        if(meshGroupNameInfo.homeId.length() == 0) return;

        prefsEditor.putString(meshGroupNameInfo.homeId, gson.toJson(meshGroupNameInfo, MeshGroupNameInfo.class));
        prefsEditor.commit();

        PlLog.d(TAG, "save:"+gson.toJson(meshGroupNameInfo, MeshGroupNameInfo.class));
    }

    /**
     * Raises the group's version in memory and returns it, for example 3 becomes 4. The change is
     * stored only at the next save. A group not in the list returns 0 and adds no entry.
     */
    public int getNextGroupNameVersion(int group) {
        int version = 0;
        for (int i = 0; i < meshGroupNameInfo.groupList.size(); i++) {
            if (meshGroupNameInfo.groupList.get(i).groupId == group) {
                version = meshGroupNameInfo.groupList.get(i).version + 1;
                meshGroupNameInfo.groupList.get(i).version = version;
                break;
            }
        }
        return version;
    }

    /**
     * Same lookup without any change; an unknown group reads as version 0.
     */
    public int getCurrentGroupNameVersion(int group) {
        int version = 0;
        for (int i = 0; i < meshGroupNameInfo.groupList.size(); i++) {
            if (meshGroupNameInfo.groupList.get(i).groupId == group) {
                version = meshGroupNameInfo.groupList.get(i).version;
                break;
            }
        }
        return version;
    }

    /**
     * After a refresh, adds a nameless version-0 entry for each group id that a unit of a
     * MeshService device belongs to but the record lacks. Each addition is visible to the next
     * search, so a group shared by several units is added once. The record is saved after every
     * addition.
     */
    private void addEmpty()
    {
        List<DeviceBean> dlist = MeshService.getInstance().API_get_list();
        for (int i = 0; i < dlist.size(); i++) {
            // Walks unitNum units, so unitInfoList must hold at least that many entries.
            for(int j=0;j<dlist.get(i).unitNum;j++) {
                for(int k=0;k<dlist.get(i).unitInfoList.get(j).groupList.size();k++) {
                    boolean find = false;
                    for (int m = 0; m < meshGroupNameInfo.groupList.size(); m++) {
                        if (meshGroupNameInfo.groupList.get(m).groupId == dlist.get(i).unitInfoList.get(j).groupList.get(k)) {
                            find = true;
                            break;
                        }
                    }
                    if(!find) {
                        PlLog.d(TAG, "add noname group "+dlist.get(i).unitInfoList.get(j).groupList.get(k));
                        GroupNameInfo info = new GroupNameInfo();
                        info.groupId = dlist.get(i).unitInfoList.get(j).groupList.get(k);
                        info.version = 0;
                        info.name = "";
                        meshGroupNameInfo.groupList.add(info);
                        saveMeshGroupNameInfo();
                    }
                }
            }
        }
    }

    /**
     * Handles a group name reply. During a run only a reply for the queue head counts: it restarts
     * the timeout, removes the head, and then either schedules the next request or ends the run as
     * finished. Replies for any other group are dropped. Outside a run the reply is stored as it
     * arrives.
     */
    public void onGroupNameChanged(int groupId, int version, String groupName) {
        if(!group_management_enable) return;

        boolean finished = false;

        if(groupUpdating) {
            if(groupId == groupUpdateList.get(0).groupInfo.groupId)
            {
                //reset timeout timer
                mHandler.removeCallbacks(timeoutRunnable);
                mHandler.postDelayed(timeoutRunnable, 5 * 1000);

                // The head is removed before the posted request runs, so that request targets the
                // following group.
                groupUpdateList.remove(0);
                if(groupUpdateList.size() > 0)
                {
                    mHandler.postDelayed(groupNameGetRunnable, 50);
                }
                else
                {
                    // This also cancels the timeout restarted just above, so a finished run does
                    // not later report a timeout.
                    stopGroupNameUpdate();

                    finished = true;
                }
            }
            else
            {
                return;
            }
        }

        // An existing entry takes the reply's version and name as given, even when that version is
        // lower than the stored one.
        for (int i = 0; i < meshGroupNameInfo.groupList.size(); i++) {
            if (meshGroupNameInfo.groupList.get(i).groupId == groupId) {
                meshGroupNameInfo.groupList.get(i).version = version;
                meshGroupNameInfo.groupList.get(i).name = groupName;
                saveMeshGroupNameInfo();

                // Finish handling comes after the last name is saved, so addEmpty finds that group
                // and does not add a blank entry for it.
                if(finished) {
                    //all group name get finished
                    addEmpty();
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onGroupManagementStatusChanged(GroupNameManagementFinish);
                    }
                }
                return;
            }
        }

        // A group not yet in the list is appended as a new entry.
        GroupNameInfo info = new GroupNameInfo();
        info.groupId = groupId;
        info.version = version;
        info.name = groupName;
        meshGroupNameInfo.groupList.add(info);
        saveMeshGroupNameInfo();

        if(finished) {
            addEmpty();
            //all group name get finished
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onGroupManagementStatusChanged(GroupNameManagementFinish);
            }
        }
    }

    /**
     * When false, ping checks, replies and starts all return without doing anything.
     */
    public boolean group_management_enable = true;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the singleton, and
     * the runnables below run there.
     */
    private Handler mHandler = new Handler();
    public List<GroupNameUpdate> groupUpdateList = new ArrayList<>();

    /**
     * Keeps at most one queued entry per group. An entry with a lower version is replaced, and the
     * new entry goes to the end; an equal or higher one makes the call a no-op. Example: with
     * group 5 queued at version 2, version 3 replaces it and version 2 is ignored.
     */
    public void addGroupNameUpdateList(int group, int version, String meshaddr, String btaddr)
    {
        for(int i = 0;i< groupUpdateList.size();i++)
        {
            if(groupUpdateList.get(i).groupInfo.groupId == group)
            {
                if(groupUpdateList.get(i).groupInfo.version < version)
                {
                    groupUpdateList.remove(i);
                    break;
                }
                else
                {
                    return;
                }
            }
        }

        GroupNameUpdate temp = new GroupNameUpdate();
        temp.groupInfo.groupId = group;
        temp.groupInfo.version = version;
        temp.meshAddr = meshaddr;
        temp.btAddr = btaddr;
        groupUpdateList.add(temp);
    }

    /**
     * Queues the group when the ping reports a higher version than stored or when the group is not
     * stored at all; equal or lower versions are left alone.
     */
    public void pingRespGroupNameCheck(int group, int version, String meshaddr, String btaddr)
    {
        if(!group_management_enable) return;

        boolean find = false;
        for(int i=0;i<meshGroupNameInfo.groupList.size();i++)
        {
            if(meshGroupNameInfo.groupList.get(i).groupId == (group))
            {
                if(meshGroupNameInfo.groupList.get(i).version < version)
                    addGroupNameUpdateList(group, version, meshaddr, btaddr);

                find = true;
                break;
            }
        }

        if(!find)
        {
            addGroupNameUpdateList(group, version, meshaddr, btaddr);
        }
    }

    /**
     * True only when management is enabled and at least one group is queued; every other case logs
     * the two values and returns false.
     */
    public boolean needGroupNameUpdate()
    {
        if(group_management_enable && groupUpdateList.size() > 0)
            return true;

        PlLog.d(TAG, "noneed:"+group_management_enable+ ", "+groupUpdateList.size());
        return false;
    }

    /**
     * With a non-empty queue, arms the 5 second timeout, reports start, sets groupUpdating and
     * sends the first request; onGroupNameChanged drives the rest. With an empty queue, it adds
     * blank entries and reports finish straight away.
     */
    public void startGroupNameUpdate()
    {
        if(!group_management_enable) return;

        PlLog.d(TAG, "startGroupNameUpdate size:"+groupUpdateList.size());

        if(groupUpdateList.size() > 0)
        {
            //timeout trigger
            mHandler.postDelayed(timeoutRunnable,5 * 1000);

            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onGroupManagementStatusChanged(GroupNameManagementStart);
            }

            for(int i=0;i<groupUpdateList.size();i++)
            {
                PlLog.d(TAG, "group:" + groupUpdateList.get(i).groupInfo.groupId + ", ver:" + groupUpdateList.get(i).groupInfo.version
                        + "vAddr:" + groupUpdateList.get(i).meshAddr + ", btAddr:" + groupUpdateList.get(i).btAddr);
            }

            groupUpdating = true;

            // The cast sends only the low 8 bits of the group id, so 260 would go out as 4.
            MeshService.getInstance().groupNameGet(Util.hexStringToBytes(groupUpdateList.get(0).meshAddr), (byte)groupUpdateList.get(0).groupInfo.groupId);
        }
        else
        {
            addEmpty();

            //all group name get finished
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onGroupManagementStatusChanged(GroupNameManagementFinish);
            }
            stopGroupNameUpdate();

            PlLog.d(TAG, gson.toJson(meshGroupNameInfo, MeshGroupNameInfo.class));
        }
    }

    /**
     * Cancels any posted request and the timeout, then empties the queue; it sends no status, so
     * callers report their own.
     */
    public void stopGroupNameUpdate()
    {
        mHandler.removeCallbacks(groupNameGetRunnable);
        mHandler.removeCallbacks(timeoutRunnable);

        groupUpdateList.clear();
        groupUpdating = false;
    }

    /**
     * Status values passed to onGroupManagementStatusChanged.
     */
    public static final int GroupNameManagementStart = 0;
    public static final int GroupNameManagementFinish = 1;
    public static final int GroupNameManagementTimeout = 2;

    /**
     * Re-sends the request for the current queue head; it checks groupUpdating and the queue so
     * that a run stopped after posting sends nothing.
     */
    private Runnable groupNameGetRunnable = new Runnable() {
        @Override
        public void run() {
            if(groupUpdating) {
                if(groupUpdateList.size() > 0) {
                    PlLog.d(TAG, "runable get name:"+groupUpdateList.get(0).groupInfo.groupId);
                    MeshService.getInstance().groupNameGet(Util.hexStringToBytes(groupUpdateList.get(0).meshAddr), (byte)groupUpdateList.get(0).groupInfo.groupId);
                }
            }
        }
    };

    /**
     * Runs when 5 seconds pass without a matching reply: it stops the run and reports the timeout
     * status, and names already received stay saved.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopGroupNameUpdate();

            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onGroupManagementStatusChanged(GroupNameManagementTimeout);
            }
        }
    };
}
