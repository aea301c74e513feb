/*
 * Receives events from the mesh library. Every method has an empty default body, so a subclass
 * overrides only the events it needs and the rest are dropped. onAutoOnCheckDynamic is the one
 * method with a result and answers false unless overridden. MeshJoinMethod reaches an instance
 * through MeshService.getInstance().mCallback, checking it for null before each call. It reports
 * join detection through onJoinMethodAutoSelect: progress 5 at start, 35 and 65 on retries and 100
 * at the end, then status 2 with 0 or status 3 with a failure count of 3.
 */
package com.ralrirex.connectedmesh.lib;

import android.bluetooth.BluetoothDevice;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.util.List;

/**
 * Declared abstract with no abstract methods, so new MeshCallback() does not compile, but an empty
 * anonymous subclass, new MeshCallback() {}, does and ignores every event.
 */
public abstract class MeshCallback {
    public void onLogDataFinish(){}

    public void onPlLogData(String line){}

    public void onBluetoothAdapterChanged(int state){}

    public void onMeshStatusChanged(int status, String message){}

    public void onAdvertiseCallback(int status){}

    public void onConnectableDeviceFound(BluetoothDevice device, int rssi){}

    public void onDiscoverableDeviceFound(BluetoothDevice device, int rssi, int flags, int type, int dupLevel, byte[] rawData){}

    public void onNearByDeviceFound(BluetoothDevice device, int rssi, int flags, int type, int dupLevel){}

    public void onLowPowerDeviceFound(String deviceName, int rssi, int flags, int type, int dupLevel, int batteryVoltage, int batteryLevel, int batteryEstimate){}

    public void onMeshDeviceFound(BluetoothDevice device, int rssi, String type, String mac, int status, byte[] rawData){}

    /**
     * onDbgInfo is overloaded on MeshFunc.DbgInfo and DeviceBean. Java picks the overload from the
     * argument's static type at the call site, so overriding one form does not receive events
     * delivered through the other.
     */
    public void onDbgInfo(MeshFunc.DbgInfo dbgInfo){}

    public void onDbgInfo(DeviceBean dbgInfo){}

    public void onFingerPrintStatus(String fingerPrint){}

    /**
     * The same applies here: an override of the one-argument onDataGenerated is not run for calls
     * that also pass an address, and the reverse holds too.
     */
    public void onDataGenerated(byte[] data){}

    public void onDataGenerated(byte[] data, String address){}

    /**
     * sourceAddr is a signed Java byte, so an address of 200 arrives as -56; read it as
     * (sourceAddr & 0xFF) to get the 0 to 255 value. The same holds for every byte parameter
     * below.
     */
    public void onDataReceived(byte sourceAddr, byte[] data, boolean flag){}

    /**
     * cmdId and sourceAddress are signed shorts: 0xC000 arrives as -16384, and (cmdId & 0xFFFF)
     * recovers 49152. The bare return leaves the default a no-op like the rest.
     */
    public void cmdToDeviceChangeStatus(String address, short cmdId, short sourceAddress, byte[] data) {
        return;
    };

    public void cmdToGroupsChangeStatus(List<Integer> groupIds, short cmdId, byte[] data) {
        return;
    };

    public void cmdToAllChangeStatus(short cmdId, byte[] data) {
        return;
    }


    /**
     *
     * @param joinStatus    0 --> 表示自动检测
     *                      1 --> detect in progress
     *                      2 --> join success
     *                      3 --> join fail
     * @param value         1~100:progress    detect retryCount:failed
     */
    public void onJoinMethodAutoSelect(int joinStatus, int value){}

    public void onHomeidDeviceFound(String homeId,int rssi){}

    public void onHomeidFound(String name, String homeIdHex, String addrHex) {}

    public void onHomeidShareRecv(String homeId){}

    public void onHomeidShareSendResult(String homeId,int result){}

    public void onSettingRssiGot(String deviceName, int rssi){}


    public void onOutOfRssiLimitDeviceFound(String type, String deviceName, int value, int rssiLimit, int cnt, int maxCnt){}

    public void onDayNightStatus(byte sourceAddr, byte[] uuid, byte mode, int modeAddr, int widthSecs, int intensityCoarse, int intensityFine, int cycleSecs, int maxSunriseTimeSecs){}

    public void onMeshStorageSetResult(int retCode, int volumeAll, int volumeFree){}

    public void onDeviceStorageSetResult(int retCode, String deviceName, int volumeAll, int volumeFree){}

    public void onMeshSwitchResult(String meshName, byte country, int retMode){}

    public void onAutoOn(int event, byte[] origin){}

