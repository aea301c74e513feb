/*
 * Holds pending storage commands for device sectors, plus one mesh command, so they can be sent
 * again. updateDevCmd adds or drops device commands, and reSendDevice repeats a queued one through
 * Storage.storeDevice. reSendMesh rebuilds a mesh sector on one node from local storage when the
 * request matches meshCmd. reSendMeshVersionExceed rebuilds a sector on every node by broadcast
 * and then raises the high 16 bits of its version.
 */
package com.ralrirex.connectedmesh.lib.storage;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

public final class StorageResend {

    private static final String TAG = "StorageResend";
    private static StorageResend instance = new StorageResend();
    public static StorageResend getInstance()
    {
        return instance;
    }

    private List<DeviceCommand> pendingDevCmds = new ArrayList<DeviceCommand>();
    /**
     * Only one mesh command is held; reSendMesh clears its mac after acting, so the same request
     * does not match again.
     */
    DeviceCommand meshCmd = new DeviceCommand();

    public static final class DeviceCommand {
        /**
         * Starts as an empty string, so the equals calls made on stored entries never meet a null
         * mac.
         */
        String mac = "";
        String vaddrHex;
        int sectorId;
        String data;
        int index;
        byte flags;
        int resendCount;
    }

    /**
     * With add false, removes the first command with the same mac and sectorId, whatever its
     * index. With add true, drops queued commands matching mac, sectorId and index, then appends
     * cmd, so one sector can hold commands for several indexes.
     */
    public synchronized void updateDevCmd(boolean add,DeviceCommand cmd)
    {
        if(!add)
        {
            for(int i = 0; i < pendingDevCmds.size(); i ++)
            {
                if(pendingDevCmds.get(i).mac.equals(cmd.mac)
                        && pendingDevCmds.get(i).sectorId == cmd.sectorId)
                {
                    pendingDevCmds.remove(i);
                    break;
                }
            }

        }
        else {
            for(int i = 0; i < pendingDevCmds.size(); i ++)
            {
                if(pendingDevCmds.get(i).mac.equals(cmd.mac)
                        && pendingDevCmds.get(i).sectorId == cmd.sectorId
                        && pendingDevCmds.get(i).index == cmd.index)
                {
                    pendingDevCmds.remove(i);
                }
            }
            pendingDevCmds.add(cmd);
        }
        PlLog.d(TAG,"addRemoveDevCmd "+add+", "+cmd.mac+", "+cmd.sectorId+", "+pendingDevCmds.size());
    }

    /**
     * Not synchronized with updateDevCmd. An index error from the list shrinking during the scan
     * is logged and treated as no match. The queued object itself is returned, so changes to it
     * affect the queue.
     */
    public DeviceCommand getDeviceCmd(String remoteMac,int sectorId)
    {
        try {
            for (int i = 0; i < pendingDevCmds.size(); i++) {
                if (pendingDevCmds.get(i).mac.equals(remoteMac) && pendingDevCmds.get(i).sectorId == sectorId) {
                    return pendingDevCmds.get(i);
                }
            }
        }catch(IndexOutOfBoundsException e)
        {
            PlLog.d(TAG,"getDeviceCmd exception");
        }
        return null;
    }

    /**
     * Re-sends the first queued command for this device sector with its stored vaddr, index, flags
     * and data. resendCount grows on the queued entry, and no limit is applied here.
     */
    public void reSendDevice(String mac,int sectorId)
    {
        DeviceCommand cmd = getDeviceCmd(mac,sectorId);
        if(cmd != null)
        {
            PlLog.w(TAG,"reSendDevice " + mac +", "+sectorId);
            Storage.getInstance().storeDevice(Util.hexStringToBytes(cmd.vaddrHex),cmd.mac,cmd.sectorId,
                    cmd.index,cmd.flags,Util.hexStringToBytes(cmd.data),false);
            cmd.resendCount ++;
        }
    }

