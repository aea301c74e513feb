/*
 * Keeps a table that maps an appId, company id and product id to an appearance value and, per
 * unit, a list of attribute numbers. The table is persisted as JSON in SharedPreferences under the
 * key "list", and a built-in table is used when nothing is stored. init must run before anything
 * else, because it loads the table and creates the editor that save and clear write through. start
 * queues the listed devices the table does not match, and process sends a request to the first of
 * them with a 3-second timeout; add (with the answer) or timeoutTask then drops the queue head and
 * calls process again until the queue is empty. isFuncSupport and getApperance scan the table in
 * order and use the first matching row.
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

public class AttributesManagement{
    private static final String TAG = "AttributesManagement";
    /**
     * One entry per unit of a product; attributesList holds the numbers that isFuncSupport
     * compares against.
     */
    public static class UnitAttribute {
        public List<Integer> attributesList = new ArrayList<Integer>();
    }
    /**
     * One table row; appId, companyId and each pid are compared as 16-bit values, and a pid of
     * 0xffff in pidList lets isKnownAppidCidPid match any product id (isEqual too, unless the
     * looked-up appId is itself 0xffff).
     */
    public static class AppIdAttribute {
        public int appId;
        public int companyId;
        public List<Integer> pidList = new ArrayList<Integer>();
        public int appearance;
        public List<UnitAttribute> unitList = new ArrayList<UnitAttribute>();
    }
    public static class AppIdAttributes {
        public List<AppIdAttribute> appIdAttributesList = new ArrayList<AppIdAttribute>();
    }

    // built-in attribute table, used while nothing has been stored yet
    private String getDefaultAppIdAttributes() {
        // Builds the rows as objects and returns them serialised, so init parses the built-in
        // table exactly like stored data; rows are searched in this order, so an earlier row wins
        // when two could match.
        AppIdAttributes appIdAttributes = new AppIdAttributes();
        appIdAttributes.appIdAttributesList.clear();
        AppIdAttribute appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = 0x1111;
        appIdAttribute.companyId = 0x05B9;
        appIdAttribute.pidList.add(0xFFFF);
        appIdAttribute.appearance = 0x7c0;
        UnitAttribute unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        unitAttribute.attributesList.add(3);
        appIdAttribute.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = 0x1112;
        appIdAttribute.companyId = 0x05B9;
        appIdAttribute.pidList.add(0x1112);
        appIdAttribute.appearance = 0x7c0;
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        unitAttribute.attributesList.add(3);
        unitAttribute.attributesList.add(4);
        unitAttribute.attributesList.add(5);
        appIdAttribute.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = 0xF101;
        appIdAttribute.companyId = 0x05B9;
        appIdAttribute.pidList.add(0xF101);
        appIdAttribute.appearance = 0x7c0;
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        unitAttribute.attributesList.add(3);
        unitAttribute.attributesList.add(4);
        appIdAttribute.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = 0xF102;
        appIdAttribute.companyId = 0x05B9;
        appIdAttribute.pidList.add(0xF102);
        appIdAttribute.appearance = 0x7c0;
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        unitAttribute.attributesList.add(3);
        unitAttribute.attributesList.add(4);
        unitAttribute.attributesList.add(5);
        appIdAttribute.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = 0xF103;
        appIdAttribute.companyId = 0x05B9;
        appIdAttribute.pidList.add(0xF103);
        appIdAttribute.appearance = 0x4c2;
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        appIdAttribute.unitList.add(unitAttribute);
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        appIdAttribute.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = 0xF104;
        appIdAttribute.companyId = 0x05B9;
        appIdAttribute.pidList.add(0xF104);
        appIdAttribute.appearance = 0x744;
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        unitAttribute.attributesList.add(3);
        appIdAttribute.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        // Two rows share appId 0xF106 and company 0x8001 and are told apart only by their pid
        // lists, e.g. pid 0x0002 reaches the second row with three attributes.
        appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = 0xF106;
        appIdAttribute.companyId = 0x8001;
        appIdAttribute.pidList.add(0x0000);
        appIdAttribute.pidList.add(0x0001);
        appIdAttribute.appearance = 0x7c0;
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        unitAttribute.attributesList.add(3);
        appIdAttribute.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = 0xF106;
        appIdAttribute.companyId = 0x8001;
        appIdAttribute.pidList.add(0x0002);
        appIdAttribute.pidList.add(0x0003);
        appIdAttribute.appearance = 0x7c0;
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        unitAttribute.attributesList.add(3);
        unitAttribute.attributesList.add(4);
        appIdAttribute.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = 0xF107;
        appIdAttribute.companyId = 0x8001;
        appIdAttribute.pidList.add(0x0004);
        appIdAttribute.appearance = 0x4c2;
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(9);
        appIdAttribute.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = 0xF109;
        appIdAttribute.companyId = 0x8002;
        appIdAttribute.pidList.add(0xFFFF);
        appIdAttribute.appearance = 0x7c0;
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        unitAttribute.attributesList.add(3);
        unitAttribute.attributesList.add(4);
        appIdAttribute.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = 0xF10A;
        appIdAttribute.companyId = 0x8002;
        appIdAttribute.pidList.add(0x0100);
        appIdAttribute.appearance = 0x7c0;
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        unitAttribute.attributesList.add(3);
        unitAttribute.attributesList.add(4);
        appIdAttribute.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = 0xF10F;
        appIdAttribute.companyId = 0x8002;
        appIdAttribute.pidList.add(0x0101);
        appIdAttribute.appearance = 0x4c2;
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(9);
        appIdAttribute.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = 0xF112;
        appIdAttribute.companyId = 0x8003;
        appIdAttribute.pidList.add(0x0000);
        appIdAttribute.appearance = 0x4c2;
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        appIdAttribute.unitList.add(unitAttribute);
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        appIdAttribute.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = 0xF114;
        appIdAttribute.companyId = 0x8003;
        appIdAttribute.pidList.add(0x0001);
        appIdAttribute.appearance = 0x4c2;
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        appIdAttribute.unitList.add(unitAttribute);
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        appIdAttribute.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = 0xF115;
        appIdAttribute.companyId = 0x05B9;
        appIdAttribute.pidList.add(0x0100);
        appIdAttribute.appearance = 0x7c0;
        unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        unitAttribute.attributesList.add(3);
        unitAttribute.attributesList.add(4);
        appIdAttribute.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute);
        PlLog.d(TAG, "default " + gson.toJson(appIdAttributes,AppIdAttributes.class));
        return gson.toJson(appIdAttributes, AppIdAttributes.class);
    }

    /**
     * The live table that every lookup reads and add appends to; init replaces it wholesale.
     */
    private AppIdAttributes attributes = new AppIdAttributes();
    private  SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * serializeNulls makes null fields appear explicitly in the stored JSON.
     */
    private static Gson gson = new GsonBuilder().serializeNulls().create();
    private static AttributesManagement instance = new AttributesManagement();
    public static AttributesManagement getInstance() {
        return instance;
    }
    public AttributesManagement() {
    }

    private boolean started;
    /**
     * Queues every listed device whose product the table does not know and asks the first for its
     * composition; add learns each from the answer.
     */
    public void start() {
        // The queue is rebuilt on each run, so keys left over from an earlier run are discarded.
        pendingAppIds.clear();
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
            DeviceBean deviceBean = MeshService.getInstance().getDeviceBeanFromList(i);
            if (deviceBean == null || isKnownAppidCidPid(deviceBean.appId, deviceBean.companyId, deviceBean.productId)) {
                continue;
            }
            String key = appIdCompanyIdProductIdCombine(deviceBean.appId, deviceBean.companyId, deviceBean.productId);
            // Devices sharing one triple are queued once, so each unmatched product is asked for
            // only once per run.
            if (!pendingAppIds.contains(key)) {
                pendingAppIds.add(key);
            }
        }
        process();
    }


    public void clear() {
        editor.putString("list", getDefaultAppIdAttributes());
        editor.commit();
    }

    public void init(Context context) {
        preferences = context.getSharedPreferences("attributesManagement", Context.MODE_PRIVATE);
        editor = preferences.edit();
        // When "list" has never been written, the built-in table's JSON is parsed instead; nothing
        // is written back until save or clear.
        String json = preferences.getString("list", getDefaultAppIdAttributes());
        attributes = gson.fromJson(json, AppIdAttributes.class);
        // Gson returns null for an empty string; an empty table is then used, and save will not
        // persist it because it skips empty tables.
        if (attributes == null) {
            attributes = new AppIdAttributes();
            PlLog.d(TAG, "null appIdAttributes init " + json);
        }else {
            PlLog.d(TAG, attributes.appIdAttributesList.size() + " attr init " + json);
        }
    }

    /**
     * A device is known when some row has the same 16-bit appId and company and lists either its
     * pid or 0xffff. Masking lets sign-extended input match: a short 0xF101 arrives as -3839 and
     * becomes 61697 (0xF101). With the built-in rows, appId 0x1111 and company 0x05B9 are known
     * for any pid.
     */
    boolean isKnownAppidCidPid(int curAppId, int curCid, int curPid) {
        int appId = curAppId & 0xffff;
        int cid = curCid & 0xffff;
        int pid = curPid & 0xffff;
        for (int j = 0; j < attributes.appIdAttributesList.size(); j++) {
            if (   attributes.appIdAttributesList.get(j).appId == appId
                    && attributes.appIdAttributesList.get(j).companyId == cid
                    && (attributes.appIdAttributesList.get(j).pidList.contains(0xffff) || attributes.appIdAttributesList.get(j).pidList.contains(pid))
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests a single row by index, which must be in range; unlike isKnownAppidCidPid, a looked-up
     * appId of 0xffff matches any row appId, but then the row's 0xffff pid no longer counts and
     * the pid must be listed. Appid 0xffff, company 0x8001, pid 0x0002 matches the second 0xF106
     * row; company 0x05B9 with pid 0x0005 matches no built-in row.
     */
    boolean isEqual(int curAppId, int curCid, int curPid, int appIdIndex) {
        int appId = curAppId & 0xffff;
        int cid = curCid & 0xffff;
        int pid = curPid & 0xffff;
        if (    (   attributes.appIdAttributesList.get(appIdIndex).appId == appId
                || 0xffff == appId
        )
                && attributes.appIdAttributesList.get(appIdIndex).companyId == cid
                && ((    0xffff != appId
                && attributes.appIdAttributesList.get(appIdIndex).pidList.contains(0xffff)
        )
                || attributes.appIdAttributesList.get(appIdIndex).pidList.contains(pid)
        )
        ) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same test as start, but returns on the first unmatched listed device without
     * queueing anything; null list entries are skipped.
     */
    public boolean isUnknowDeviceFound() {
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
            DeviceBean deviceBean = MeshService.getInstance().getDeviceBeanFromList(i);
            if (deviceBean == null) {
                continue;
            }
            if (isKnownAppidCidPid(
                    deviceBean.appId,
                    deviceBean.companyId,
                    deviceBean.productId
            ) == false
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys built by appIdCompanyIdProductIdCombine; index 0 is the key process requests and the
     * one add and timeoutTask remove.
     */
    private List<String> pendingAppIds = new ArrayList<String>();
    /**
     * Handler() binds to the looper of the constructing thread; because instance is built during
     * class initialisation, that is the thread that first uses the class.
     */
    private Handler mHandler = new Handler();
    private boolean checking = false;
    /**
     * Finds the first listed device whose triple equals the queue head and sends it one request,
     * returning right after, so each call issues at most one request.
     */
    private void process() {
        if (pendingAppIds.size() == 0) {
            finish();
            return;
        }
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
            DeviceBean deviceBean = MeshService.getInstance().getDeviceBeanFromList(i);
            if (deviceBean == null) {
                continue;
            }
            String curAppIdCompanyIdPair = appIdCompanyIdProductIdCombine(deviceBean.appId, deviceBean.companyId, deviceBean.productId);
            PlLog.d(TAG, "process " + pendingAppIds.get(0) + ", " + curAppIdCompanyIdPair + ", " + pendingAppIds.get(0).equals(curAppIdCompanyIdPair));
            if (pendingAppIds.get(0).equals(curAppIdCompanyIdPair)) {
                // Cancelling first leaves a single pending timeout, and the fresh 3000 ms window
                // starts before the request goes out.
                mHandler.removeCallbacks(timeoutTask);
                mHandler.postDelayed(timeoutTask, 3000);
                MeshService.getInstance().composGet(deviceBean.vAddr, 0);
                return;
            }
        }
    }

    /**
     * Removing the timeout keeps a leftover timeoutTask from popping a queue entry after the run
     * has ended.
     */
    private void finish() {
        PlLog.d(TAG, attributes.appIdAttributesList.size() + ", finish " + gson.toJson(attributes, AppIdAttributes.class));
        mHandler.removeCallbacks(timeoutTask);
    }

    /**
     * An empty table is never written, so stored rows cannot be replaced by nothing; commit writes
     * synchronously.
     */
    private void save() {
        if (attributes.appIdAttributesList.size() == 0) {
            return;
        }
        editor.putString("list", gson.toJson(attributes, AppIdAttributes.class));
        editor.commit();
        PlLog.d(TAG, "save:" + gson.toJson(attributes, AppIdAttributes.class));
    }
    /**
     * Turns a device's reported units into a new row, saves the table and then advances the queue.
     * A product that already matches is only logged and the queue is left as is; the still-pending
     * timeoutTask advances it later.
     */
    public void add(DeviceBean device) {
        String curAppIdCompanyIdPair = appIdCompanyIdProductIdCombine(device.appId, device.companyId, device.productId);
        if (isKnownAppidCidPid(device.appId, device.companyId, device.productId)) {
            PlLog.d(TAG, curAppIdCompanyIdPair + " already in db");
            return;
        }
        AppIdAttribute appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = device.appId & 0xffff;
        appIdAttribute.companyId = device.companyId & 0xffff;
        // The new row matches only this exact pid, never any pid, unless the pid itself is 0xffff.
        appIdAttribute.pidList.add(0xffff & device.productId);
        appIdAttribute.appearance = device.appearance;
        for (int i = 0; i < device.unitInfoList.size(); i++) {
            UnitAttribute unitAttribute = new UnitAttribute();
            for (int j = 0; j < device.unitInfoList.get(i).functionList.size(); j++) {
                unitAttribute.attributesList.add(device.unitInfoList.get(i).functionList.get(j));
                // A unit reporting attribute 4 or 5 also gets 3 if it lacks it: functions [2, 4]
                // become [2, 4, 3].
                if ((4 == device.unitInfoList.get(i).functionList.get(j) || 5 == device.unitInfoList.get(i).functionList.get(j))
                   && false == unitAttribute.attributesList.contains(3)
                ) {
                    unitAttribute.attributesList.add(3);
                }
            }

            appIdAttribute.unitList.add(unitAttribute);
        }
        attributes.appIdAttributesList.add(appIdAttribute);
        save();
        // Drops queue index 0, whichever device answered, and asks the next; process calls finish
        // once the queue is empty. When the queue is already empty, status 8 goes to the callback
        // instead.
        if (pendingAppIds.size() > 0) {
            pendingAppIds.remove(0);
            process();
        } else {
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");
            }
            finish();
        }


    }
    /**
     * Joins the decimal form of each masked value with underscores, so appId 0x10, company 1 and
     * pid 2 give "16_1_2"; a sign-extended value and its 16-bit form give the same key.
     */
    private String appIdCompanyIdProductIdCombine(int appId, int companyId, int productId) {
        return String.valueOf(appId & 0xffff) + "_" + String.valueOf(companyId & 0xffff) + "_" + String.valueOf(productId & 0xffff);
    }
    /**
     * The first row isEqual accepts decides the answer, and later rows are never consulted; a
     * unitIndex at or past that row's unit count gives false, as does finding no row. With the
     * built-in rows, 0xF103/0x05B9/0xF103 has two units each holding [2], so unit 1 with attribute
     * 2 is true and unit 2 is false.
     */
    public boolean isFuncSupport(int appId, int companyId, int productId, int unitIndex, int attribute) {

        for (int i = 0; i < attributes.appIdAttributesList.size(); i++) {
            if (isEqual(appId, companyId, productId, i)) {
                if (attributes.appIdAttributesList.get(i).unitList.size() <= unitIndex) {
                    return false;
                }
                for (int j = 0; j < attributes.appIdAttributesList.get(i).unitList.get(unitIndex).attributesList.size(); j++) {
                    if (attribute == attributes.appIdAttributesList.get(i).unitList.get(unitIndex).attributesList.get(j)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Passes 0xffff as appId, so any appId matches but the pid must be listed explicitly; 0 means
     * no row matched. Company 0x8001 with pid 0x0002 returns 0x7c0 from the second 0xF106 row.
     */
    public int getApperance(short cid, short pid) {
        for (int appIdIndex = 0; appIdIndex < attributes.appIdAttributesList.size(); appIdIndex++) {
            if (isEqual(0xffff, cid, pid, appIdIndex)) {
                return attributes.appIdAttributesList.get(appIdIndex).appearance;
            }
        }
        return 0;
    }

    /**
     * Same search with a given appId; passing (short)0xFFFF also becomes the appId wildcard after
     * masking.
     */
    public int getApperance(short appId, short cid, short pid) {
        for (int appIdIndex = 0; appIdIndex < attributes.appIdAttributesList.size(); appIdIndex++) {
            if (isEqual(appId, cid, pid, appIdIndex)) {
                return attributes.appIdAttributesList.get(appIdIndex).appearance;
            }
        }
        return 0;
    }

    // moves on to the next pending device when no answer arrived in time
    private Runnable timeoutTask = new Runnable(){
        // Mirrors the end of add, so a device that never answers is dropped the same way as one
        // that did; with nothing queued it reports status 8 and ends the run.
        public void run() {
            if (pendingAppIds.size() > 0) {
                pendingAppIds.remove(0);
                process();
            } else {
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");
                }
                finish();
            }
        }
    };

}
