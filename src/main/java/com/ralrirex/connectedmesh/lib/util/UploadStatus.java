/*
 * Filters mesh commands by opcode and reports the ones that pass to the MeshService callback. The
 * target of the command picks the all-devices, group or single-device callback. Commands seen from
 * other devices and commands sent locally through localControl both end there. Nothing is reported
 * while the callback is null.
 */
package com.ralrirex.connectedmesh.lib.util;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.ArrayList;
import java.util.List;

public class UploadStatus {
    private static final String TAG = "UploadStatus";
    private static UploadStatus sInstance = new UploadStatus();

    public static UploadStatus getInstance() {
        return sInstance;
    }


    /**
     * A command to all units is reported only for an opcode in the upload list; a command to a
     * single unit is also reported for a status opcode. Example: opcode 782 sent to one unit
     * passes, but the same opcode sent to all units is dropped.
     */
    public void recvNoGroupCmdFromOtherDevice(String btAddr, short unit, boolean toAllUnits, short opcode, byte[] paras)
    {
        if(toAllUnits)
        {
            if(!isOpcodeNeedUpload(opcode)) return;
        }
        else {
            if(!isOpcodeNeedUpload(opcode) && !isOpcodeStatus(opcode)) return;
        }

        if(MeshService.getInstance().mCallback == null) return;

        if(toAllUnits)
        {
            MeshService.getInstance().mCallback.cmdToAllChangeStatus(opcode, paras);
        }
        else
        {
            MeshService.getInstance().mCallback.cmdToDeviceChangeStatus(btAddr, unit, opcode, paras);
        }
    }

    /**
     * Group commands are checked against the upload list only, and the group id list is passed on
     * as received.
     */
    public void recvGroupCmdFromOtherDevice(List<Integer> groupIds, short opcode, byte[] paras)
    {
        if(!isOpcodeNeedUpload(opcode)) return;

        if(MeshService.getInstance().mCallback == null) return;

        MeshService.getInstance().mCallback.cmdToGroupsChangeStatus(groupIds, opcode, paras);
    }

    /**
     * Reports only results equal to 0. A group send is reported as a one-element group list, with
     * the byte masked so a group id of 0xFF gives 255 rather than -1.
     */
    public void localControl(byte[] meshAddr, int unit_id, short opcode, byte[] paras, byte result, boolean group_ctrl, byte group_id)
    {
        if(result != 0) return;

        if(!isOpcodeNeedUpload(opcode)) return;

        if(MeshService.getInstance().mCallback == null) return;

        if(group_ctrl)
        {
            List<Integer> groups = new ArrayList<>();
            groups.add(group_id&0xff);
            MeshService.getInstance().mCallback.cmdToGroupsChangeStatus(groups, opcode, paras);
        }
        else
        {
            // A 4-byte address equal to the mesh broadcast address, or a 6-byte one equal to the
            // broadcast MAC, is reported as a command to all; any other address is looked up as
            // one device.
            if(meshAddr != null && (meshAddr.length == 4 && Util.byte_equal(meshAddr, MeshService.broadcast_addr, 0, 4)
                    || meshAddr.length == 6 && Util.byte_equal(meshAddr, MeshService.broadcast_mac_addr, 0, 6)))
            {
                MeshService.getInstance().mCallback.cmdToAllChangeStatus(opcode, paras);
            }
            else
            {
                DeviceBean deviceBean = MeshService.getInstance().getDeviceBean(meshAddr);
                // Nothing is reported when the device is not found or when isUnitsMode returns
                // true for this unit id.
                if (deviceBean != null && !MeshService.getInstance().isUnitsMode(unit_id)) {
                    MeshService.getInstance().mCallback.cmdToDeviceChangeStatus(deviceBean.btAddrStr, (short) unit_id, opcode, paras);
                }
            }
        }
    }

    /**
     * Opcodes that are reported on every path.
     */
    private boolean isOpcodeNeedUpload(short opcode)
    {
        switch (opcode) {
            case 779:
            case 780:
            case 783:
            case 784:
            case 791:
            case 792:
            case 794:
            case 795:
            case 802:
            case 803:
            case 805:
            case 806:
            case 833:
            case 834:
            case 837:
            case 838:
            case 840:
            case 841:
            case 843:
            case 844:
            case 846:
            case 847:
            case 865:
            case 866:
            case 869:
            case 870:
            case 872:
            case 873:
            case 875:
            case 876:
            case 913:
            case 914:
            case 923:
            case 924:
            case 926:
            case 927:
            case 935:
            case 936:
            case 977:
            case 978:
                return true;
            default:
                return false;
        }
    }

    /**
     * Extra opcodes that are reported only for commands from other devices addressed to a single
     * unit.
     */
    private boolean isOpcodeStatus(short opcode)
    {
        switch (opcode) {
            case 782:
            case 836:
            case 868:
            case 916:
            case 980:
                return true;
            default:
                return false;
        }
    }
}
