/*
 * Downloads files for a Cordova web page, either one URL or a list fetched in parallel, into
 * folders under the app's external files directory. Each entry point checks its arguments
 * synchronously and returns a status string at once. It then starts FileDownloader tasks whose
 * listeners send progress, completion and error results to the page under the caller's callback
 * id. Every save location is resolved to a canonical path and must stay inside the storage root,
 * and an optional MD5 per file is compared once the download finishes. FileDownloader has to be
 * set up in pluginInitialize before any task is created.
 */
package com.lorletec.atlas.downloader;

import android.os.Environment;
import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.lorletec.atlas.plugin.AtlasPlugin;
import com.lorletec.atlas.util.JSUtils;
import com.lorletec.atlas.util.PluginUtils;
import com.elvishew.xlog.XLog;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件下载器
 */
public class Downloader extends AtlasPlugin {

    public static final String TAG = "Downloader";

    private static final String HTTP_SCHEME = "http://";
    private static final String HTTPS_SCHEME = "https://";

    /**
     * Subfolder used when the caller gives no path, giving e.g. <externalFilesDir>/download.
     */
    private static final String DEFAULT_DOWNLOAD_FOLDER_NAME = "download";

    /**
     * FileDownloader.setup must run before FileDownloader.getImpl().create is called in either
     * download method, so this initialisation comes first.
     */
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        FileDownloader.setup(cordova.getContext());
    }

    /**
     * Starts one download of args[0] with optional args[1] options {path, target, md5}. The
     * returned string only reports validation and task start: status 1 with "success", or -1 with
     * the IllegalArgumentException message. The file path or failure arrives later through
     * callbackId.
     */
    public String createDownload(final JSONArray args, final String callbackId) {
        int status = 1;
        String message = "success";

        String url = args.optString(0, "");
        JSONObject options = args.optJSONObject(1);

        try {
            if (PluginUtils.isEmpty(url)) {
                throw new IllegalArgumentException(getString(R.string.missing_url));
            }
            if (!isValidUrl(url)) {
                throw new IllegalArgumentException(getString(R.string.invalid_url));
            }
            if (PluginUtils.isEmpty(callbackId)) {
                throw new IllegalArgumentException(getString(R.string.missing_callback_id));
            }

            // getExternalFilesDir can return null when shared storage is unavailable; the public
            // external storage root is then used as the base instead.
            File externalCacheFile = cordova.getContext().getExternalFilesDir(null);
            if (externalCacheFile == null) {
                externalCacheFile = Environment.getExternalStorageDirectory();
            }
            String savePath = externalCacheFile.getAbsolutePath();
            String path = DEFAULT_DOWNLOAD_FOLDER_NAME;
            String target = null;
            String md5 = null;

            if (options != null) {
                // optString yields "" for a missing key, which is replaced by the default folder;
                // target and md5 stay "" in that case and count as absent below.
                path = options.optString("path");
                if (TextUtils.isEmpty(path)) {
                    path = DEFAULT_DOWNLOAD_FOLDER_NAME;
                }

                target = options.optString("target");
                md5 = options.optString("md5");
            }

            // Both the folder and, when given, folder/target are checked, so a target such as
            // "../../x" cannot climb out even when path itself is fine.
            String targetPath = savePath + File.separator + path;
            if (!isInsideFolder(savePath, targetPath)
                    || (!TextUtils.isEmpty(target)
                    && !isInsideFolder(savePath, targetPath + File.separator + target))) {
                throw new IllegalArgumentException("Download path is outside the storage folder");
            }
            BaseDownloadTask downloadTask = FileDownloader.getImpl()
                    .create(url);
            // With no target the path is passed as a folder (the true flag), so FileDownloader
            // chooses the file name; otherwise target is the full file name under the folder.
            if (TextUtils.isEmpty(target)) {
                downloadTask.setPath(targetPath, true);
            } else {
                downloadTask.setPath(targetPath + File.separator + target);
            }

            // Copied into a final local so the anonymous listener can capture it.
            final String finalMd5 = md5;
            downloadTask.setListener(new SimpleFileDownloaderListener() {
                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    super.progress(task, soFarBytes, totalBytes);
                    if (PluginUtils.isEmpty(callbackId)) {
                        return;
                    }

                    JSONObject result = getProgressResult(soFarBytes, totalBytes);
                    JSUtils.execCallback(webView, callbackId, result);
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    super.completed(task);
                    if (PluginUtils.isEmpty(callbackId)) {
                        return;
                    }

                    String filePath = task.getTargetFilePath();
                    XLog.tag(TAG)
                            .d("File downloaded to: " + filePath);

                    boolean success = true;
                    String data = filePath;
                    // The MD5 check runs only when one was supplied. On a mismatch the file stays
                    // on disk, but the page gets success false and a formatted failure message
                    // instead of the path.
                    if (!TextUtils.isEmpty(finalMd5)) {
                        success = fileMd5Check(task.getTargetFilePath(), finalMd5);
                        if (!success) {
                            data = String.format(getString(R.string.md5_check_failed), filePath);
                        }
                    }

                    JSONObject result = new JSONObject();
                    try {
                        result.put("success", success);
                        result.put("data", data);
                    } catch (JSONException e) {
                        // ignore
                    }

                    JSUtils.execCallback(webView, callbackId, result, success ? PluginResult.Status.OK : PluginResult.Status.ERROR, false);
                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    super.error(task, e);
                    if (PluginUtils.isEmpty(callbackId)) {
                        return;
                    }

                    // url and targetPath are the effectively final locals of the enclosing method,
                    // captured by this listener.
                    XLog.tag(TAG)
                            .e("Download failed" +
                                    ", url = " + url +
                                    ", targetPath = " + targetPath, e);

                    JSONObject result = new JSONObject();
                    try {
                        result.put("success", false);
                        result.put("data", e.getMessage());
                    } catch (JSONException e1) {
                        // ignore
                    }
                    JSUtils.execCallback(webView, callbackId, result, PluginResult.Status.ERROR, false);
                }
            }).start();
        } catch (IllegalArgumentException e) {
            // Only argument and path failures are turned into a -1 status here; failures during
            // the download itself go through the error listener.
            status = -1;
            message = e.getMessage();
        }

        return PluginUtils.result(status, message);
    }

    /**
     * Batch form: args[0] is an array of URLs, and args[1] may hold arrays paths, targets and md5s
     * aligned by index, plus a boolean sensitive. All tasks run as one queue with one shared
     * listener, and a single combined result is sent once every URL has an entry.
     */
    public String createDownloads(JSONArray args, String callbackId) {
        int status = 1;
        String message = "success";

        JSONArray urls = args.optJSONArray(0);
        JSONObject options = args.optJSONObject(1);

        try {
            if (urls == null) {
                throw new IllegalArgumentException(getString(R.string.missing_urls));
            }
            if (PluginUtils.isEmpty(callbackId)) {
                throw new IllegalArgumentException(getString(R.string.missing_callback_id));
            }

            JSONArray paths = null;
            JSONArray targets = null;
            JSONArray md5s = null;
            boolean sensitive = false;

            if (options != null) {
                paths = options.optJSONArray("paths");
                targets = options.optJSONArray("targets");
                md5s = options.optJSONArray("md5s");
                sensitive = options.optBoolean("sensitive", false);

                // Each per-file array must match the URL count one to one; for example 3 URLs with
                // 2 paths is rejected before any task is created.
                if (paths != null && paths.length() != urls.length()) {
                    throw new IllegalArgumentException(getString(R.string.paths_mismatch));
                }
                if (targets != null && targets.length() != urls.length()) {
                    throw new IllegalArgumentException(getString(R.string.targets_mismatch));
                }
                if (md5s != null && md5s.length() != urls.length()) {
                    throw new IllegalArgumentException(getString(R.string.md5s_mismatch));
                }
            }

            File externalCacheFile = cordova.getContext().getExternalFilesDir(null);
            if (externalCacheFile == null) {
                externalCacheFile = Environment.getExternalStorageDirectory();
            }
            String savePath = externalCacheFile.getAbsolutePath();

            List<BaseDownloadTask> tasks = new ArrayList<>();
            // Keyed by URL in insertion order. A null value means not yet finished; later it holds
            // the saved path or, in non-sensitive mode, an MD5 failure message. Duplicate URLs
            // share one entry, so the final data array has one element per distinct URL.
            Map<String, String> downloadedMap = new LinkedHashMap<>();
            for (int i = 0; i < urls.length(); i++) {
                String url = urls.optString(i, "");
                if (!isValidUrl(url)) {
                    throw new IllegalArgumentException(getString(R.string.invalid_urls));
                }
                // Every URL is registered up front, so the completion check cannot pass until
                // every task has reported.
                downloadedMap.put(url, null);

                String path = DEFAULT_DOWNLOAD_FOLDER_NAME;
                if (paths != null) {
                    // An empty entry gives targetPath savePath + "/", which resolves to savePath
                    // itself and passes the containment check, so that file is saved directly in
                    // the root.
                    path = paths.optString(i, "");
                }
                String target = "";
                if (targets != null) {
                    target = targets.optString(i, "");
                }
                String md5 = "";
                if (md5s != null) {
                    md5 = md5s.optString(i, "");
                }

                // A bad entry at any index aborts the whole batch before any task starts, because
                // tasks are only started after the loop.
                String targetPath = savePath + File.separator + path;
                if (!isInsideFolder(savePath, targetPath)
                        || (!TextUtils.isEmpty(target)
                        && !isInsideFolder(savePath, targetPath + File.separator + target))) {
                    throw new IllegalArgumentException("Download path is outside the storage folder");
                }
                BaseDownloadTask downloadTask = FileDownloader.getImpl()
                        .create(url);
                if (TextUtils.isEmpty(target)) {
                    downloadTask.setPath(targetPath, true);
                } else {
                    downloadTask.setPath(targetPath + File.separator + target);
                }
                // The tag carries the index and per-file options so the shared listener can tell
                // which request a callback belongs to.
                downloadTask.setTag(new FileDownloadOptions(i, path, target, md5));

                tasks.add(downloadTask);
            }

            final boolean finalSensitive = sensitive;
            // One listener serves every task in the set; per-task data is read back from the
            // FileDownloadOptions tag.
            FileDownloadQueueSet downloadQueueSet = new FileDownloadQueueSet(new SimpleFileDownloaderListener() {
                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    super.progress(task, soFarBytes, totalBytes);
                    if (PluginUtils.isEmpty(callbackId)) {
                        return;
                    }

                    JSONObject result = getProgressResult(soFarBytes, totalBytes);
                    try {
                        // The index lets the page map progress events to positions in the URL
                        // array.
                        result.put("index", ((FileDownloadOptions) task.getTag()).index);
                    } catch (JSONException e) {
                        // ignore
                    }

                    JSUtils.execCallback(webView, callbackId, result);
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    super.completed(task);
                    if (PluginUtils.isEmpty(callbackId)) {
                        return;
                    }

                    String filePath = task.getTargetFilePath();
                    String finalMd5 = ((FileDownloadOptions) task.getTag()).md5;
                    // Completion is only recorded for URLs that were registered; any other URL is
                    // reported through error with the actual and expected paths.
                    if (downloadedMap.containsKey(task.getUrl())) {
                        boolean success = true;
                        String data = filePath;
                        if (TextUtils.isEmpty(finalMd5)) {
                            downloadedMap.put(task.getUrl(), filePath);
                        } else {
                            success = fileMd5Check(task.getTargetFilePath(), finalMd5);
                            if (!success) {
                                data = String.format(getString(R.string.md5_check_failed), filePath);
                                // In sensitive mode the failure goes straight to the error
                                // callback and the map entry stays null. The all-finished check
                                // below then never passes, so no combined result is sent for this
                                // call.
                                if (finalSensitive) {
                                    // 如果文件md5验证失败，则cordova直接通知结果
                                    error(task, new RuntimeException(data));
                                } else {
                                    // 非敏感模式下记录校验失败信息
                                    downloadedMap.put(task.getUrl(), data);
                                }
                            } else {
                                downloadedMap.put(task.getUrl(), filePath);
                            }
                        }

                        // Check ALL files have been downloaded
                        boolean allFinished = true;
                        // Stops at the first empty value. For example, with 3 URLs and two done,
                        // the null third entry keeps the combined result from being sent.
                        for (String newPath : downloadedMap.values()) {
                            if (TextUtils.isEmpty(newPath)) {
                                // there exist some files haven't been downloaded
                                allFinished = false;
                                break;
                            }
                        }

                        if (allFinished) {
                            JSONObject result = new JSONObject();
                            try {
                                // success is the outcome of the task that completed last. An
                                // earlier non-sensitive MD5 failure shows up only as its message
                                // inside the data array.
                                result.put("success", success);
                                JSONArray filePathArray = new JSONArray();
                                for (String newTargetPath : downloadedMap.values()) {
                                    filePathArray.put(newTargetPath);
                                }
                                result.put("data", filePathArray);
                            } catch (JSONException e) {
                                // ignore
                            }
                            JSUtils.execCallback(webView, callbackId, result, success ? PluginResult.Status.OK : PluginResult.Status.ERROR, false);
                        }
                    } else {
                        // convert this error to cordova
                        String actualTargetPath = task.getPath();
                        // getPath is the configured folder or file path, compared in the message
                        // with the path stored in the tag.
                        String expectTargetPath = ((FileDownloadOptions) task.getTag()).path;
                        error(task, new RuntimeException(String.format(getString(R.string.downloaded_url_mismatch),
                                actualTargetPath, expectTargetPath)));
                    }
                }

                // Also reached directly from completed, for sensitive MD5 failures and
                // unregistered URLs, so one batch can produce several error callbacks.
                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    super.error(task, e);
                    if (PluginUtils.isEmpty(callbackId)) {
                        return;
                    }

                    XLog.tag(TAG)
                            .e("Download failed" +
                                    ", url = " + task.getUrl() +
                                    ", targetPath = " + task.getPath(), e);

                    JSONObject result = new JSONObject();
                    try {
                        result.put("success", false);
                        result.put("data", e.getMessage());
                    } catch (JSONException e1) {
                        // ignore
                    }
                    JSUtils.execCallback(webView, callbackId, result, PluginResult.Status.ERROR, false);
                }
            });

            // downloadTogether queues the tasks to run in parallel, and nothing is downloaded
            // until start is called.
            downloadQueueSet.downloadTogether(tasks);
            downloadQueueSet.start();
        } catch (IllegalArgumentException e) {
            status = -1;
            message = e.getMessage();
        }

        return PluginUtils.result(status, message);
    }

    /**
     * Builds the progress payload. For example, 512 of 2048 bytes gives progress 0.25 and a
     * description formatted with "25%".
     */
    private JSONObject getProgressResult(int current, int total) {
        JSONObject result = new JSONObject();
        try {
            result.put("current", current);
            result.put("total", total);
            // With total 0 the ratio is NaN or infinite. JSONObject rejects it with a
            // JSONException, which is swallowed, so the result keeps only current and total.
            float progress = current * 1.0f / total;
            result.put("progress", progress);
            result.put("description", String.format(getString(R.string.progress_description), (int) (progress * 100) + "%"));
        } catch (JSONException e) {
            // ignore
        }
        return result;
    }

    /**
     * Hashes the downloaded file and compares it with the expected hex digest.
     */
    private boolean fileMd5Check(String filePath, String md5) {
        String calculateMd5 = FileUtils.getFileMD5ToString(filePath);
        // The comparison ignores case, so upper- and lower-case hex digests both match.
        if (!md5.equalsIgnoreCase(calculateMd5)) {
            XLog.tag(TAG).e("File md5 check failed, expected: " + md5 + ", actual: " + calculateMd5);
            return false;
        }
        return true;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the prefix test. For example,
     * base /data/files with path /data/files/../x becomes /data/x and is rejected. An IOException
     * while resolving also counts as outside.
     */
    private static boolean isInsideFolder(String baseFolder, String filePath) {
        try {
            String base = new File(baseFolder).getCanonicalPath();
            String file = new File(filePath).getCanonicalPath();
            // Appending the separator stops a sibling such as /data/files2 from matching base
            // /data/files, while the base itself is still accepted.
            return file.equals(base) || file.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isValidUrl(String url) {
        return !TextUtils.isEmpty(url) &&
                (url.startsWith(HTTP_SCHEME) || url.startsWith(HTTPS_SCHEME));
    }

    /**
     * Per-task options attached to each batch task as its tag, read back in the shared queue
     * listener.
     */
    static class FileDownloadOptions {
        int index;
        String path;
        String target;
        String md5;

        public FileDownloadOptions(int index, String path, String target, String md5) {
            this.index = index;
            this.path = path;
            this.target = target;
            this.md5 = md5;
        }
    }

    /**
     * No-op FileDownloadListener, so the anonymous listeners override only the callbacks they
     * need, and their super calls do nothing.
     */
    static class SimpleFileDownloaderListener extends FileDownloadListener {

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void completed(BaseDownloadTask task) {

        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {

        }

        @Override
        protected void warn(BaseDownloadTask task) {

        }
    }

}
