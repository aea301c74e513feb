/*
 * Dispatches each Cordova action by reflection to a method of the same name on the subclass. The
 * first element of args is removed and compared with the sync marker: on a match the method gets
 * only the remaining args, otherwise it also gets the callback id so it can answer later. A
 * non-null result is sent at once through JSUtils.execCallback with status OK. A null result or
 * any exception makes execute return false.
 */
package com.lorletec.atlas.plugin;

import com.blankj.utilcode.util.ReflectUtils;
import com.lorletec.atlas.util.JSUtils;
import com.elvishew.xlog.XLog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * description cordova 插件扩展
 */
public class AtlasPlugin extends CordovaPlugin {
    public static final String TAG = "AtlasPlugin";
    private static final String EXEC_SYNC = "_exec_sync_";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The element at index 0 is removed in both branches, so callers must always send a marker
        // or placeholder first. If args is empty, remove returns null and the async branch is
        // taken.
        if (EXEC_SYNC.equals(args.remove(0))) {
            // 同步执行
            try {
                // The target method must take exactly one JSONArray.
                Object res = ReflectUtils.reflect(this).method(action, args).get();
                if (res == null) {
                    return false;
                }
                JSUtils.execCallback(webView, callbackContext.getCallbackId(), res, PluginResult.Status.OK, false);
            } catch (Exception e) {
                XLog.tag(TAG).e(action + " execute exception", e);
                return false;
            }
        } else {
            // 异步执行
            try {
                // The target method must take a JSONArray and a String callback id.
                Object res = ReflectUtils.reflect(this)
                        .method(action, args, callbackContext.getCallbackId())
                        .get();
                if (res == null) {
                    return false;
                }
                JSUtils.execCallback(webView, callbackContext.getCallbackId(), res, PluginResult.Status.OK, false);
            } catch (Exception e) {
                XLog.tag(TAG).e(action + " execute exception", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves a localized string through the activity's application context, so it needs the
     * plugin to be initialized with cordova set.
     */
    protected String getString(int res) {
        return cordova.getActivity().getApplicationContext().getResources().getString(res);
    }
}
