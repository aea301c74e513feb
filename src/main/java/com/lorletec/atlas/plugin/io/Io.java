/*
 * Exposes file operations to the web layer: resolving a local path, and reading a file as a data
 * URL, as text or as a byte array. Each method takes a JSONArray of arguments and returns a
 * PluginUtils.result string synchronously. resolveLocalFileSystemURL, readAsDataURL and readAsText
 * also deliver their real payload later through JSUtils.execCallback keyed by stubKey, so their
 * synchronous return only reports whether the work was scheduled. resolveLocalFileSystemURL reuses
 * resolveLocalFile and forwards its code and data to the callback.
 */
package com.lorletec.atlas.plugin.io;

import android.text.TextUtils;

import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.lorletec.atlas.plugin.AtlasPlugin;
import com.lorletec.atlas.util.JSUtils;
import com.lorletec.atlas.util.PluginUtils;

import java.nio.charset.StandardCharsets;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Io extends AtlasPlugin
{
    /**
     * Prefix stripped once from the start of a target so callers get a plain filesystem path.
     */
    private static final String FILE_SCHEME = "file://";

    public String resolveLocalFile(JSONArray data)
    {
        String target = data.optString(0, "");
        try
        {
            if (PluginUtils.isEmpty(target))
            {
                throw new IllegalArgumentException(getString(R.string.missing_target_url));
            }
            JSONObject ret = new JSONObject();
            if (target.startsWith(FILE_SCHEME))
            {
                ret.put("fullPath", target.substring(FILE_SCHEME.length()));
            }
            else
            {
                ret.put("fullPath", target);
            }

            return PluginUtils.result(PluginUtils.CODE_SUCCESS, ret);
        }
        catch (IllegalArgumentException | JSONException e)
        {
            return PluginUtils.result(PluginUtils.CODE_ILLEGAL_ARGUMENT, e.getMessage());
        }
    }

    /**
     * Asynchronous form of resolveLocalFile: its result string is parsed back to read the code and
     * data, which are handed to the JS callback on the UI thread after 200 ms.
     */
    public String resolveLocalFileSystemURL(JSONArray data, String stubKey)
    {
        int code;
        String msg;

        try
        {
            String resolveLocalFileRet = resolveLocalFile(data);
            JSONObject resolveLocalFileJo = new JSONObject(resolveLocalFileRet);
            // getInt and get throw JSONException if the result lacks these keys, which lands in
            // the CODE_FAILED branch and schedules no callback.
            final int jsCode = resolveLocalFileJo.getInt("code");
            final Object js = resolveLocalFileJo.get("data");

            ThreadUtils.runOnUiThreadDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // A failed resolve still reaches JS here, with the error message as data and
                    // ERROR status, while the synchronous return below is success.
                    JSUtils.execCallback(webView,
                            stubKey,
                            js,
                            jsCode == PluginUtils.CODE_SUCCESS ? PluginResult.Status.OK : PluginResult.Status.ERROR,
                            false);
                }
            }, 200);
            code = PluginUtils.CODE_SUCCESS;
            msg = "success";
        }
        catch (JSONException e)
        {
            code = PluginUtils.CODE_FAILED;
            msg = e.getMessage();
        }

        return PluginUtils.result(code, msg);
    }

    /**
     * Reads on the single background thread and calls back with {target: {result: ...}}, the same
     * shape for image and non-image files. Images become a base64 data URL always labelled
     * image/jpeg. Other files are read as a string and URL-encoded with the requested encoding
     * (UTF-8 when none is given), so the encoding only affects the URL-encoding step, not how the
     * file is read.
     */
    public String readAsDataURL(JSONArray params, String stubKey)
    {
        String target = params.optString(0, "");
        String encoding = params.optString(1, "");
        int code = PluginUtils.CODE_SUCCESS;
        String msg = "success";

        try
        {
            // An empty path is rejected before any task is queued, so the caller gets
            // CODE_ILLEGAL_ARGUMENT synchronously and no callback fires.
            if (PluginUtils.isEmpty(target))
            {
                throw new IllegalArgumentException(getString(R.string.missing_target_file));
            }
            String finalEncoding = encoding;
            if (PluginUtils.isEmpty(encoding))
            {
                finalEncoding = StandardCharsets.UTF_8.name();
            }

            // Copied into a final local so the anonymous task can capture it.
            final String finalEncoding1 = finalEncoding;
            ThreadUtils.executeBySingle(new ThreadUtils.SimpleTask<String>()
            {
                @Override
                public String doInBackground() throws Throwable
                {
                    String ret;
                    if (ImageUtils.isImage(target))
                    {
                        ret = ("data:image/jpeg;base64," + com.lorletec.artascope.util.common.java.ImageUtils.image2Base64(target));
                    }
                    else
                    {
                        String fileString = FileIOUtils.readFile2String(target);
                        // A null read is turned into an exception so onFail, not onSuccess,
                        // reports it.
                        if (fileString == null)
                        {
                            throw new RuntimeException(Io.this.getString(R.string.read_file_failed));
                        }
                        ret = EncodeUtils.urlEncode(fileString, finalEncoding1);
                    }
                    return ret;
                }

                @Override
                public void onSuccess(String result)
                {
                    try
                    {
                        JSONObject js = new JSONObject();
                        JSONObject target = new JSONObject();
                        String exposeRet = "";
                        // A null or empty result is exposed as an empty string rather than
                        // omitted.
                        if (!TextUtils.isEmpty(result))
                        {
                            exposeRet = result;
                        }
                        target.put("result", exposeRet);
                        js.put("target", target);
                        JSUtils.execCallback(webView, stubKey, js, PluginResult.Status.OK, false);
                    }
                    catch (JSONException ignore)
                    {
                    }
                }

                @Override
                public void onFail(Throwable t)
                {
                    // The error message itself is the callback payload, with ERROR status.
                    super.onFail(t);
                    JSUtils.execCallback(webView, stubKey, t.getMessage(), PluginResult.Status.ERROR, false);
                }
            });
        }
        catch (IllegalArgumentException e)
        {
            code = PluginUtils.CODE_ILLEGAL_ARGUMENT;
            msg = e.getMessage();
        }
        catch (Exception e)
        {
            code = PluginUtils.CODE_FAILED;
            msg = e.getMessage();
        }

        return PluginUtils.result(code, msg);
    }

    /**
     * Same flow as readAsDataURL, but the file is decoded with the requested encoding (UTF-8 when
     * none is given) and returned as plain text without any URL-encoding.
     */
    public String readAsText(JSONArray params, String stubKey)
    {
        String target = params.optString(0, "");
        int code = PluginUtils.CODE_SUCCESS;
        String msg = "success";
        String encoding = params.optString(1, "");
        try
        {
            if (PluginUtils.isEmpty(target))
            {
                throw new IllegalArgumentException(getString(R.string.missing_target_file));
            }

            String finalEncoding = encoding;
            if (PluginUtils.isEmpty(encoding))
            {
                finalEncoding = StandardCharsets.UTF_8.name();
            }

            final String finalEncoding1 = finalEncoding;
            ThreadUtils.executeBySingle(new ThreadUtils.SimpleTask<String>()
            {
                @Override
                public String doInBackground() throws Throwable
                {
                    String fileString = FileIOUtils.readFile2String(target, finalEncoding1);
                    if (fileString == null)
                    {
                        throw new RuntimeException(Io.this.getString(R.string.read_file_failed));
                    }
                    return fileString;
                }

                @Override
                public void onSuccess(String result)
                {
                    try
                    {
                        JSONObject js = new JSONObject();
                        JSONObject target = new JSONObject();
                        String exposeRet = "";
                        if (!TextUtils.isEmpty(result))
                        {
                            exposeRet = result;
                        }
                        target.put("result", exposeRet);
                        js.put("target", target);
                        JSUtils.execCallback(webView, stubKey, js, PluginResult.Status.OK, false);
                    }
                    catch (JSONException ignore)
                    {
                    }
                }

                @Override
                public void onFail(Throwable t)
                {
                    super.onFail(t);
                    JSUtils.execCallback(webView, stubKey, t.getMessage(), PluginResult.Status.ERROR, false);
                }
            });
        }
        catch (IllegalArgumentException e)
        {
            code = PluginUtils.CODE_ILLEGAL_ARGUMENT;
            msg = e.getMessage();
        }
        catch (Exception e)
        {
            code = PluginUtils.CODE_FAILED;
            msg = e.getMessage();
        }

        return PluginUtils.result(code, msg);
    }

    /**
     * Synchronous: the whole file is read into memory on the calling thread and returned as a JSON
     * array of numbers. Java bytes are signed, so each element lies in -128..127, e.g. a 0xFF byte
     * appears as -1, and a caller wanting unsigned values masks with 0xFF.
     */
    public String readAsArrayBuffer(JSONArray params)
    {
        String path = params.optString(0, "");
        JSONObject options = params.optJSONObject(1);
        int code = PluginUtils.CODE_SUCCESS;
        String msg = "success";

        try
        {

            if (PluginUtils.isEmpty(path))
            {
                throw new IllegalArgumentException(getString(R.string.missing_target_file));
            }

            byte[] buffer = FileIOUtils.readFile2BytesByStream(path);
            if (buffer != null)
            {
                JSONArray bufferJa = new JSONArray();
                for (byte aBuffer : buffer)
                {
                    bufferJa.put(aBuffer);
                }
                // Success returns early with the array as data; the shared return below only
                // carries failures.
                return PluginUtils.result(PluginUtils.CODE_SUCCESS, bufferJa);
            }
            else
            {
                // read failed
                code = PluginUtils.CODE_FAILED;
                msg = getString(R.string.read_file_failed);
            }
        }
        catch (IllegalArgumentException e)
        {
            code = PluginUtils.CODE_ILLEGAL_ARGUMENT;
            msg = e.getMessage();
        }

        return PluginUtils.result(code, msg);
    }
}
