/*
 * Keeps key-value records in memory and mirrors them to a JSON file. Records are split into shared
 * mesh sectors keyed by sid and per-device sectors keyed by mac and then sid; each sector holds a
 * version, a CRC and entries keyed by a one-byte vid with hex-string data. The getXNextVer and
 * getXCrc methods stage local changes and compute the version and CRC to announce. The xDataGot
 * methods merge entries reported from outside, and the xVerGot methods compare a reported version
 * and CRC with the local sector and, on a match, save and notify StoragePingCheck, StorageResend
 * and the MeshService callback. Most mutations change memory only; nothing reaches the file until
 * storageSave runs.
 */
package com.ralrirex.connectedmesh.lib.storage;

import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.CRC32;
import com.ralrirex.connectedmesh.lib.util.FileOperation;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageManager {
    private static final String TAG = "StorageManager";
    /**
     * Eagerly created singleton, so every caller shares one in-memory state and one file path.
     */
    private static StorageManager instance = new StorageManager();

    public static StorageManager getInstance(){
        return instance;
    }

    /**
     * Default directory, which init may replace. A directory passed to init is joined to the file
     * name with no separator added, so it must end with one.
     */
    private String storageDir = Environment.getExternalStorageDirectory() + File.separator + "ralrirex"+ File.separator +"storage"+ File.separator;
    private String fileName = "";

    /**
     * serializeNulls writes null fields as JSON null instead of dropping them.
     */
    private Gson gson = new GsonBuilder() .serializeNulls() .create();
    /**
     * Root of all state; init replaces it with whatever the file holds.
     */
    private Storages storages = new Storages();

    /**
     * Sets the file name used by storageSave and clear(), creates the directory if needed, and
     * loads the file. A missing file, an unreadable file or a read failure all leave an empty
     * string, which ends in a fresh Storages.
     */
    public void init(String fileName, String dir){
        if (dir != null && dir.length() != 0) storageDir = dir;

        File destDir = new File(storageDir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        boolean isExist = new File(storageDir+fileName).exists();
        String read = "";
        if (isExist){
            try {
                read = FileOperation.readFile(storageDir+fileName);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        PlLog.d(TAG, "read "+read);
        this.fileName = fileName;
        storages = gson.fromJson(read, Storages.class);
        // A parsed file whose meshStorages is null is discarded as a whole, even if it holds
        // device sectors.
        if (storages == null || storages.meshStorages == null) {
            storages = new Storages();
        }
    }

    /**
     * Debug dump of every device and mesh sector; it sorts deviceStorages by mac in place as a
     * side effect.
     */
    private void printDevs() {
        Collections.sort(storages.deviceStorages);
        for (int i=0; i<storages.deviceStorages.size(); i++) {
            String temp = "";
            for (int j=0; j<storages.deviceStorages.get(i).storages.size(); j++){
                temp += storages.deviceStorages.get(i).storages.get(j).sid+", "+storages.deviceStorages.get(i).storages.get(j).version+", ";

                for (int k=0; k<storages.deviceStorages.get(i).storages.get(j).dataList.size(); k++){
                    temp += "["+storages.deviceStorages.get(i).storages.get(j).dataList.get(k).vid+", "+storages.deviceStorages.get(i).storages.get(j).dataList.get(k).data+"] ";
                }
            }
            PlLog.d(TAG, "dev "+storages.deviceStorages.get(i).mac+", "+temp);
        }

        for (int i=0; i<storages.meshStorages.size(); i++){
            String line = storages.meshStorages.get(i).sid + ", ";
            for (int j=0; j<storages.meshStorages.get(i).dataList.size(); j++){
                line += storages.meshStorages.get(i).dataList.get(j).vid+", "+storages.meshStorages.get(i).dataList.get(j).data;
            }
            PlLog.d(TAG, "mesh "+line);
        }
    }

    /**
     * Deletes the file and resets memory; the next storageSave writes the file again.
     */
    public void clear(){
        if (FileOperation.Exist(storageDir+fileName))
            FileOperation.Delete(storageDir+fileName);
        storages = new Storages();
    }

    /**
     * Removes the first device entry with this mac and saves; if no entry matches, nothing is
     * saved.
     */
    public void clear(String mac) {
        for (int i=0; i<storages.deviceStorages.size(); i++){
            if (storages.deviceStorages.get(i).mac.equals(mac)) {
                storages.deviceStorages.remove(i);
                storageSave();
                break;
            }
        }
    }

    /**
     * Removes the first mesh sector with this sid and saves; meshDataGot uses this for delete-all.
     */
    public void clear(int sid) {
        for (int i=0; i<storages.meshStorages.size(); i++){
            if (storages.meshStorages.get(i).sid == sid) {
                storages.meshStorages.remove(i);
                storageSave();
                break;
            }
        }
    }

    /**
     * Serializes the whole state on each call; a write failure is only printed, leaving memory and
     * file out of step.
     */
    public void storageSave(){
        try {
            FileOperation.writeFile(storageDir+fileName, gson.toJson(storages, Storages.class));
        }catch (Exception e) {
            e.printStackTrace();
        }
        PlLog.d(TAG, "save "+gson.toJson(storages, Storages.class));
    }

    /**
     * Bumps an existing sector's version in place and returns it, for example 3 becomes 4. If the
     * sector is missing, it creates it with version 1, also creating the device entry if needed,
     * and returns 1. Nothing is saved here.
     */
    public int getDeviceNextVer(String mac, int sid) {
        StorageSector current = getDeviceStorage(mac, sid);
        if (current != null) {
            return ++current.version;
        }else {
            StorageSector next = new StorageSector();
            next.sid = sid;
            next.version = 1;

            // This local list shadows the field, which is why the new device entry is added
            // through this.storages.
            List<StorageSector>storages = getDeviceStorages(mac);
            if (storages == null) {
                DeviceStorage storage = new DeviceStorage();
                storage.mac = mac;
                storage.storages.add(next);
                this.storages.deviceStorages.add(storage);
            }else {
                storages.add(next);
            }

            return 1;
        }
    }

    /**
     * Applies one add or delete to a device sector, recomputes its CRC and returns it. It returns
     * -1 if the sector is missing or value is neither add nor delete. vid is masked to 0..255, so
     * 300 is treated as 44.
     */
    public int getDeviceCrc(String mac, int sid, byte value, int vid, byte[] data) {
        StorageSector sector = getDeviceStorage(mac, sid);
        vid = vid & 0xff;
        StorageData storage = getDeviceStorageData(mac, sid, vid);
        // The sector check comes before any change, so a missing sector leaves the state
        // untouched.
        if (sector == null) return -1;

        if (Storage.StorageSetTypeAdd == value) {
            if (storage != null) {
                storage.data = Util.byte2HexStr(data);
            }else {
                StorageData next = new StorageData();
                next.vid = vid;
                next.data = Util.byte2HexStr(data);
                sector.dataList.add(next);
            }
        }else if (Storage.StorageSetTypeDel == value) {
            if (storage != null) {
                for (int i=0; i<sector.dataList.size(); i++){
                    if (vid == sector.dataList.get(i).vid) {
                        sector.dataList.remove(i);
                        break;
                    }
                }
            }
        }else {
            return -1;
        }

        // The CRC is cached on the sector so it is serialized with it.
        sector.crc = getCrc(sector);

        return sector.crc;
    }

    /**
     * Returns 0 when no mesh sector has this sid.
     */
    public int getMeshCurrentVer(int sid) {
        for (int i=0; i<storages.meshStorages.size(); i++){
            if (storages.meshStorages.get(i).sid == sid) {
                return storages.meshStorages.get(i).version;
            }
        }
        return 0;
    }

    /**
     * Mesh counterpart of getDeviceNextVer: it increments and returns the stored version, or
     * creates the sector at version 1.
     */
    public int getMeshNextVer(int sid) {
        for (int i=0; i<storages.meshStorages.size(); i++){
            if (storages.meshStorages.get(i).sid == sid) {
                return ++storages.meshStorages.get(i).version;
            }
        }

        StorageSector sector = new StorageSector();
        sector.sid = sid;
        sector.version = 1;
        storages.meshStorages.add(sector);
        return 1;
    }

    /**
     * Mesh counterpart of getDeviceCrc with the same -1 cases and the same vid masking.
     */
    public int getMeshCrc(int sid, byte value, int vid, byte[] data) {
        StorageSector sector = getMeshStorage(sid);
        vid = vid & 0xff;
        StorageData storage = getMeshStorageData(sid, vid);
        if (sector == null) return -1;

        if (Storage.StorageSetTypeAdd == value) {
            if (storage != null) {
                storage.data = Util.byte2HexStr(data);
            }else {
                StorageData next = new StorageData();
                next.vid = vid;
                next.data = Util.byte2HexStr(data);
                sector.dataList.add(next);
            }
        }else if (Storage.StorageSetTypeDel == value) {
            if (storage != null) {
                for (int i=0; i<sector.dataList.size(); i++){
                    if (vid == sector.dataList.get(i).vid) {
                        sector.dataList.remove(i);
                        break;
                    }
                }
            }
        }else {
            return -1;
        }

        sector.crc = getCrc(sector);

        return sector.crc;
    }

    /**
     * Picks a vid below 200 for the given mac inside mesh sector sid. It returns 0 if the sector
     * is missing.
     */
    public int getLowpowerDeviesNextVid(String mac, int sid) {
        StorageSector sector = getMeshStorage(sid);
        if (sector == null) return 0;

        for (int i=0; i<sector.dataList.size(); i++){
            // An entry matches when its first 12 hex characters equal the mac run through
            // Util.hexStringToBytesInv and back to hex, so a device already present keeps its vid.
            if (200 > sector.dataList.get(i).vid && Util.byte2HexStr(Util.hexStringToBytesInv(mac)).equalsIgnoreCase(sector.dataList.get(i).data.substring(0, 12))) {
                PlLog.d(TAG, "lowpower match "+mac+", vid: "+sector.dataList.get(i).vid);
                return sector.dataList.get(i).vid;
            }
        }

        // find the lowest vid below 200 that is not used yet
        for (int next = 0; next<200; next++){
            // Without a match, the lowest free vid is returned; with vids 0, 1 and 3 in use this
            // gives 2. If all 200 are taken, the result is 200.
            boolean cont = false;
            for (int i = 0; i<sector.dataList.size(); i++){
                if (next == sector.dataList.get(i).vid) {
                    cont = true;
                    break;
                }
            }
            if (!cont) return next;
        }

        return 200;
    }

    /**
     * Removes the first sector with this sid from the device's list, without saving.
     */
    public void deleteDeviceSid(String mac, int sid) {
        List<StorageSector>storages = getDeviceStorages(mac);

        for (int i=0; i<storages.size(); i++){
            if (storages.get(i).sid == sid) {
                storages.remove(i);
                return;
            }
        }
    }

    /**
     * Merges one entry received for a device. It creates the device entry or the sector at version
     * 0 when missing, and otherwise replaces the data of a matching vid or appends it. The CRC is
     * not recomputed and nothing is saved.
     */
    public void deviceDataGot(String mac, int sid, int vid, String data){
        List<StorageSector> storages = getDeviceStorages(mac);
        StorageSector sector = getDeviceStorage(mac, sid);
        vid = vid & 0xff;

        StorageSector next = new StorageSector();
        StorageData storage = new StorageData();
        storage.vid = vid;
        storage.data = data;

        next.sid = sid;
        next.version = 0;
        next.dataList.add(storage);

        if (storages == null) {
            DeviceStorage storage2 = new DeviceStorage();
            storage2.mac = mac;
            storage2.storages.add(next);
            this.storages.deviceStorages.add(storage2);
        }else if (sector == null){
            storages.add(next);
        }else {
            boolean exist = false;
            for (int i=0; i<sector.dataList.size(); i++){
                if (sector.dataList.get(i).vid == vid)
                {
                    sector.dataList.get(i).data = data;
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                sector.dataList.add(storage);
            }
        }
    }

    /**
     * Merges one mesh entry by cmd: add inserts or replaces, delete removes the matching vid, and
     * delete-all drops the whole sector and saves. Other cmd values are ignored.
     */
    public void meshDataGot(String mac, byte cmd, int sid, int vid, String data){
        StorageData storage = new StorageData();
        StorageSector sector = getMeshStorage(sid);
        vid = vid & 0xff;

        storage.vid = vid;
        storage.data = data;

        if (Storage.StorageSetTypeAdd == cmd) {
            if (sector == null) {
                StorageSector next = new StorageSector();
                next.sid = sid;
                next.version = 0;
                next.dataList.add(storage);
                this.storages.meshStorages.add(next);

                // In the low-power sector, vids from 240 up map to a sync slot vid - 240, so vid
                // 243 queues slot 3. A slot is queued only when the entry is new or its data
                // changed.
                if (Storage.LOWPOWER_DEVICES_THEME_SID == sid && 240 <= vid) {
                    int push = vid - 240;
                    PlLog.d(TAG, "sid exceed changed "+push);
                    StoragePingCheck.getInstance().addSyncMesh(push);
                }
            }else {
                for (int i=0; i<sector.dataList.size(); i++) {
                    if (sector.dataList.get(i).vid == vid) {
                        // An unchanged value for an existing vid does not queue a sync.
                        if (!data.equals(sector.dataList.get(i).data) && Storage.LOWPOWER_DEVICES_THEME_SID == sid && 240 <= vid) {
                            int push = vid - 240;
                            PlLog.d(TAG, "#sid exceed changed "+push);
                            StoragePingCheck.getInstance().addSyncMesh(push);
                        }
                        sector.dataList.get(i).data = data;
                        // Returning here keeps a vid from being appended twice.
                        return;
                    }
                }
                if (Storage.LOWPOWER_DEVICES_THEME_SID == sid && 240 <= vid) {
                    int push = vid - 240;
                    PlLog.d(TAG, "#sid exceed changed "+push);
                    StoragePingCheck.getInstance().addSyncMesh(push);
                }
                sector.dataList.add(storage);
            }
        }else if (Storage.StorageSetTypeDel == cmd) {
            if (sector != null) {
                for (int i=0; i<sector.dataList.size(); i++) {
                    if (sector.dataList.get(i).vid == vid) {
                        PlLog.d(TAG, "meshDataGot del "+vid);
                        sector.dataList.remove(i);
                        return;
                    }
                }
            }
        }else if (Storage.StorageSetTypeDelAll == cmd) {
            clear(sid);
        }
    }

    /**
     * Handles a device's reported version and CRC. With no local sector, a CRC of 0 is read as an
     * empty sector and reported as success. A reported version lower than the local one is ignored
     * silently.
     */
    public void deviceVerGot(String mac, int sid, int ver, int crc){
        StorageSector sector = getDeviceStorage(mac, sid);
        if (sector == null) {
            PlLog.d(TAG, "deviceVerGot fail null");
            if (0 == crc) {
                StoragePingCheck.getInstance().handler(mac, sid, true);
                StorageResend.getInstance().reSendDevice(mac, sid);
            }
            return;
        }

        if (ver >= sector.version) {
            // On a match, the reported version is adopted and saved before the ping check and
            // resend queue are told, so they see the stored state.
            if (getCrc(sector) == crc) {
                sector.version = ver;
                PlLog.d(TAG, "deviceVerGot crc ok");
                storageSave();
                StoragePingCheck.getInstance().handler(mac, sid, true);
                StorageResend.getInstance().reSendDevice(mac, sid);
            }else {
                // A CRC mismatch is only logged, with every entry dumped; no version is adopted
                // and nothing is resent.
                PlLog.d(TAG, "deviceVerGot crc fail "+getCrc(sector));
                StorageSector sectorTest = getDeviceStorage(mac, sid);
                if (sectorTest != null) {
                    for (int i = 0; i < sectorTest.dataList.size(); i++)
                        PlLog.d(TAG, "["+sectorTest.dataList.get(i).vid+"] "+sectorTest.dataList.get(i).data);
                }
            }
        }
    }

    /**
     * Handles a reported mesh version and CRC. needCheckCrc false accepts the version without
     * comparing CRCs. The callback result is 2 when mac is "phone", 0 otherwise, and 1 on a CRC
     * mismatch.
     */
    public void meshVerGot(String mac, byte[] data, int sid, int code, int ver, int crc, boolean needCheckCrc){
        StorageSector sector = getMeshStorage(sid);
        if (sector == null) {
            // A CRC of 0 with no local sector creates an empty sector at the reported version, so
            // later versions compare against it.
            if (0 == crc) {
                PlLog.d(TAG, "mesh no data, sid "+sid);
                StorageSector empty = new StorageSector();
                empty.sid = sid;
                empty.version = ver;
                this.storages.meshStorages.add(empty);

                storageSave();
                // The success callback is held back while StoragePingCheck is running.
                if (MeshService.getInstance().mCallback != null && !StoragePingCheck.getInstance().running)
                    MeshService.getInstance().mCallback.onMeshStorageSetResult((mac.equals("phone") ? 2 : 0), sid, code);
                StoragePingCheck.getInstance().handler(mac, sid, true);
            }else {
                PlLog.d(TAG, "meshVerGot fail null");
            }
            return;
        }

        if (ver >= sector.version) {
            if (getCrc(sector) == crc || !needCheckCrc) {
                sector.version = ver;
                PlLog.d(TAG, "meshVerGot crc ok");
                storageSave();
                if (MeshService.getInstance().mCallback != null && !StoragePingCheck.getInstance().running)
                    MeshService.getInstance().mCallback.onMeshStorageSetResult((mac.equals("phone") ? 2 : 0), sid, code);
                StoragePingCheck.getInstance().handler(mac, sid, true);
            }else {
                PlLog.d(TAG, "meshVerGot crc err "+Integer.toHexString(crc)+", "+sector.dataList.size());
                if (sector.dataList.size() > 0) {
                    PlLog.d(TAG, sector.dataList.get(0).data + ", "+Integer.toHexString(getCrc(sector)));
                }

                // Mismatch failures are reported only for sources other than "phone".
                if (MeshService.getInstance().mCallback != null && !mac.equals("phone"))
                    MeshService.getInstance().mCallback.onMeshStorageSetResult(1, sid, code);
            }
        }else {
            // A reported version lower than the local one triggers a resend of the original data
            // through StorageResend.
            PlLog.d(TAG, "meshVerGot ver err "+ver+", "+sector.version);
            StorageResend.getInstance().reSendMesh(mac, data, sid);
        }
    }

    /**
     * A no-op when the device is unknown, since removeStorage ignores a null list; nothing is
     * saved.
     */
    public void clearDevice(String mac, int sid) {
        removeStorage(getDeviceStorages(mac), sid);
    }

    /**
     * Removes the mesh sector without saving, unlike clear(int).
     */
    public void clearMesh(int sid) {
        removeStorage(getMeshStorages(), sid);
    }

    /**
     * Removes only the first sector with this sid.
     */
    private void removeStorage(List<StorageSector>storages, int sid) {
        if (storages == null) return;

        for (int i=0; i<storages.size(); i++){
            if (storages.get(i).sid == sid) {
                storages.remove(i);
                return;
            }
        }
    }

    /**
     * Returns the live list, so changes by callers alter the stored state.
     */
    public List<DeviceStorage> getDeviceStorages(){
        return storages.deviceStorages;
    }
    /**
     * Returns null when no device has this mac; otherwise the live sector list, which
     * getDeviceNextVer and deviceDataGot append to.
     */
    public List<StorageSector> getDeviceStorages(String dev){
        for (int i=0; i<storages.deviceStorages.size(); i++){
            if (storages.deviceStorages.get(i).mac.equals(dev)) {
                return storages.deviceStorages.get(i).storages;
            }
        }
        return null;
    }
    /**
     * Returns null if either the device or the sid is absent.
     */
    public StorageSector getDeviceStorage(String mac, int sid){
        List<StorageSector>storages = getDeviceStorages(mac);

        if (storages == null) return null;

        for (int i=0; i<storages.size(); i++){
            if (storages.get(i).sid == sid) {
                return storages.get(i);
            }
        }

        return null;
    }
    /**
     * vid is masked the same way as when entries are stored, so lookups and stores agree.
     */
    public StorageData getDeviceStorageData(String mac, int sid, int vid){
        StorageSector sector = getDeviceStorage(mac, sid);
        vid = vid & 0xff;
        if (sector == null) return null;

        for (int i=0; i<sector.dataList.size(); i++){
            if (sector.dataList.get(i).vid == vid) {
                return sector.dataList.get(i);
            }
        }

        return null;
    }

    public List<StorageSector>getMeshStorages(){
        return storages.meshStorages;
    }
    /**
     * Linear scan returning the first sector with this sid, or null.
     */
    public StorageSector getMeshStorage(int sid){
        for (int i=0; i<storages.meshStorages.size(); i++){
            if (storages.meshStorages.get(i).sid == sid) {
                return storages.meshStorages.get(i);
            }
        }
        return null;
    }
    /**
     * Mesh counterpart of getDeviceStorageData, with the same masking.
     */
    public StorageData getMeshStorageData(int sid, int vid){
        StorageSector sector = getMeshStorage(sid);
        vid = vid & 0xff;
        if (sector == null) return null;

        for (int i=0; i<sector.dataList.size(); i++){
            if (sector.dataList.get(i).vid == vid) {
                return sector.dataList.get(i);
            }
        }

        return null;
    }

    /**
     * Sorts the entries by vid in place, so the CRC does not depend on insertion order, then feeds
     * each entry's bytes into the CRC in vid order. The length passed is hex characters divided by
     * two. The reordering persists on the next save.
     */
    public int getCrc(StorageSector sector){
        CRC32 crc = new CRC32();
        Collections.sort(sector.dataList);
        for (int i=0; i<sector.dataList.size(); i++) {
            crc.update(Util.hexStringToBytes(sector.dataList.get(i).data), sector.dataList.get(i).data.length() / 2);
        }
        return crc.getValue();
    }

    /**
     * Root object written to the file; Gson uses these field names as JSON keys, so renaming a
     * field changes the file format.
     */
    public static class Storages
    {
        List<StorageSector> meshStorages = new ArrayList<>();

        List<DeviceStorage> deviceStorages = new ArrayList<>();
    }

    /**
     * Ordered by mac, which printDevs relies on when it sorts.
     */
    public static class DeviceStorage implements Comparable {
        public String mac;
        public List<StorageSector> storages = new ArrayList<>();

        @Override
        public int compareTo(Object o) {
            DeviceStorage other = (DeviceStorage)o;
            return mac.compareTo(other.mac);
        }

        private int compareByMac(DeviceStorage a) {
            return mac.compareTo(a.mac);
        }
    }

    /**
     * version starts at 0 for sectors built from received data; crc holds the last value from
     * getDeviceCrc or getMeshCrc.
     */
    public static class StorageSector {
        int sid;
        int version = 0;
        int crc;
        List<StorageData> dataList = new ArrayList<>();
    }

    /**
     * Ordered by vid through subtraction; with vids masked to 0..255 the difference stays small,
     * and getCrc sorts by it.
     */
    public static class StorageData implements Comparable {
        int vid;
        String data;

        @Override
        public int compareTo(Object o) {
            StorageData other = (StorageData)o;
            return vid - other.vid;
        }

        private int compareByVid(StorageData a) {
            return vid - a.vid;
        }
    }
}