    /**
     * The default reads neither argument and answers false for every event. A subclass that needs
     * true for some events must override this and decide per event.
     */
    public boolean onAutoOnCheckDynamic(int event, byte[] origin){ return false;}


    public void onDeviceAddStatus(String meshName, int result){}

    public void onStorageUpdate(int event){}

    // 通道配置
    public void onChannelConfigStatus(byte sourceAddr, byte[] uuid, int Number, int config, List<MeshFunc.ChannelConfigParameter> cpl){}

    /**
     * Lists are handed over as java.util.List, and the default never reads them. An override
     * should treat their concrete type and mutability as the caller's choice.
     */
    public void onScheduleList(byte sourceAddr, byte[] uuid, int offset, List<MeshFunc.ScheduleParameter> cpl){}

    public void onScheduleStatus(byte sourceAddr, byte[] uuid, byte retCode){}

    public void onTimeStatus(byte sourceAddr, byte[] uuid, byte valid, int sec, int min, int hour, int date, int month, int year, int week, int offset, int source){}

    public void onSensorDataReceived(byte sourceAddr, byte[] uuid, byte bitFlags, byte[] params){}

    public void onDynamicStatus(byte sourceAddr,byte[] uuid,byte bitFlags,byte actMode,byte actRate,int actRepeat,int onTimeMs,int offTimeMs,int pauseTimeMs,int bitArrayS8,int cycleTimesW16){}

    public void onBatteryCacheStatus(byte sourceAddr,byte[] uuid,byte[] paramData){}

    public void onProvisionDeviceCapbility(int elemNum, int algorithms, int pubKeyType){};

    public void onLightDefaultTransitionTimeChanged(byte sourceAddr,byte[] uuid,byte timeSteps, int steps){};

    /**
     * These device hooks share the same leading sourceAddr, uuid and deviceId arguments, so one
     * helper in a subclass can decode all of them the same way.
     */
    public void onDeviceMeshChanged(byte sourceAddr,byte[] uuid,byte deviceId){};
    public void onMeshNameChanged(byte sourceAddr,byte[] uuid, byte deviceId, String newName){};
    public void onDeviceNameChanged(byte sourceAddr,byte[] uuid, byte deviceId, String newName){};
    public void onDeviceExited(byte sourceAddr,byte[] uuid, byte deviceId){};
    public void onDeviceRebooted(byte sourceAddr,byte[] uuid, byte deviceId){};
    public void onDeviceDeleted(byte sourceAddr,byte[] uuid, byte deviceId){};
    public void onGroupNameChanged(byte sourceAddr,byte[] uuid, byte deviceId, int index, String newName){};

    public void onUnitNameChanged(byte sourceAddr,byte[] uuid, byte deviceId, int index, String newName){};

    /**
     * groupMask is a signed byte, and bit 7 makes it negative. Testing bits with (groupMask & (1
     * << n)) != 0 for n from 0 to 7 works regardless of sign.
     */
    public void onGroupStatus(byte sourceAddr,byte[] uuid, byte deviceId, byte groupMask, DeviceBean deviceBean){};

    /**
     * min and max are signed shorts: a value of 40000 reads as -25536 unless masked with 0xFFFF.
     */
    public void onLightnessRangeChanged(byte sourceAddr,byte[] uuid, byte deviceId, short min, short max){};

    // 传感器人体感应移动
    public void onSensorSettingChanged(byte sourceAddr, byte[] uuid, byte propertyId, byte settingsId, byte access, short value, DeviceBean.SensorCadence cadence){}
    public void onSensorMotionStepSettingChanged(byte sourceAddr, byte[] uuid, byte propertyId, byte setId, byte presetId, int masterOnAddr, short level, int onTime, int offTime, int transTime, int onTransitionTime, int pauseTime, int pauseTimeSclae, int repeatTimes){}
    public void onSensorLuxTargetChanged(byte sourceAddr, byte[] uuid, byte propertyId, byte presetId, int target, int pause){}
    public void onSensorMotionActiveLimit(byte sourceAddr, byte[] uuid, byte status, List<MeshFunc.MotionActiveLimit> activeDetail){}

    public void onSensorRawDataReceived(byte sourceAddr, byte[] uuid, byte[] rawData){}

    /**
     * scenes holds boxed Integer values. Compare elements with equals or after unboxing, since ==
     * on Integer only matches reliably inside the cached range -128 to 127.
     */
    public void onSceneRegStatus(byte sourceAddr, byte[] uuid, byte status, byte sceneId, List<Integer> scenes){}
    public void onSceneRegStoreStatus(byte sourceAddr, byte[] uuid, byte status, byte sceneId, byte transTime){}
    public void onSceneRegDeleteStatus(byte sourceAddr, byte[] uuid, byte status, byte sceneId, byte transTime){}



