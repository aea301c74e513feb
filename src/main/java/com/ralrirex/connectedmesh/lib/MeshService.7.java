package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This service is the front for mesh commands. Each command first checks isConnectionReady() and
 * returns Util.PL_MESH_NOT_JOINED without sending anything if it fails. Otherwise it hands the
 * request to MeshFunc and returns Util.PL_OK without looking at what that call did, so PL_OK means
 * the request was passed on, not that a node answered. Unit variants address one node by
 * dstAddress plus a mask built from dstUnitIndex, and pass false with id 0. Group variants pass a
 * null address, a zero mask, true and the group id.
 */
public class MeshService extends Service {

	private final static String TAG;

	private BluetoothAdapter mBluetoothAdapter;

    /**
     * add sensor motion active limit by group
     *
     * @param id gid
     * @return see Util.PL_OK
     */
    public int sensorMotionActiveLimitAddGroup(byte id, int unit, int limit, byte[] token, int onHr, int onMin,
                                               int offHr, int offMin, byte type) {
        // The token is logged in hex before the readiness check, so a call rejected for not being
        // joined still leaves a trace.
        PlLog.d(TAG, id + ", sensorMotionActiveLimitAddGroup "
                + unit + ", " + limit + ", " + Util.byte2HexStr(token) + ", " + onHr + ":" + onMin + "-" + offHr + ":" + offMin);

        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // unit is narrowed to byte and limit to short, so out-of-range values wrap. For example, a
        // limit of 70000 arrives as 4464 (70000 - 65536). Hour and minute values from 0 to 127
        // pass through unchanged.
        MeshFunc.getInstance().setTimerAction(null, (short) 0, true,
                (byte) unit, (short) limit, token, (byte) onHr, (byte) onMin, (byte) offHr, (byte) offMin, type, true, id);

        return Util.PL_OK;
    }

    //////////////////////////////////////////////////////////////////////////////
    // sensor range
    public int sensorMotionActiveLimitDel(byte[] dstAddress, int dstUnitIndex, byte[] token, int unit, byte type) {
        PlLog.d(TAG, "sensorMotionActiveLimitDel " + Util.byte2HexStr(token));

        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        // The mask is rebuilt from the index on every call. Callers always pass the index, never a
        // prebuilt mask.
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // This is the same setTimerAction as the add, with the third argument false and the limit
        // and on/off times zeroed. Only address, unit mask, unit, token and type distinguish what
        // is sent.
        MeshFunc.getInstance().setTimerAction(dstAddress, dstUnitMask, false,
                (byte) unit, (short) 0, token, (byte) 0, (byte) 0, (byte) 0, (byte) 0, type, false, 0);

        return Util.PL_OK;
    }

    public int sensorMotionActiveLimitDelGroup(byte id, byte[] token, int unit, byte type) {
        PlLog.d(TAG, id + ", sensorMotionActiveLimitDelGroup " + Util.byte2HexStr(token));
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // This is the group form of the delete. Address and mask are empty, and the id with the
        // true flag picks the target.
        MeshFunc.getInstance().setTimerAction(null, (short) 0, false,
                (byte) unit, (short) 0, token, (byte) 0, (byte) 0, (byte) 0, (byte) 0, type, true, id);

        return Util.PL_OK;
    }

