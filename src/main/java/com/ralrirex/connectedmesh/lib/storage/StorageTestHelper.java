/*
 * Dumps Storage contents to the debug log and pushes fixed sample values through Storage's write
 * calls. printDeviceInfo reads the theme and mesh type, then the name, unit names, switch groups
 * and button names for one address, then the shared group, scene and low-power device lists,
 * printing the lists through the two list printers. The write helpers store a device name, a group
 * name and a low-power device record, and startPingCheck begins StoragePingCheck. No state is kept
 * beyond the eagerly built singleton.
 */
package com.ralrirex.connectedmesh.lib.storage;

import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.List;

public final class StorageTestHelper {

    private static StorageTestHelper sInstance = new StorageTestHelper();
    private static final String TAG = "StorageTest";

    private static StorageTestHelper getInstance() {
        return sInstance;
    }

    /**
     * Logs each entry as its id and name; the list must be non-null.
     */
    private static void printNames(String name, List<Storage.Name> nameList) {
        for (int i = 0; i < nameList.size(); i++) PlLog.d(TAG, name + " [" + nameList.get(i).id + "] " + nameList.get(i).name);
    }

    /**
     * Logs the count first, then the index, MAC, group and name of each low-power device.
     */
    private static void printLowPowerDevices(String name, List<Storage.LowPowerDevice> deviceList) {
        PlLog.d(TAG, "printLowpowerDevices " + deviceList.size());
        for (int i = 0; i < deviceList.size(); i++) PlLog.d(TAG, i + ", " + name + " [" + deviceList.get(i).mac + "] " + deviceList.get(i).group + ", " + deviceList.get(i).name);
    }

    private void printDeviceInfo(String deviceBtAddr){
        PlLog.d(TAG, "theme " + Storage.getInstance().getTheme() + ", meshType: " + Storage.getInstance().getMeshType());

        PlLog.d(TAG, "device name " + Storage.getInstance().getDeviceName(deviceBtAddr));
        printNames("unitNames",Storage.getInstance().getUnitName(deviceBtAddr));

        PlLog.d(TAG, "SwGroups " + Util.byte2HexStr(Storage.getInstance().getSwGroups(deviceBtAddr)));
        printNames("SwBtnName", Storage.getInstance().getSwBtnName(deviceBtAddr));

        printNames("groupNames", Storage.getInstance().getGroupNames());
        printNames("sceneNames", Storage.getInstance().getSceneNames());

        List<Storage.LowPowerDevice> lowpowerList = Storage.getInstance().getLowPowerDevices();
        PlLog.d(TAG, "lowpower " + lowpowerList.size());
        printLowPowerDevices("lowPowerDevices", lowpowerList);
    }

    private static void storeTestDeviceName(byte[] mVAddr, String btAddr) {
        Storage.getInstance().storeDeviceName(mVAddr, btAddr, Util.toUtf8("123"));
    }
    private static void testSetGroupName(boolean reliable) {
        byte type = 0;
        byte id = 0;

        // These bounds run the body once, with id 0; raising the upper bound writes consecutive
        // ids 300 ms apart.
        for (int i = 0; i <= 0; i++) {
            // reliable selects -128 and otherwise -127, the same pair passed to setLowpowerDevice.
            type = (reliable ? (byte) -128 : (byte) -127);
            id = (byte) (i & 255);

            Storage.getInstance().setGroupName(type, id, Util.toUtf8("组测试示例名称0"));
            Util.sleep(300);
        }
    }

    private static void testSetLowpowerDevice(boolean reliable) {
        // The numeric fields get the distinct values 1 to 6, against a fixed MAC address.
        short PINCode = 1;
        byte offProtTimeM = 2;
        byte period = 3;
        short fullEnerg = 4;
        short currentEnerg = 5;
        byte vType = 6;
        byte[] name = Util.toUtf8("低功耗");

        Storage.getInstance().setLowpowerDevice(
                (reliable ? (byte) -128 : (byte) -127),
                "F0:AC:D7:11:22:33",
                PINCode, offProtTimeM, period, fullEnerg, currentEnerg, vType, name);
    }

    private static void startPingCheck() {
        StoragePingCheck.getInstance().start();
    }

    /**
     * Same write as storeTestDeviceName, but reached through an instance.
     */
    private void storeTestDeviceNameInstance(byte[] mVAddr, String btAddr) {
        Storage.getInstance().storeDeviceName(mVAddr, btAddr, Util.toUtf8("123"));
    }

}
