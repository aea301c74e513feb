/*
 * Decides by live trial whether the phone joins the mesh as a peripheral or as a central, and
 * stores the choice in SharedPreferences under "mesh_join_method". joinMeshMethodDetectStart
 * schedules a trial that asks MeshService to join as a peripheral, then waits for a connection and
 * after that for a ping. connectionChange, pingReceived and Handler timeouts feed checkResult. One
 * success saves peripheral at once; a failure leaves the mesh and retries, and three failures save
 * central. init must run first for the result to be persisted.
 */
package com.ralrirex.connectedmesh.lib;

import android.content.SharedPreferences;
import android.os.Handler;

import com.ralrirex.connectedmesh.lib.util.PlLog;

public class MeshJoinMethod {
    private static final String TAG = "MeshJoinMethod";


    /**
     * Phase of the current trial: INIT when idle, CONNECTION while waiting for a link after the
     * peripheral join, NO_ADV once connected and waiting for a ping.
     */
    public static final int JOIN_CHECK_TYPE_INIT = 0;
    public static final int JOIN_CHECK_TYPE_CONNECTION = 1;
    public static final int JOIN_CHECK_TYPE_NO_ADV = 2;

    public static final int JOIN_DETECT_ASK = 0; // 需要检测
    public static final int JOIN_DETECT_PROGRESS = 1;
    public static final int JOIN_DETECT_OK = 2;
    public static final int JOIN_DETECT_FAIL = 3;

    public static final int JOIN_METHOD_INIT = 0;
    public static final int JOIN_METHOD_PERIPHERAL = 1;
    public static final int JOIN_METHOD_CENTRAL = 2;

    private static MeshJoinMethod instance = new MeshJoinMethod();
    private int joinCheckType = JOIN_CHECK_TYPE_INIT;

    /**
     * Reset by each joinMeshMethodDetectStart; peripheralFailCount counts failures that happened
     * while still in the CONNECTION phase and is only logged.
     */
    private int okCount = 0;
    private int failCount = 0;
    private int peripheralFailCount = 0;

    /**
     * Deadlines in milliseconds: 8000 to get a connection after the join starts, then 5000 after
     * connecting for a ping to arrive.
     */
    private static final int JOIN_CHECK_MAX_TIME = 8000;
    private static final int JOIN_CHECK_MAX_CONNECT_TIME = 5000;

    public static final int JOIN_CHECKRETRY_MAX_TIMES = 3;
    /**
     * Gates connectionChange: true from joinStartTask until a retry or finish, so connection
     * events between trials are ignored.
     */
    private boolean checking = false;
    private boolean pingReceived = false;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    public static int join_method = JOIN_METHOD_INIT;

    public static MeshJoinMethod getInstance(){
        return instance;
    }

    public MeshJoinMethod(){
    }

    public void init(SharedPreferences pref){
        prefsEditor = pref.edit();
        prefs = pref;
        join_method = pref.getInt("mesh_join_method", JOIN_METHOD_INIT);
        PlLog.e(TAG, "MeshJoinMethod init  join_method " + join_method);
        joinCheckType = JOIN_CHECK_TYPE_INIT;
        checking = false;
    }

    /**
     * commit writes synchronously on the caller's thread; without init, prefsEditor is null and
     * only the static join_method changes.
     */
    public void save_result(boolean peripheral){
        if(peripheral){
            join_method = JOIN_METHOD_PERIPHERAL;
        }
        else{
            join_method = JOIN_METHOD_CENTRAL;
        }
        if(prefsEditor != null){
            prefsEditor.putInt("mesh_join_method", join_method);
            prefsEditor.commit();
        }
    }

    /**
     * new Handler() binds to the Looper of the thread constructing it; since instance is built
     * during class initialization, every posted task runs on the thread that first initialized
     * this class.
     */
    Handler mHandler = new Handler();

