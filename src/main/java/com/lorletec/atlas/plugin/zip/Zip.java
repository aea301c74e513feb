/*
 * Gives the web layer two asynchronous file jobs: image compression through Luban, and zip
 * extraction on a single background thread. Each public method reads the source path at index 0
 * and an optional options object at index 1 of its JSONArray. It then validates them, resolves a
 * destination, starts the job and returns a JSON status string from PluginUtils.result straight
 * away. The job's outcome reaches JavaScript later through JSUtils.execCallback with the same
 * callbackId. A destination that starts with an underscore is a relative path, and isInside keeps
 * it within a base directory.
 */
package com.lorletec.atlas.plugin.zip;

import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ZipUtils;
import com.lorletec.atlas.plugin.AtlasPlugin;
import com.lorletec.atlas.plugin.zip.enums.ImageFormatEnum;
import com.lorletec.atlas.util.JSUtils;
import com.lorletec.atlas.util.PluginUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * @Description: 文件压缩解压缩
 */
public class Zip extends AtlasPlugin {

    /**
     * The returned string only says whether the arguments were accepted and compression started;
     * the output path and size, or the error message, arrive through callbackId with keepCallback
     * false, so the JS callback fires once.
     */
    public String compressImg(JSONArray args, String callbackId) {
        int code = PluginUtils.CODE_SUCCESS;
        String message = PluginUtils.SUCCESS;
        // A missing first argument becomes "", which is rejected just below with
        // CODE_ILLEGAL_ARGUMENT.
        String src = args.optString(0, "");
        String dst = "";
        boolean overwrite = false;
        JSONObject json = args.optJSONObject(1);
        try {
            if ((TextUtils.isEmpty(src))) {
                throw new IllegalArgumentException("src can not be null or empty");
            }
            // JPG applies whenever no options object is passed; with options, a format name that
            // ImageFormatEnum.find does not know, such as "webp", fails with
            // CODE_ILLEGAL_ARGUMENT.
            ImageFormatEnum imageFormat = ImageFormatEnum.JPG;
            if (json != null) {
                String formatName = json.optString("format", ImageFormatEnum.JPG.getName());
                imageFormat = ImageFormatEnum.find(formatName);
                if (imageFormat == null) {
                    throw new IllegalArgumentException("format is invalid");
                }
                overwrite = json.optBoolean("overwrite", false);
                dst = json.optString("dst", "");
            }
            // Default output is the external app cache directory with a name of the current
            // milliseconds plus the format, e.g. "<millis>.png".
            String targetPath = PathUtils.getExternalAppCachePath();
            String fileName = System.currentTimeMillis() + "." + imageFormat.getName();
            if (!TextUtils.isEmpty(dst)) {
                // Only a dst starting with "_" moves the output; it is split at its last slash, so
                // "_thumbs/a.jpg" gives targetPath <cache>/thumbs and fileName "/a.jpg", joined as
                // <cache>/thumbs/a.jpg. A dst with no slash makes substring throw, which ends in
                // CODE_FAILED. Any other non-empty dst keeps the default location but still
                // enables the directory and overwrite checks below.
                if (dst.startsWith("_")) {
                    int index = dst.lastIndexOf("/");
                    targetPath = PathUtils.getExternalAppCachePath() + File.separator + dst.substring(1, index);
                    fileName = dst.substring(index);
                    // Both the folder and the full file path are compared in canonical form
                    // against the cache directory, so "_../x/a.jpg" resolves outside it and is
                    // rejected.
                    if (!isInside(PathUtils.getExternalAppCachePath(), targetPath)
                            || !isInside(PathUtils.getExternalAppCachePath(), targetPath + fileName)) {
                        throw new IllegalArgumentException("dst is invalid");
                    }
                }
                // Ensures targetPath exists before Luban writes into it.
                FileUtils.createOrExistsDir(targetPath);
                // Without overwrite, an existing file at the final path gives CODE_FAILED rather
                // than CODE_ILLEGAL_ARGUMENT, because RuntimeException is caught by the general
                // handler.
                if (!overwrite) {
                    if (FileUtils.isFileExists(targetPath + fileName)) {
                        throw new RuntimeException("file already exists");
                    }
                }
            }
            // The rename lambda needs an effectively final copy; it makes Luban name the output
            // fileName instead of choosing its own name.
            String finalFileName = fileName;
            // The compressed image is written into targetPath under finalFileName;
            // setFocusAlpha(true) asks Luban to keep the alpha channel.
            Luban.with(cordova.getContext())
                    .load(src)
                    .setTargetDir(targetPath)
                    .setFocusAlpha(true)
                    .setRenameListener(filePath -> finalFileName)
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(File file) {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                // Reports the absolute output path and its size in bytes; if
                                // building this JSON throws, the exception is swallowed and no
                                // callback is sent.
                                jsonObject.put("target", file.getAbsolutePath());
                                jsonObject.put("size", file.length());
                                JSUtils.execCallback(webView, callbackId, jsonObject, PluginResult.Status.OK, false);
                            } catch (JSONException e) {
                                //ignore
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Any compression failure reaches JavaScript as an ERROR result
                            // holding only the throwable's message.
                            JSUtils.execCallback(webView, callbackId, e.getMessage(), PluginResult.Status.ERROR, false);
                        }
                    })
                    .launch();
        } catch (IllegalArgumentException e) {
            // This catch has to come before the general one, because IllegalArgumentException is
            // also an Exception and would otherwise be reported as CODE_FAILED.
            code = PluginUtils.CODE_ILLEGAL_ARGUMENT;
            message = e.getMessage();
        } catch (Exception e) {
            code = PluginUtils.CODE_FAILED;
            message = e.getMessage();
        }
        return PluginUtils.result(code, message);
    }

    /**
     * Same return contract as compressImg, except that success uses the three-argument
     * execCallback, which keeps the JS callback alive, while failure ends it.
     */
    public String unzipFile(JSONArray args, String callbackId) {
        int code = PluginUtils.CODE_SUCCESS;
        String message = PluginUtils.SUCCESS;

        String src = args.optString(0, "");
        String dst = "";
        JSONObject json = args.optJSONObject(1);
        try {
            if ((TextUtils.isEmpty(src))) {
                throw new IllegalArgumentException("src can not be null or empty");
            }
            if (json != null) {
                dst = json.optString("dst", "");
            }
            // Default extraction target is the external app cache directory itself.
            String targetPath = PathUtils.getExternalAppCachePath();
            if (!TextUtils.isEmpty(dst)) {
                // With a leading "_", the rest of dst names a folder beside the archive, e.g. src
                // /x/a.zip with dst "_out" gives /x/out; if src is not an existing file, the
                // default target stays.
                if (dst.startsWith("_")) {
                    File srcFile = new File(src);
                    if (srcFile.isFile()) {
                        targetPath = srcFile.getParent() + File.separator + dst.substring(1);
                        // A canonical comparison against the archive's folder rejects values such
                        // as "_../y" that climb out of it.
                        if (!isInside(srcFile.getParent(), targetPath)) {
                            throw new IllegalArgumentException("dst is invalid");
                        }
                    }
                }
                // This check runs only when dst was given: the target must not exist yet,
                // otherwise the result is CODE_FAILED.
                if (FileUtils.isFileExists(targetPath)) {
                    throw new RuntimeException("dest path already exists");
                }
                FileUtils.createOrExistsDir(targetPath);
            }

            String finalTargetPath = targetPath;
            // Extraction runs on a ThreadUtils single-thread executor, and ThreadUtils calls
            // onSuccess or onFail with the outcome.
            ThreadUtils.executeBySingle(new ThreadUtils.SimpleTask<List<File>>() {
                @Override
                public List<File> doInBackground() throws Throwable {
                    return ZipUtils.unzipFile(src, finalTargetPath);
                }

                @Override
                public void onSuccess(List<File> output) {
                    JSONArray jsonArray = new JSONArray();
                    // Builds one JSON object per extracted entry; a JSONException leaves that
                    // object partly filled, but it is still appended.
                    for (File file : output) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("directory", file.isDirectory());
                            jsonObject.put("name", file.getName());
                            // For a file, path is its containing folder; for a directory, path is
                            // the directory's own path.
                            jsonObject.put("path", file.isFile() ? file.getParent() : file.getPath());
                            jsonObject.put("absolute", file.getAbsolutePath());
                            jsonObject.put("size", FileUtils.getLength(file));
                        } catch (JSONException e) {
                            //ignore
                        }
                        jsonArray.put(jsonObject);
                    }
                    JSUtils.execCallback(webView, callbackId, jsonArray);
                }

                @Override
                public void onFail(Throwable t) {
                    super.onFail(t);
                    JSUtils.execCallback(webView, callbackId, t.getMessage(), PluginResult.Status.ERROR, false);
                }
            });
        } catch (IllegalArgumentException e) {
            code = PluginUtils.CODE_ILLEGAL_ARGUMENT;
            message = e.getMessage();
        } catch (Exception e) {
            code = PluginUtils.CODE_FAILED;
            message = e.getMessage();
        }
        return PluginUtils.result(code, message);
    }

    /**
     * Canonical paths resolve "." and ".." before comparing, so "/cache/../etc" becomes "/etc" and
     * fails. Adding the separator stops a sibling such as "/cache2" from matching base "/cache",
     * and the base itself counts as inside. getCanonicalPath may throw IOException, which callers
     * turn into CODE_FAILED.
     */
    private static boolean isInside(String base, String path) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }
}
