/*
 * Sends a result for a JavaScript callback id back through the Cordova web view, wrapping the data
 * in a PluginResult whose payload type follows the data's runtime type.
 */
package com.lorletec.atlas.util;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSUtils {

    /**
     * Shortcut for an OK result with keepCallback true, so the same id can receive further
     * results.
     */
    public static void execCallback(CordovaWebView webView, String callbackId, Object data) {
        execCallback(webView, callbackId, data, PluginResult.Status.OK, true);
    }

    public static void execCallback(CordovaWebView webView, String callbackId, Object data, PluginResult.Status status, boolean keepCallback) {
        CallbackContext callbackContext = new CallbackContext(callbackId, webView);
        PluginResult pluginResult;
        // String, JSONObject, JSONArray, Integer, Float and Boolean keep their types; anything
        // else, such as a Long or Double, is sent as its toString() text, and null is sent as an
        // empty string.
        if (data instanceof String) {
            pluginResult = new PluginResult(status, (String) data);
        } else if (data instanceof JSONObject) {
            pluginResult = new PluginResult(status, (JSONObject) data);
        } else if (data instanceof JSONArray) {
            pluginResult = new PluginResult(status, (JSONArray) data);
        } else if (data instanceof Integer) {
            pluginResult = new PluginResult(status, (int) data);
        } else if (data instanceof Float) {
            pluginResult = new PluginResult(status, (float) data);
        } else if (data instanceof Boolean) {
            pluginResult = new PluginResult(status, (Boolean) data);
        } else {
            pluginResult = new PluginResult(status, data != null ? data.toString() : "");
        }
        // With keepCallback false, Cordova drops the JS callback after delivering this result.
        pluginResult.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(pluginResult);
    }
}
