/*
 * Shared helpers for plugins: they build the JSON status string that plugin methods return
 * synchronously, treat the text "null" as empty, convert maps to JSONObject, and load asset
 * configurations in which an optional app file overrides a required default.
 */
package com.lorletec.atlas.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.ResourceUtils;
import com.lorletec.atlas.intf.IConfig;
import com.elvishew.xlog.XLog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUtils {
    public static final String TAG = PluginUtils.class.getSimpleName();

    public static final String SUCCESS = "success";
    public static final String CODE = "code";
    public static final String DATA = "data";
    public static final int CODE_SUCCESS = 1;
    public static final int CODE_ILLEGAL_ARGUMENT = -1;
    public static final int CODE_FAILED = -2;

    /**
     * Every result overload builds the same shape: result(1, "success") gives
     * {"code":1,"data":"success"}. A null String, JSONObject or JSONArray leaves out "data",
     * because JSONObject.put with null removes the key, e.g. a null exception message gives
     * {"code":-2}.
     */
    public static String result(int code, int data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(CODE, code);
            jsonObject.put(DATA, data);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String result(int code, String data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(CODE, code);
            jsonObject.put(DATA, data);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String result(int code, JSONObject data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(CODE, code);
            jsonObject.put(DATA, data);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String result(int code, JSONArray data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(CODE, code);
            jsonObject.put(DATA, data);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * The literal text "null", as produced when a null value is turned into a string, counts as
     * empty along with null and "".
     */
    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value) || "null".equals(value);
    }

    /**
     * Entries that JSONObject rejects, such as a NaN Double, are logged and skipped, so one bad
     * value does not stop the conversion.
     */
    public static JSONObject map2JSONObject(Map<String, Object> map) {
        JSONObject object = new JSONObject();
        for(Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            try {
                object.put(key, value);
            } catch (JSONException e) {
                XLog.tag(TAG).w("wrap JSONObject error, key = " + key + ", value = " + value);
            }
        }
        return object;
    }

    /**
     * The default asset is required, and a missing or empty one throws RuntimeException. The app
     * asset is optional; when present it is parsed into a second instance and passed to the
     * default's merge, so both files must parse as clz.
     */
    public static <T extends IConfig<T>> T loadConfig(String defaultPath, String path, Class<T> clz) {
        String defaultJson = ResourceUtils.readAssets2String(defaultPath);
        if(TextUtils.isEmpty(defaultJson)) {
            throw new RuntimeException("Default config file is not exist or file is empty");
        }
        String json = ResourceUtils.readAssets2String(path);
        T config = JSON.parseObject(defaultJson, clz);
        if (TextUtils.isEmpty(json)) {
            return config;
        }
        T other = JSON.parseObject(json, clz);
        config.merge(other);
        return config;
    }

}