    public int sensorMotionActiveLimitGet(byte[] dstAddress, int dstUnitIndex) {
        PlLog.d(TAG, "sensorMotionActiveLimitGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Only the unit form of this read is shown. false and 0 mark it as not group-addressed.
        MeshFunc.getInstance().rangeGet(dstAddress, dstUnitMask, false, 0);

        return Util.PL_OK;
    }

    public int sensorDataGet(byte[] dstAddress, int dstUnitIndex, byte bitMap) {
        PlLog.d(TAG, "sensorSettingGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        MeshFunc.getInstance().setTimerIndex(dstAddress, dstUnitMask, bitMap, false, 0);
        return Util.PL_OK;
    }

    public int sensorDataStatus(byte[] dstAddress, int dstUnitIndex, byte[] status) {
        PlLog.d(TAG, "sensorSettingGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        MeshFunc.getInstance().setByteArray(dstAddress, dstUnitMask, status, false, 0);
        return Util.PL_OK;
    }

    public int sensorMotionStepSettingSet(byte[] dstAddress, int dstUnitIndex, byte index, short stepMode,
                                          short range1Mode, short range1Time, short range2Mode,
                                          short range2Time, short range3Mode, short range3Time,
                                          short range4Mode, short range4Time, byte type) {
        PlLog.d(TAG, "sensorMotionStepSettingSet " + (int)index + ", " + stepMode + ", " + range1Mode + ", " + range1Time + ", "
                + range2Mode + ", " + range2Time + ", " + range3Mode + ", " + range3Time + ", " + range4Mode + ", " + range4Time);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // The four range mode/time pairs are passed in order 1 to 4, and swapping arguments
        // changes which range a value lands in. All values are shorts and go out unchanged.
        MeshFunc.getInstance().setTimeSlots(dstAddress, dstUnitMask, index, stepMode,
                range1Mode, range1Time, range2Mode, range2Time, range3Mode, range3Time, range4Mode, range4Time, type, false, 0);
        return Util.PL_OK;
    }

    public int sensorMotionStepSettingSetGroup(byte id, byte index, short stepMode,
                                               short range1Mode, short range1Time, short range2Mode,
                                               short range2Time, short range3Mode, short range3Time,
                                               short range4Mode, short range4Time, byte type) {
        PlLog.d(TAG, "sensorMotionStepSettingSetGroup " + (int)index + ", " + stepMode + ", " + range1Mode + ", " + range1Time + ", "
                + range2Mode + ", " + range2Time + ", " + range3Mode + ", " + range3Time + ", " + range4Mode + ", " + range4Time);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // This sends the same slot settings as the unit form, addressed by group id with a zero
        // mask.
        MeshFunc.getInstance().setTimeSlots(null, (short) 0, index, stepMode,
                range1Mode, range1Time, range2Mode, range2Time, range3Mode, range3Time, range4Mode, range4Time, type, true, id);
        return Util.PL_OK;
    }

    public int sensorMotionStepSettingGet(byte[] dstAddress, int dstUnitIndex) {
        PlLog.d(TAG, "sensorMotionStepSettingGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        MeshFunc.getInstance().slotsGet(dstAddress, dstUnitMask, false, 0);
        return Util.PL_OK;
    }

    public int sensorMotionStepSettingGetGroup(byte id) {
        PlLog.d(TAG, "sensorMotionStepSettingGetGroup " + (int)id);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // The group read passes a null address and zero mask, with the id selecting the group.
        MeshFunc.getInstance().slotsGet(null, (short) 0, true, id);

        return Util.PL_OK;
    }

    public int sensorLuxSettingSet(byte[] dstAddress, int dstUnitIndex, byte flag, short min, short max, byte type) {
        // Only flag and min are logged. max and type are sent but do not appear in the log.
        PlLog.d(TAG, "sensorLuxSettingSet " + (int)flag + ", " + min);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // min and max go out as given, and nothing here checks that min is not above max.
        MeshFunc.getInstance().setRangeTime(dstAddress, dstUnitMask, flag, min, max, type, false, 0);
        return Util.PL_OK;
    }
    public int sensorLuxSettingSetGroup(byte id, byte flag, short min, short max, byte type) {
        PlLog.d(TAG, "sensorLuxSettingSetGroup " + (int)flag + ", " + min);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().setRangeTime(null, (short) 0, flag, min, max, type, true, id);

        return Util.PL_OK;
    }
    public int sensorLuxSettingGet(byte[] dstAddress, int dstUnitIndex) {
        PlLog.d(TAG, "sensorLuxSettingGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        MeshFunc.getInstance().luxSettingGet(dstAddress, dstUnitMask, false, 0);

        return Util.PL_OK;
    }
    ////////////////////////////////////////////////////////////
    // unit timer
    /**
     * get unit time
     *
     * @param dstAddress mesh address
     * @param dstUnitIndex unit index
     * @return see Util.PL_OK
     */
    public int timeGet(byte[] dstAddress, int dstUnitIndex) {
        PlLog.d(TAG, "timeGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        MeshFunc.getInstance().timeGet(dstAddress, dstUnitMask, false, (byte) 0);
        return Util.PL_OK;
    }

    /**
     * get unit time by group
     *
     * @param id gid
     * @return see Util.PL_OK
     */
    public int timeGetGroup(byte id) {
        PlLog.d(TAG, "timeGet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        // The group time read uses the same call as timeGet, addressed by group id.
        MeshFunc.getInstance().timeGet(null, (short) 0, true, id);

        return Util.PL_OK;
    }

    /**
     * set unit time(calendar information)
     *
     * @param dstAddress mesh address
     * @param dstUnitIndex unit index
     * @param calendar time value, Util.PL_INPUT_ERR if null
     * @param flag flag
     * @param type type
     * @return see Util.PL_OK
     */
    public int timeSet(byte[] dstAddress, int dstUnitIndex, Calendar calendar, byte flag, byte type) {
        // The null check comes before logging because the log line calls calendar.toString(),
        // which would throw on null.
        if (calendar==null) {
            return Util.PL_INPUT_ERR;
        }
        PlLog.d(TAG, "timeSet " + calendar.toString());
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // Calendar fields are sent exactly as Calendar reports them. MONTH is zero-based, so March
        // goes out as 2. YEAR is narrowed to short, so 2024 stays 2024. DAY_OF_WEEK runs from
        // Sunday=1 to Saturday=7, and subtracting 1 gives Sunday=0 to Saturday=6. Every field is
        // read in the caller's Calendar time zone.
        MeshFunc.getInstance().setTimeValue(dstAddress, dstUnitMask,
                (short) calendar.get(Calendar.YEAR),
                (byte) calendar.get(Calendar.MONTH),
                (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND),
                (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1),
                flag,
                type,
                false,
                0);
        return Util.PL_OK;
    }

    /**
     * set unit time(calendar information) by group
     *
     * @param id gid
     * @param calendar time value, Util.PL_INPUT_ERR if null
     * @param flag flag
     * @param type type
     * @return see Util.PL_OK
     */
    public int timeSetGroup(byte id, Calendar calendar, byte flag, byte type) {
        if (calendar==null) {
            return Util.PL_INPUT_ERR;
        }
        PlLog.d(TAG, "timeSetGroup " + calendar.toString());
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        // This uses the same field mapping as timeSet (zero-based month, weekday minus 1), so keep
        // the two in step when either changes.
        MeshFunc.getInstance().setTimeValue(null, (short) 0,
                (short) calendar.get(Calendar.YEAR),
                (byte) calendar.get(Calendar.MONTH),
                (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND),
                (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1),
                flag,
                type,
                true, id);
        return Util.PL_OK;
    }

    /**
     * set unit time(sync information)
     *
     * @param dstAddress mesh address
     * @param dstUnitIndex unit index
     * @param tz time zone value
     * @param hour hour alignment value
     * @param minute minute alignment value
     * @param second second alignment value
     * @param weekday weekday alignment value
     * @param type type
     * @return see Util.PL_OK
     */
    public int timeSyncSettingSet(byte[] dstAddress, int dstUnitIndex, byte tz, byte hour, short minute, byte second, byte weekday, byte prop, byte type) {
        PlLog.d(TAG, "timeSyncSettingSet ");
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);

        // tz, hour, second, weekday and prop go out as given, with no range checks. minute is a
        // short, unlike the other byte fields.
        MeshFunc.getInstance().setTimeSync(dstAddress,
                dstUnitMask,
                tz,
                hour,
                minute,
                second,
                weekday,
                prop,
                type,
                false,
                (byte) 0);

        return Util.PL_OK;
    }

    /**
     * set unit time(sync information) by group
     *
     * @param id gid
     * @param tz time zone value
     * @param hour hour alignment value
     * @param minute minute alignment value
     * @param second second alignment value
     * @param weekday weekday alignment value
     * @param type type
     * @return see Util.PL_OK
     */
    public int timeSyncSettingGroup(byte id, byte tz, byte hour, short minute, byte second, byte weekday, byte prop, byte type) {
        PlLog.d(TAG, "timeSyncSettingGroup " + id);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // This is the group form of the sync setting, with the same field order as
        // timeSyncSettingSet.
        MeshFunc.getInstance().setTimeSync(null, (short) 0,
                tz,
                hour,
                minute,
                second,
                weekday,
                prop,
                type,
                true, id);
        return Util.PL_OK;
    }

    public int scheduleOnoff(byte[] dstAddress, int dstUnitIndex, byte index, byte pattern, byte eid) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // No logging and no argument checks are done here. index, pattern and eid go out as given.
        MeshFunc.getInstance().setScheduleOnoff(dstAddress, dstUnitMask, index, pattern, eid, false, (byte) 0);
        return Util.PL_OK;
    }

    public int scheduleOnoffGroup(byte id, byte index, byte pattern, byte eid) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().setScheduleOnoff(null, (short) 0, index, pattern, eid, true, id);
        return Util.PL_OK;
    }

    public int scheduleSet(byte[] dstAddress, int dstUnitIndex, byte day, byte hour, byte minute, byte cmd, byte cmdlen, byte app, byte tag, byte[] payload, byte payloadLen, byte first, byte next, byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // payloadLen is passed separately from payload and is not derived here. Callers keep it
        // consistent with the array they pass.
        MeshFunc.getInstance().setScheduleAdd(dstAddress, dstUnitMask, day, hour, minute, cmd, cmdlen, app, tag, payload, payloadLen, first, next, type, false, (byte) 0);
        return Util.PL_OK;
    }

    public int scheduleSetGroup(byte id, byte day, byte hour, byte minute, byte cmd, byte cmdlen, byte app, byte tag, byte[] payload, byte payloadLen, byte first, byte next, byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // The group form sends the same schedule fields as scheduleSet. Only the address, mask,
        // flag and id differ.
        MeshFunc.getInstance().setScheduleAdd(null, (short) 0, day, hour, minute, cmd, cmdlen, app, tag, payload, payloadLen, first, next, type, true, id);
        return Util.PL_OK;
    }

    public int scheduleDel(byte[] dstAddress, int dstUnitIndex, byte index, byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // This delete uses setDayEnable with the schedule index and type. Nothing else in the
        // schedule is sent.
        MeshFunc.getInstance().setDayEnable(dstAddress, dstUnitMask, index, type, false, (byte) 0);
        return Util.PL_OK;
    }

    public int scheduleDelGroup(byte id, byte index, byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().setDayEnable(null, (short) 0, index, type, true, id);
        return Util.PL_OK;
    }

    public int scheduleGet(byte[] dstAddress, int dstUnitIndex) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        MeshFunc.getInstance().scheduleGet(dstAddress, dstUnitMask, false, (byte) 0);
        return Util.PL_OK;
    }

    public int scheduleGetGroup(byte id) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // The group read passes a null address and zero mask, with the id selecting the group.
        MeshFunc.getInstance().scheduleGet(null, (short) 0, true, id);
        return Util.PL_OK;
    }

    /////////////////////////////////////////////////////////////
    //// astro unit
    public int astroSet(byte[] dstAddress, int dstUnitIndex, boolean enable, byte onoffType, byte onoff, float longitude, float latitude, byte sunriseOffset, byte sunsetOffset) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // longitude and latitude are floats and are passed unchanged. The sunrise and sunset
        // offsets are bytes, so each is limited to -128..127.
        MeshFunc.getInstance().setAstro(dstAddress, dstUnitMask, enable, onoffType, onoff, longitude, latitude, sunriseOffset, sunsetOffset, false, (byte) 0);
        return Util.PL_OK;
    }

    public int astroSetGroup(byte id, boolean enable, byte onoffType, byte onoff, float longitude, float latitude, byte sunriseOffset, byte sunsetOffset) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().setAstro(null, (short) 0, enable, onoffType, onoff, longitude, latitude, sunriseOffset, sunsetOffset, true, id);
        return Util.PL_OK;
    }