    /**
     * Acts only when meshCmd matches. Clearing its mac afterwards makes this fire once per stored
     * command. Sends storageSet, then every packet in dataList order, then a version request. With
     * no stored sector only storageSet is sent.
     */
    public void reSendMesh(String preMac, byte [] vAddr, int sectorId)
    {
        if(preMac.equals(meshCmd.mac) && sectorId == meshCmd.sectorId)
        {
            PlLog.w(TAG,"reSendMesh " + preMac +", "+sectorId);
            StorageManager.StorageSector sector = StorageManager.getInstance().getMeshStorage(sectorId);
            // The node's copy of the sector is deleted before the packets are added again.
            MeshService.getInstance().storageSet(vAddr,(byte) sectorId,(byte) 0,
                    Storage.StorageSetTypeDelAll,(short)0,0,null,(byte)0);
            if(sector == null)
            {
                meshCmd.mac = "";
                return;
            }
            // the last packet carries the high bit to mark the end of the sector data
            for(int i = 0; i < sector.dataList.size(); i ++)
            {
                if(i == sector.dataList.size() - 1)
                {
                    Storage.getInstance().storeMesh(vAddr, sectorId, sector.dataList.get(i).vid, Storage.StorageSetTypeAdd, Util.hexStringToBytes(sector.dataList.get(i).data), Storage.OUTPUT_TYPE_DATA);
                }
                else {
                    Storage.getInstance().storeMesh(vAddr, sectorId, sector.dataList.get(i).vid, (byte) Util.clearBit(Storage.StorageSetTypeAdd, Storage.STORAGE_SET_CHECK_CRC_BIT), Util.hexStringToBytes(sector.dataList.get(i).data), Storage.OUTPUT_TYPE_DATA);
                }
            }
            Storage.getInstance().getVersion(vAddr, preMac, sectorId);
            meshCmd.mac = "";
        }
    }

    /**
     * Static, and it addresses broadcast_addr, so every node gets the delete and the re-add. The
     * delete is sent even when no local sector exists.
     */
    public static void reSendMeshVersionExceed(int sectorId,int vid, byte type,byte [] data)
    {
        PlLog.w(TAG,"reSendMeshVersionExceed "+sectorId);
        StorageManager.StorageSector sector = StorageManager.getInstance().getMeshStorage(sectorId);
        MeshService.getInstance().storageSet(MeshService.broadcast_addr,(byte)sectorId,(byte)0,
                Storage.StorageSetTypeDelAll, (short) 0, 0,null,(byte)0);

        if(sector == null)
        {
            PlLog.e(TAG,"reSendMeshVersionExceed storage null");
            return;
        }

        // The local version is set to 0 before getMeshCrc receives the incoming sectorId, type,
        // vid and data.
        sector.version = 0;
        StorageManager.getInstance().getMeshCrc(sectorId,type,vid,data);
        for(int i = 0; i < sector.dataList.size(); i ++)
        {
            if(i == sector.dataList.size() - 1)
            {
                Storage.getInstance().storeMesh(MeshService.broadcast_addr, sectorId, sector.dataList.get(i).vid,
                        Storage.StorageSetTypeAdd, Util.hexStringToBytes(sector.dataList.get(i).data), Storage.OUTPUT_TYPE_DATA);
            }
            else {
                Storage.getInstance().storeMesh(MeshService.broadcast_addr, sectorId, sector.dataList.get(i).vid,
                        (byte) Util.clearBit(Storage.StorageSetTypeAdd, Storage.STORAGE_SET_CHECK_CRC_BIT), Util.hexStringToBytes(sector.dataList.get(i).data), Storage.OUTPUT_TYPE_DATA);
            }
        }
        // Raises the high 16 bits of the version by one, for example from 4 to 5; the short cast
        // wraps 32767 around to -32768.
        Storage.getInstance().setVersionHigh16(sectorId,(short)(Storage.getInstance().getVersionH16(sectorId)+1));
    }
}