    /**
     * timeToStart is a delay in milliseconds. Cancelling both tasks first means a restart during a
     * running detection drops its pending timeout and start.
     */
    public void joinMeshMethodDetectStart(int timeToStart){
        okCount = 0;
        failCount = 0;
        peripheralFailCount = 0;
        mHandler.removeCallbacks(joinCheckTimeoutTask);
        mHandler.removeCallbacks(joinStartTask);
        mHandler.postDelayed(joinStartTask, timeToStart);

        // 进入自动检测方式阶段
        if(MeshService.getInstance().mCallback != null){
            MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_PROGRESS,5);
        }
    }

    private Runnable joinStartTask =new Runnable() {
        @Override
        public void run() {
            checking = true;
            // 第一次做peripheral检测；
            joinCheckType = MeshJoinMethod.JOIN_CHECK_TYPE_CONNECTION;
            mHandler.removeCallbacks(joinCheckTimeoutTask);
            mHandler.postDelayed(joinCheckTimeoutTask,JOIN_CHECK_MAX_TIME);

            MeshService.peripheral_stop_adv_after_welcome = true;
            PlLog.e(TAG, "runableJoinStart  "+joinCheckType);
            MeshService.getInstance().API_peripheral_join_mesh();
        }
    };

    Runnable joinCheckTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // The outcome depends on the phase: no connection is a failure, and a connection with
            // no ping is a failure. A connection followed by a ping is a success. In INIT the task
            // does nothing.
            if(JOIN_CHECK_TYPE_CONNECTION == joinCheckType){
                checkResult(false);
            }
            else if(JOIN_CHECK_TYPE_NO_ADV == joinCheckType){
                if(pingReceived){
                    checkResult(true);
                }
                else {
                    PlLog.e(TAG, "noPing received fail");
                    checkResult(false);
                }
            }
        }
    };

    public int getJoinCheckType(){
        return joinCheckType;
    }

    public void pingReceived(){
        PlLog.d(TAG, "pingReceived");
        pingReceived = true;
    }

    public void connectionChange(boolean newState){
        if(!checking){
            PlLog.e(TAG,"connection_change no_checking ret");
            return;
        }
        if(newState && (JOIN_CHECK_TYPE_CONNECTION == joinCheckType)){
            PlLog.e(TAG,"check noadv");
            // Clearing the flag keeps a ping from an earlier trial from counting; the 5000 ms
            // deadline replaces the 8000 ms one.
            pingReceived = false;
            joinCheckType = JOIN_CHECK_TYPE_NO_ADV;
            mHandler.removeCallbacks(joinCheckTimeoutTask);
            mHandler.postDelayed(joinCheckTimeoutTask,JOIN_CHECK_MAX_CONNECT_TIME);
            return;
        }
        // 断开连接
        if(!newState && (JOIN_CHECK_TYPE_NO_ADV == joinCheckType)){
            PlLog.e(TAG, "check noadv fail");
            checkResult(false);
            return;
        }
        PlLog.e(TAG, "connection_change ignore, "+newState+", "+joinCheckType);
    }

    /**
     * Worked example: fail, fail, fail gives totals 1 and 2, both below 3, so each retries, and
     * total 3 finishes and saves central. Fail then ok finishes on the ok and saves peripheral.
     * okCount > 0 is tested first, so the first success always ends detection.
     */
    public void checkResult(boolean ok){
        PlLog.e(TAG,ok+", checkResult,  "+getJoinCheckType());
        if(ok){
            okCount++;
        }
        else {
            if(joinCheckType == JOIN_CHECK_TYPE_CONNECTION){
                peripheralFailCount++;
            }
            failCount++;
        }

        if(okCount > 0){
            checkFinish();
        }
        else if((okCount + failCount) < JOIN_CHECKRETRY_MAX_TIMES){
            checkRetry(ok);
        }
        else {
            checkFinish();
        }
    }

    /**
     * Progress is 5 plus 30 per finished trial: 35 after one, 65 after two. checking is cleared
     * before libExitMesh, so connectionChange ignores any link change during the exit. The next
     * trial starts 3000 ms later.
     */
    public void checkRetry(boolean ok){
        PlLog.e(TAG, joinCheckType+", stop adv checkRetry, ok:"+okCount+", fail:"+failCount);
        if(MeshService.getInstance().mCallback != null){
            MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_PROGRESS, 5 + (okCount +failCount) * 30);
        }
        mHandler.removeCallbacks(joinCheckTimeoutTask);
        mHandler.removeCallbacks(joinStartTask);
        checking = false;
        MeshService.getInstance().libExitMesh();
        mHandler.postDelayed(joinStartTask, 3000);
    }

    /**
     * Reports progress 100 before the outcome. With okCount above 0, peripheral is saved and OK is
     * sent with 0. When reached from checkResult with no success, the total is 3, so failCount is
     * 3 and central is saved with FAIL and 3.
     */
    public void checkFinish(){
        mHandler.removeCallbacks(joinCheckTimeoutTask);
        mHandler.removeCallbacks(joinStartTask);
        checking = false;
        if(MeshService.getInstance().mCallback != null){
            MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_PROGRESS, 100);
        }
        PlLog.e(TAG, joinCheckType+", stop adv checkFinish, ok:"+okCount+", fail:"+failCount);
        if(okCount > 0){
            save_result(true);
            if(MeshService.getInstance().mCallback != null){
                MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_OK,0);
            }
        }
        else {
            // 测试是否成功
            if((okCount + failCount) == JOIN_CHECKRETRY_MAX_TIMES){
                if (JOIN_CHECKRETRY_MAX_TIMES == okCount) {
                    PlLog.e(TAG, "adv check finish success " + okCount + ", " + failCount+", "+peripheralFailCount);
                    save_result(true);
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_OK, 0);
                    }
                }
                else {
                    PlLog.e(TAG, "adv check finish fail " + okCount + ", " + failCount+", "+peripheralFailCount);
                    if(JOIN_CHECKRETRY_MAX_TIMES == failCount){
                        save_result(false);
                        if(MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_FAIL, failCount);
                        }
                    }
                    else {
                        save_result(true);
                        if(MeshService.getInstance().mCallback != null){
                            MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_OK, 0);

                        }
                    }
                }
            }
        }

        // Back to idle: a late timeout finds INIT and does nothing, and connectionChange returns
        // early.
        joinCheckType = JOIN_CHECK_TYPE_INIT;
        checking = false;
    }
}