    public int astroGet(byte[] dstAddress, int dstUnitIndex) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        MeshFunc.getInstance().astroGet(dstAddress, dstUnitMask);
        return Util.PL_OK;
    }

    public int astroRegSet(byte[] dstAddress, int dstUnitIndex, List<DeviceBean.AstroClock> times, byte bitflag) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // The times list is passed unchanged, and null or empty lists are not checked here.
        MeshFunc.getInstance().setAstroRegister(dstAddress, dstUnitMask, times, bitflag, false, (byte) 0);
        return Util.PL_OK;
    }

    public int astroRegSetGroup(byte id, List<DeviceBean.AstroClock> times, byte bitflag) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // This is the group form of the astro register set, with the same list and bitflag
        // handling as the unit form.
        MeshFunc.getInstance().setAstroRegister(null, (short) 0, times, bitflag, true, id);
        return Util.PL_OK;
    }

    public int astroRegGet(byte[] dstAddress, int dstUnitIndex, byte index) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        MeshFunc.getInstance().setDynamicFlag(dstAddress, dstUnitMask, index, false, (byte) 0);
        return Util.PL_OK;
    }

    /**
     * dynamic info for unit
     *
     * @param dstAddress	mesh address
     * @param dstUnitIndex	unit index
     * @param enable		enable
     * @param type			type
     * @param runCount		run count
     * @return see Util.PL_OK
     */
    public int dynamicSet(byte[] dstAddress,
                          int dstUnitIndex,
                          boolean enable,
                          byte type,
                          byte runCount,
                          int tr,
                          int a1,
                          int t1,
                          int th,
                          int a2,
                          int t2,
                          byte pt) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // Logging happens after the readiness check here, unlike the sensor commands, so a
        // rejected call leaves no trace.
        PlLog.d(TAG, "dynamic set " + type + ", " + runCount + ", " + tr + ", " + a1 + ", " + t1 + ", " + th + ", " + a2 + ", " + t2);
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // tr, a1, t1, th, a2 and t2 are passed unchanged as ints, and pt as a byte. No range
        // checks are applied here.
        MeshFunc.getInstance().setDynamic(dstAddress, dstUnitMask, enable,type, runCount, tr, a1, t1, th, a2, t2, pt, false, (byte) 0);
        return Util.PL_OK;
    }

    /**
     * dynamic info for group
     *
     * @param id		gid
     * @param enable	enable
     * @param type		type
     * @param runCount	run count
     * @return see Util.PL_OK
     */
    public int dynamicSetGroup(byte id,
                               boolean enable,
                               byte type,
                               byte runCount,
                               int tr,
                               int a1,
                               int t1,
                               int th,
                               int a2,
                               int t2,
                               byte pt) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // The group form does not log, and it sends the same dynamic fields as dynamicSet.
        MeshFunc.getInstance().setDynamic(null, (short) 0, enable, type, runCount, tr, a1, t1, th, a2, t2, pt, true, id);

        return Util.PL_OK;
    }

    /**
     * dynamic status info for unit
     *
     * @param dstAddress	mesh address
     * @param dstUnitIndex	unit index
     * @return see Util.PL_OK
     */
    public int dynamicGet(byte[] dstAddress, int dstUnitIndex) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        MeshFunc.getInstance().dynamicGet(dstAddress, dstUnitMask);
        return Util.PL_OK;
    }

    public int dynamicFastSet(byte[] dstAddress, int dstUnitIndex, byte enable, byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        MeshFunc.getInstance().setDynamicFast(dstAddress, dstUnitMask, enable, false, (byte) 0);
        return Util.PL_OK;
    }

    public int dynamicFastSetGroup(byte id, byte enable, byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().setDynamicFast(null, (short) 0, enable, true, id);
        return Util.PL_OK;
    }


    /**
     * set day/night status
     *
     * @param dstAddress	mesh address
     * @param dstUnitIndex	unit index
     * @param range1Cct		day1 color temperature
     * @param range1Lightness	day1 lightness
     * @param range2Cct		day2 color temperature
     * @param range2Lightness	day2 lightness
     * @param range3Cct		night color temperature
     * @param range3Lightness	night lightness
     * @param type			type
     * @return see Util.PL_OK
     */
    public int dynamicDayNightSet(byte[] dstAddress,
                                  int dstUnitIndex,
                                  int range1Cct,
                                  int range1Lightness,
                                  int range2Cct,
                                  int range2Lightness,
                                  int range3Cct,
                                  int range3Lightness,
                                  byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        PlLog.d(TAG, "dynamicDayNightSet " + range1Cct + ", " + range1Lightness
                + ", " + range2Cct + ", " + range2Lightness
                + ", " + range3Cct + ", " + range3Lightness);
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // The three CCT/lightness pairs are passed in range order 1, 2, 3 as ints, with no range
        // checks here.
        MeshFunc.getInstance().setDynamicDayNight(dstAddress, dstUnitMask,
                range1Cct, range1Lightness, range2Cct, range2Lightness, range3Cct, range3Lightness, type, false, (byte) 0);
        return Util.PL_OK;
    }

    /**
     * set day/night status by group
     *
     * @param id	gid
     * @param range1Cct		day1 color temperature
     * @param range1Lightness	day1 lightness
     * @param range2Cct		day2 color temperature
     * @param range2Lightness	day2 lightness
     * @param range3Cct		night color temperature
     * @param range3Lightness	night lightness
     * @param type			type
     * @return see Util.PL_OK
     */
    public int dynamicDayNightSetGroup(byte id,
                                       int range1Cct,
                                       int range1Lightness,
                                       int range2Cct,
                                       int range2Lightness,
                                       int range3Cct,
                                       int range3Lightness,
                                       byte type) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // This is the group form of the day/night setting, with the same pair order as the unit
        // form.
        MeshFunc.getInstance().setDynamicDayNight(null, (short) 0,
                range1Cct, range1Lightness, range2Cct, range2Lightness, range3Cct, range3Lightness, type, true, id);

        return Util.PL_OK;
    }

    /**
     * get dynamic day/night for unit
     *
     * @param dstAddress	mesh address
     * @param dstUnitIndex	unit index
     * @return	see Util.PL_OK
     */
    public int dynamicDayNightGet(byte[] dstAddress, int dstUnitIndex) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        MeshFunc.getInstance().dynamicDayNightGet(dstAddress, dstUnitMask);
        return Util.PL_OK;
    }

    ////////////////////////////////////////////////////////////////
    //// client control
    public int clientControlTargetSet(byte[] dstAddress, int dstUnitIndex, byte ttatime, byte[] target, byte bitflag) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        // target is a byte array passed unchanged, and its length is not checked here.
        MeshFunc.getInstance().setClientControlTarget(dstAddress, dstUnitMask, ttatime, target, bitflag, false, (byte) 0);
        return Util.PL_OK;
    }

    public int clientControlTargetSetGroup(byte id, byte ttatime, byte[] target, byte bitflag) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().setClientControlTarget(null, (short) 0, ttatime, target, bitflag, true, id);
        return Util.PL_OK;
    }

    public int clientControlTargetGet(byte[] dstAddress, int dstUnitIndex) {
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        short dstUnitMask = genUnitMask(dstUnitIndex);
        MeshFunc.getInstance().clientControlGet(dstAddress, dstUnitMask, false, (byte) 0);
        return Util.PL_OK;
    }

    /**
     * set unit on/off
     *
     * @param dstAddress 	mesh address
     * @param dstUnitIndex 	unit index
     * @param onoff			true:on, false: off
     * @param pattern		pattern value
     * @param transition	transition value
     * @param delay			message delay
     * @param auto			auto recovery
     * @param unitIds		unit IDs
     * @return see Util.PL_OK
     */
    public int onoffSet(byte[] dstAddress, int dstUnitIndex, boolean onoff, int pattern, int transition, byte delay,
                        boolean auto, byte[] unitIds) {
        // unitIds may be null, and the log then reports a length of 0 instead of dereferencing it.
        PlLog.d(TAG, "onoffSet " + onoff + ", unitIndex " + dstUnitIndex + ", auto " + auto + ", " + (unitIds==null?0:unitIds.length));
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // onoff is sent as 1 for on and 0 for off. The mask here comes from
        // genUnitMaskSupportUnits, as in levelSet, not from the genUnitMask used by the other unit
        // commands. The node list is null because the address already identifies the target; only
        // the group variant fills it.
        MeshFunc.getInstance().sendUnitControl(dstAddress, genUnitMaskSupportUnits(dstUnitIndex), (byte) (onoff ? 1 : 0),
                pattern, transition, delay, auto, false, null, unitIds);
        return Util.PL_OK;
    }

    /**
     * set group on/off
     *
     * @param id			gid
     * @param onoff			true:on, false: off
     * @param pattern		pattern value
     * @param transition	transition value
     * @param delay			message delay
     * @param auto			auto recovery
     * @param unitIds		unit IDs
     * @return see Util.PL_OK
     */
    public int onoffSetGroup(byte id, boolean onoff, int pattern, int transition, byte delay, boolean auto, byte[] unitIds) {
        PlLog.d(TAG, "onoffSetGroup  " + id + ", " + onoff + ", auto " + auto);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;

        // The group id goes in as a one-element list. The widening cast sign-extends, so a byte id
        // of 0x80 arrives as -128, not 128.
        List<Integer> nodes = new ArrayList<>();
        nodes.add((int) id);
        MeshFunc.getInstance().sendUnitControl(null, 0, (byte) (onoff ? 1 : 0), pattern, transition, delay, auto, true, nodes, unitIds);

        return Util.PL_OK;
    }


    /**
     * set unit lightness(light percentage)
     *
     * @param dstAddress 	mesh address
     * @param dstUnitIndex 	unit index
     * @param lightness		light percentage
     * @param transition	transition value
     * @param delay			message delay
     * @param type			type
     * @param unitIds		unit IDs
     * @return see Util.PL_OK
     */
    public int levelSet(byte[] dstAddress, int dstUnitIndex, short lightness, int transition,
                        int delay, byte type, byte[] unitIds) {
        // lightness is a short, so values above 32767 arrive negative. The log masks with 0xffff
        // to show the unsigned value; for example, short -1 logs as 65535.
        PlLog.d(TAG, "levelSet " + ((int) lightness & 0xffff) + ", " + transition);
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendMultiFieldCommand(dstAddress, genUnitMaskSupportUnits(dstUnitIndex), lightness, transition,
                delay, type, false, (byte) 0, unitIds);

        return Util.PL_OK;
    }

    /**
     * set group lightness(light percentage)
     *
     * @param id			gid
     * @param lightness		light percentage
     * @param transition	transition value
     * @param delay			message delay
     * @param type			type
     * @param unitIds		unit IDs
     * @return see Util.PL_OK
     */
    public int levelSetGroup(byte id, short lightness, int transition, int delay, byte type, byte[] unitIds) {
        // This uses the same unsigned masking as levelSet, so group and unit logs print the same
        // number for the same input.
        PlLog.d(TAG, "levelSetGroup " + id + ", " + (((int) lightness) & 0xffff));
        if (!isConnectionReady())
            return Util.PL_MESH_NOT_JOINED;
        // The mask is passed as int 0 here, and group addressing relies on the true flag and the
        // id instead.
        MeshFunc.getInstance().sendMultiFieldCommand(null, 0, lightness, transition, delay, type,
                true, id, unitIds);

        return Util.PL_OK;
    }

}
