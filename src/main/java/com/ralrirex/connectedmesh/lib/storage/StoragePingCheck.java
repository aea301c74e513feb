/*
 * Keeps locally stored sector data in step with the mesh by queuing sectors whose reported version
 * differs from local storage, or is missing there, and then fetching them one at a time. devCheck,
 * meshCheck and remoteCheck fill three shared lists before start. start reorders them and then
 * either broadcasts one request for sector 0 when many devices lack it, or calls process, which
 * requests the head item and arms a 5-second timeout. handler takes each reply; when the head
 * completes, removeOne drops it and process requests the next item. The callback gets 0 when work
 * begins, 2 for each item given up after retries, and 1 from finish.
 */
package com.ralrirex.connectedmesh.lib.storage;

import android.os.Handler;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoragePingCheck {

    private static final String TAG = "StoragePingCheck";

    /**
     * Single shared instance, so every caller works on the same queues and flags.
     */
    private static StoragePingCheck instance = new StoragePingCheck();
    public static StoragePingCheck getInstance()
    {
        return instance;
    }
    /**
     * One entry per device that still needs sectors, and the head entry's first sector is the one
     * in flight. Each entry added or kept here has at least one sector, which process and handler
     * rely on when they read sectors.get(0).
     */
    List<DevEntry> devEntries = new ArrayList<DevEntry>();
    /**
     * Mesh-wide sectors to fetch, each from the node named by mac and vaddr. They are served only
     * once no device entry remains, and reorganize sorts them with the largest sectorId first.
     */
    private List<MeshEntry> meshEntries = new ArrayList<MeshEntry>();
    /**
     * Filled by remoteCheck; reorganize consumes matching items to redirect mesh entries to the
     * parent device.
     */
    private List<SectorInfo> remoteSectors = new ArrayList<SectorInfo>();
    /**
     * Timeouts already spent on the current head item; reset whenever the head completes or is
     * skipped.
     */
    int retryCount;
    /**
     * Gates handler, addSyncMesh and process; cleared by stop and finish.
     */
    boolean running = false;
    private Handler mHandler = null;
    /**
     * While true, sector-0 completions in handler go to broadcastGetDevicesInfoHandler instead of
     * the head-matching path.
     */
    boolean broadcastingInfo = false;
    /**
     * Broadcast is used only when strictly more device entries lack sector 0 than this value: with
     * the default 10, eleven such entries broadcast and ten do not.
     */
    public int USE_BROADCAST_TO_GET_DEVICE_INFO_LIMIT = 10;

    public static final class DevEntry
    {
        String mac;
        String vaddr;
        List<SectorInfo> sectors = new ArrayList<SectorInfo>();
    }

    public static final class SectorInfo
    {
        int sectorId;
        short version;
    }

    public static final class MeshEntry implements Comparable
    {
        String mac;
        String vaddr;
        int sectorId;
        int version;

        private int compareBySectorId(MeshEntry entry)
        {
            // Subtracting in reverse gives descending order, so sectorIds 3 and 5 sort as 5, 3.
            return entry.sectorId - this.sectorId;
        }

        @Override
        public int compareTo(Object other)
        {
            return compareBySectorId((MeshEntry) other);
        }
    }

    /**
     * The queues must be filled beforehand. When nothing is queued the run ends at once with
     * callback 1 and no 0 is sent.
     */
    public void start()
    {
        if(!Storage.getInstance().getEnable()) return;
        running = true;
        retryCount = 0;
        reorganize();
        if(devEntries.size() == 0 && meshEntries.size() == 0)
        {
            finish();
            return;
        }
        if(MeshService.getInstance().mCallback != null)
            MeshService.getInstance().mCallback.onStorageUpdate(0);
        if(USE_BROADCAST_TO_GET_DEVICE_INFO_LIMIT < getDevicesInfoNum())
        {
            // too many devices lack sector 0: ask them all at once by broadcast
            broadcastingInfo = true;
            for(int i = 0; i < devEntries.size(); i ++)
            {
                // clearDevice is called with sector 0 for every queued device, including those
                // whose entry does not list sector 0.
                StorageManager.getInstance().clearDevice(devEntries.get(i).mac,0);
            }
            MeshService.getInstance().storageGet(MeshService.broadcast_addr,(byte)0,(byte)1,(byte)10);
            // Only the timer guards the broadcast: if replies stop, timeoutTask leaves broadcast
            // mode and falls back to per-item requests through process.
            reStartTimer();
        }
        else
        {
            process();
        }
    }

    /**
     * Drops all queued work and cancels the timeout without invoking the callback.
     * broadcastingInfo is not reset here.
     */
    public void stop()
    {
        running = false;
        devEntries.clear();
        meshEntries.clear();
        remoteSectors.clear();
        // The handler is taken lazily from MeshService, so MeshService must already have it when
        // the timer is first used.
        if (mHandler==null) mHandler = MeshService.getInstance().mHandler;
        mHandler.removeCallbacks(timeoutTask);
    }

    /**
     * Called for each reply, where done marks a completed sector. A reply counts only if it
     * matches the head request. A matching reply restarts the timeout whether or not it is
     * finished, and a finished one also resets retries and advances the queue.
     */
    public void handler(String mac, int sectorId, boolean done)
    {
        if(!running) return;
        PlLog.d(TAG,"handler "+mac+", "+sectorId+", "+done);
        if(broadcastingInfo && sectorId == 0 && done)
        {
            // Each sector-0 reply in broadcast mode extends the wait, and broadcast mode lasts
            // until no device entry still lists sector 0.
            reStartTimer();
            broadcastGetDevicesInfoHandler(mac);
            if(getDevicesInfoNum() != 0)
            {
                return;
            }
            broadcastingInfo = false;
            PlLog.d(TAG,"gBroadcastForDeviceInfo end");
            if(devEntries.size() == 0 && meshEntries.size() == 0){
                finish();
                return;
            }else{
                process();
            }
        }
        // Device entries are matched before mesh entries, the same order process uses to pick a
        // request.
        if(devEntries.size() > 0 && devEntries.get(0).sectors.size() > 0
                && mac.equals(devEntries.get(0).mac)
                && sectorId == devEntries.get(0).sectors.get(0).sectorId)
        {
            reStartTimer();
            if(done)
            {
                PlLog.d(TAG,"dev finish "+devEntries.get(0).mac+", "+devEntries.get(0).sectors.get(0).sectorId);
                retryCount = 0;
                // removeOne returns true only after finish has run, so process is skipped once all
                // work is done.
                if(!removeOne())
                    process();
            }
        }
        else if(meshEntries.size() > 0 && mac.equals(meshEntries.get(0).mac)
                && sectorId == meshEntries.get(0).sectorId)
        {
            reStartTimer();
            if(done)
            {
                PlLog.d(TAG,"mesh finish "+meshEntries.get(0).mac+", "+meshEntries.get(0).sectorId);
                retryCount = 0;
                if(!removeOne())
                    process();
            }
        }
    }

    /**
     * Queues reported sectors whose version differs in either direction from the stored one, or
     * that are not stored at all; a null or empty report queues nothing. Example: stored {1:v2,
     * 2:v5} and reported {1:v2, 2:v6, 3:v1} queue sectors 2 and 3.
     */
    public void devCheck(String mac, String vaddr, List<SectorInfo> sectors)
    {
        if(sectors == null || sectors.size() == 0)  return;
        List<StorageManager.StorageSector> devSectors = StorageManager.getInstance().getDeviceStorages(mac);
        DevEntry devEntry = new DevEntry();
        devEntry.mac = mac;
        devEntry.vaddr = vaddr;
        // With no local storage for this device, every reported sector is queued, and the
        // SectorInfo objects are shared with the caller's list.
        if(devSectors == null)
        {
            devEntry.sectors.addAll(sectors);
            devEntries.add(devEntry);
            if(MeshService.getInstance().API_get_list().size() == MeshService.device_num - 1)
            {
                PlLog.d(TAG,"check dev null "+devEntries.size()+", "+devEntry.sectors.size());
                printDevs();
            }
            return;
        }

        for(int i = 0; i < sectors.size(); i ++)
        {
            boolean match = false;
            for(int j = 0; j < devSectors.size(); j ++)
            {
                if(sectors.get(i).sectorId == devSectors.get(j).sid)
                {
                    match = true;
                    if(sectors.get(i).version != devSectors.get(j).version)
                    {
                        SectorInfo sector = new SectorInfo();
                        sector.sectorId = sectors.get(i).sectorId;
                        sector.version = sectors.get(i).version;
                        devEntry.sectors.add(sector);
                    }
                    break;
                }
            }
            if(!match)
            {
                SectorInfo sector = new SectorInfo();
                sector.sectorId = sectors.get(i).sectorId;
                sector.version = sectors.get(i).version;
                devEntry.sectors.add(sector);
            }
        }

        // A device with nothing to fetch is not queued.
        if(devEntry.sectors.size() > 0)
        {
            devEntries.add(devEntry);
        }
        if(MeshService.getInstance().API_get_list().size() == MeshService.device_num - 1)
        {
            PlLog.d(TAG,"check dev "+devEntries.size()+", "+devEntry.sectors.size());
            printDevs();
        }
    }

    /**
     * Unlike devCheck, only strictly newer versions are queued, and sectors must not be null. The
     * caller's list is changed: sectors already queued are removed from it, and a newer version
     * raises the queued entry's version but keeps its original mac and vaddr.
     */
    public void meshCheck(String mac,String vaddr,List<SectorInfo> sectors)
    {
        List<StorageManager.StorageSector> mSectors = StorageManager.getInstance().getMeshStorages();
        for(int i = 0; i < sectors.size(); i ++)
        {
            for(int j = 0; j < meshEntries.size(); j ++)
            {
                if(sectors.get(i).sectorId == meshEntries.get(j).sectorId)
                {
                    if(sectors.get(i).version > meshEntries.get(j).version)
                    {
                        meshEntries.get(j).version = sectors.get(i).version;
                        sectors.remove(i);i--;
                    }
                    else
                    {
                        sectors.remove(i);i--;
                    }
                    break;
                }
            }
        }

        // Remaining sectors are queued from this node when they are absent locally or newer than
        // the stored copy; with stored version 4, a reported 5 is queued and a reported 4 is not.
        for(int i = 0; i < sectors.size(); i ++)
        {
            boolean match = false;
            for(int j = 0; j < mSectors.size(); j ++)
            {
                if(sectors.get(i).sectorId == mSectors.get(j).sid)
                {
                    match = true;
                    if(sectors.get(i).version > mSectors.get(j).version)
                    {
                        MeshEntry meshEntry = new MeshEntry();
                        meshEntry.mac = mac;
                        meshEntry.vaddr = vaddr;
                        meshEntry.sectorId = sectors.get(i).sectorId;
                        meshEntry.version = sectors.get(i).version;
                        meshEntries.add(meshEntry);
                    }
                    break;
                }
            }
            if(!match)
            {
                MeshEntry meshEntry = new MeshEntry();
                meshEntry.mac = mac;
                meshEntry.vaddr = vaddr;
                meshEntry.sectorId = sectors.get(i).sectorId;
                meshEntry.version = sectors.get(i).version;
                meshEntries.add(meshEntry);
            }
        }
        if(MeshService.getInstance().API_get_list().size() == MeshService.device_num - 1)
        {
            PlLog.d(TAG,"check mesh "+meshEntries.size()+", "+sectors.size());
            printMesh();
        }
    }

    /**
     * Replaces the previous remote list, which reorganize reads on the next start.
     */
    public void remoteCheck(List<SectorInfo> sectors)
    {
        PlLog.d(TAG,"remoteCheck "+sectors.size());
        remoteSectors.clear();
        remoteSectors.addAll(sectors);
    }

    /**
     * A mesh entry whose sector the remote list holds at an equal or higher version is redirected
     * to the parent device, but only if MeshService knows that device. Each remote sector is
     * removed by the first entry it redirects, so it serves only one entry.
     */
    private void reorganize()
    {
        for(int i = 0; i < meshEntries.size(); i ++)
        {
            for(int j = 0; j < remoteSectors.size(); j ++)
            {
                if(meshEntries.get(i).sectorId == remoteSectors.get(j).sectorId
                        && meshEntries.get(i).version <= remoteSectors.get(j).version)
                {
                    byte [] vAddr = new byte[4];
                    // The parent address is written into 4 bytes, and their hex form becomes the
                    // redirected entry's vaddr.
                    Util.int2byte(MeshService.getInstance().getParentVaddr(),vAddr,0);
                    DeviceBean deviceBean = MeshService.getInstance().getDeviceBean(vAddr);
                    if(deviceBean != null)
                    {
                        meshEntries.get(i).vaddr = Util.byte2HexStr(vAddr);
                        meshEntries.get(i).mac = deviceBean.btAddrStr;
                        PlLog.d(TAG,"sync use remote "+meshEntries.get(i).sectorId);
                        remoteSectors.remove(j);
                        break;
                    }
                }
            }
        }
        Collections.sort(meshEntries);//mesh entry sector Id from big to small
    }

    /**
     * Appends a mesh sector to fetch during an active run, unless that sectorId is already queued.
     * The source is the parent device when it supports storage, otherwise the first device in
     * API_get_list that does. If there is no parent DeviceBean, nothing is queued. The list is not
     * re-sorted, so the new entry goes after those sorted by start.
     */
    public void addSyncMesh(int sectorId)
    {
        if(!running) return;

        PlLog.d(TAG,"addSyncMesh " + sectorId);
        MeshEntry meshEntry = new MeshEntry();
        meshEntry.sectorId = sectorId;
        for(int i = 0; i < meshEntries.size(); i ++)
        {
            if(sectorId == meshEntries.get(i).sectorId) return;
        }

        byte [] vAddr = new byte[4];
        Util.int2byte(MeshService.getInstance().getParentVaddr(),vAddr,0);

        DeviceBean deviceBean = MeshService.getInstance().getDeviceBean(vAddr);

        if(deviceBean != null)
        {
            if(deviceBean.supportStorage)
            {
                meshEntry.mac = deviceBean.btAddrStr;
                meshEntry.vaddr = Util.byte2HexStr(deviceBean.vAddr);
                meshEntries.add(meshEntry);
                return;
            }
            List<DeviceBean> deviceBeans = MeshService.getInstance().API_get_list();
            for(int j = 0; j < deviceBeans.size(); j ++)
            {
                if(deviceBeans.get(j).supportStorage)
                {
                    meshEntry.mac = deviceBeans.get(j).btAddrStr;
                    meshEntry.vaddr = Util.byte2HexStr(deviceBeans.get(j).vAddr);
                    meshEntries.add(meshEntry);
                    return;
                }
            }
            PlLog.e(TAG,"addSyncMesh get supportStorage err");
        }

    }

    /**
     * Sends the request for the head item without dequeuing it. useBle chooses the address form:
     * the vaddr hex bytes over BLE, otherwise the mac passed through hexStringToBytesInv.
     */
    private void process()
    {
        boolean useBle = MeshService.getInstance().getDataTransmitByBLE();
        if(!running) return;
        if(devEntries.size() > 0 && devEntries.get(0).sectors.size() > 0)
        {
            PlLog.d(TAG,"process dev "+devEntries.get(0).mac+", "+devEntries.get(0).sectors.get(0).sectorId);
            Storage.getInstance().getSidData(
                    useBle?Util.hexStringToBytes(devEntries.get(0).vaddr):
                    Util.hexStringToBytesInv(devEntries.get(0).mac),
                    devEntries.get(0).mac,devEntries.get(0).sectors.get(0).sectorId);
            reStartTimer();
        }
        else if(meshEntries.size() > 0)
        {
            PlLog.d(TAG,"process mesh "+meshEntries.get(0).mac+", "+meshEntries.get(0).sectorId);
            Storage.getInstance().getSidData(
                    useBle?Util.hexStringToBytes(meshEntries.get(0).vaddr):Util.
                            hexStringToBytesInv(meshEntries.get(0).mac),
                    meshEntries.get(0).mac,meshEntries.get(0).sectorId);
            reStartTimer();
        }
    }

    /**
     * Drops the item that process last requested: the head device's first sector or, with no
     * device work, the head mesh entry. Returns true only when this emptied both queues and finish
     * ran; otherwise callers go on to process.
     */
    private boolean removeOne()
    {
        if(devEntries.size() > 0 && devEntries.get(0).sectors.size() > 0)
        {
            devEntries.get(0).sectors.remove(0);
            if(devEntries.get(0).sectors.size() == 0)
            {
                devEntries.remove(0);
                if(devEntries.size() == 0 && meshEntries.size() == 0)
                {
                    finish();
                    return true;
                }
            }
        }
        else if(meshEntries.size() > 0)
        {
            meshEntries.remove(0);
            if(meshEntries.size() == 0)
            {
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Each call replaces any pending timeout with a new 5000 ms one, so the wait is measured from
     * the last progress.
     */
    private void reStartTimer()
    {
        if (mHandler==null) mHandler = MeshService.getInstance().mHandler;
        mHandler.removeCallbacks(timeoutTask);
        mHandler.postDelayed(timeoutTask,5000);
    }

    /**
     * Leaving broadcast mode here makes a stalled broadcast continue with per-entry requests.
     * Retries happen while retryCount is 0, 1 or 2. On the fourth timeout the head is reported
     * with 2 and skipped, and the next entry gets its retries afresh.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            broadcastingInfo = false;
            if(3 > retryCount)
            {
                PlLog.e(TAG,"timeout ");
                retryCount++;
                // Nothing was removed, so process sends the same head request again.
                process();
            }
            else
            {
                String tmp = "";
                if(devEntries.size() > 0)
                {
                    tmp = devEntries.get(0).mac + ", " + devEntries.get(0).sectors.get(0).sectorId;
                }
                PlLog.e(TAG,"fail "+tmp);
                retryCount = 0;
                if(MeshService.getInstance().mCallback!=null)
                {
                    MeshService.getInstance().mCallback.onStorageUpdate(2);
                }
                // The failed head is dropped just as a completed one would be, and the run
                // continues with the next item.
                if(!removeOne())
                    process();
            }
        }
    };

    /**
     * Ends the run, cancels the pending timeout and reports 1 to the callback if one is set.
     */
    private void finish()
    {
        PlLog.d(TAG,"finish");
        running = false;
        if (mHandler==null) mHandler = MeshService.getInstance().mHandler;
        mHandler.removeCallbacks(timeoutTask);
        if(MeshService.getInstance().mCallback!=null)
        {
            MeshService.getInstance().mCallback.onStorageUpdate(1);
        }
    }

    /**
     * Counts device entries that list sector 0, at most once each: entries [0,3], [2] and [0] give
     * 2.
     */
    private int getDevicesInfoNum()
    {
        int number = 0;
        for(int i = 0; i < devEntries.size(); i ++)
        {
            for(int j = 0; j < devEntries.get(i).sectors.size(); j ++)
            {
                if(devEntries.get(i).sectors.get(j).sectorId == 0)
                {
                    number ++;
                    break;
                }
            }
        }
        PlLog.d(TAG,"getDevicesInfoNum "+number);
        return number;
    }

    /**
     * Removes sector 0 from the first entry with this mac and drops the entry if that leaves it
     * empty, which keeps every queued entry non-empty. Replies from macs not in the queue change
     * nothing.
     */
    private void broadcastGetDevicesInfoHandler(String mac)
    {
        for(int i = 0; i < devEntries.size(); i ++)
        {
            if(mac.equals(devEntries.get(i).mac))
            {
                for(int j = 0; j < devEntries.get(i).sectors.size(); j ++)
                {
                    if(devEntries.get(i).sectors.get(j).sectorId == 0)
                    {
                        devEntries.get(i).sectors.remove(j);
                        if(devEntries.get(i).sectors.size() == 0)
                        {
                            devEntries.remove(i);
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    private void printDevs()
    {
        for(int i = 0; i < devEntries.size(); i ++)
        {
            String tmp = "";
            for(int j = 0; j < devEntries.get(i).sectors.size(); j ++)
            {
                tmp += ("[" + devEntries.get(i).sectors.get(j).sectorId + ", "
                        + devEntries.get(i).sectors.get(j).version + "] ");
            }
            PlLog.d(TAG,"dev "+ devEntries.get(i).mac + tmp);
        }
    }

    private void printMesh()
    {
        for(int i = 0; i < meshEntries.size(); i ++)
        {
            PlLog.d(TAG,"mesh " + "[" + meshEntries.get(i).mac + ", "
                    + meshEntries.get(i).sectorId + ", "
                    + meshEntries.get(i).version + "]");
        }
    }
}