    public void onDeviceConfigChanged(byte[] uuid){}

    /**
     * byte param[] is C-style array syntax and declares the same type as byte[] param.
     */
    public void onPowerupStateChanged(byte sourceAddr, byte[] uuid, byte type, byte param[]){}


    public void onTagFound(String devName, String tagId, int rssi){};

    public void onTagReport(String devName, String tagId, int rssi, String comment){};

    public void onScanStatusChanged(int desired, int current){};

    public void onGroupManagementStatusChanged(int enable){}

    public void onIpSetStatus(byte sourceAddr, byte[] uuid, byte success){};
    public void onIpCurrentGet(byte sourceAddr, byte[] uuid, byte[] arg){};

    public void onChannelMsgReceived(String name, byte sourceAddr, byte[] param){}

    public void onIpSettingGet(byte sourceAddr, byte[] uuid, byte[] arg){};

    public void onClientControlTargetStatus(byte sourceAddr, byte[] uuid, byte status, byte bGroupId, byte[] sourceAddrs){};
    public void onMeshLogReceived(String address, byte[] payload) {};

    /**
     * opcode is a signed short, so opcodes at or above 0x8000 arrive negative; mask with 0xFFFF
     * before comparing against hex constants.
     */
    public void onVendorDataReceived(byte sourceAddr, byte[] addr, short opcode, byte[] payload, List<Integer> targetIds) {}

    public void onPingStatusVendorHandler(DeviceBean deviceBean, byte sourceAddr, short opcode, byte[] payload, int length) {}

    public void onStatusChangeHistory(byte sourceAddr, byte[] uuid, List<MeshFunc.StatusChangeRecord> history) {}

    public void onLogLevelStatus(byte[] addr, byte level) {}

    public void onLogLevelGet(byte[] addr, byte level) {}

    public void onBeaconCheck(byte[] addr, int major, int minor, int rssi, byte[] beaconData) {}

    public void onBeaconConfig(byte[] addr, int result) {}

    public void onBeaconStart(byte[] addr, int result) {}

    public void onSceneRecallStatus(byte sourceAddr, byte[] uuid, byte sceneId, byte sceneToggle, int isOn){};

    public void onSceneToggleStatus(byte sourceAddr, byte[] uuid, byte sceneId, byte sceneToggle, int isOn){};

    public void onAdvancedSceneStatus(byte sourceAddr, byte[] uuid, byte[] sceneData){};

    public void onAdvancedSceneChanged(byte sceneId, byte[] data){};

    public void onComposDataStatus(byte sourceAddr, byte[] uuid, DeviceBean deviceBean){};

    public void onAstroStatus(byte sourceAddr, byte[] uuid, byte status, byte lastOffsetType, byte lastOffset, float longitude, float latitude, byte dstOffset){};

    public void onAstroRegStatus(byte sourceAddr, byte[] uuid, byte status, List<DeviceBean.AstroClock> clocks){};

    public void onCTLStatus(byte sourceAddr, byte[] uuid, byte minDelta, short currentLightness, short currentTemp, short currentDetle){};

    public void onSceneGetAll(byte sourceAddr, byte[] uuid, byte status, byte[] scenes){};

    public void onSceneGetStatus(byte sourceAddr, byte[] uuid, byte sTimeType, int transMs, int delayMs, short sceneState, byte[] genericData){};

    public void onOnoffStatus(byte sourceAddr,byte[] uuid, byte ignorableFlags, byte onoffState, List<Integer> groupIds){};

    public void onLightModeRunningStatus(byte sourceAddr,byte[] uuid, byte ignorableFlags, byte lightMode, byte pendingFlag){};

    /**
     * hue, sat and light are signed shorts as well; mask each with 0xFFFF to compare against
     * unsigned values.
     */
    public void onHSLStatus(byte sourceAddr, byte[] uuid, byte isOn, short hue, short sat, short light) {};

    public void onSceneOff(byte sourceAddr, byte[] uuid, byte sSceneId, int ttlMs){};

    public void onLevelStatus(byte sourceAddr, byte[] uuid, byte isOn, short value){};

    public void on3rdBtAddrStatus(byte sourceAddr, byte[] uuid, byte confidentiality, byte[] btAddr){};


    /**
     * An empty-bodied hook such as this one can be added without any existing subclass needing to
     * change.
     */
    public void onReconfigKeepSettingStatus(byte sourceAddr, byte[] uuid) {};
}
