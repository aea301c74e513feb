/*
 * Builds a file printer from a Log configuration (the bean Log type, not android.util.Log).
 * createPrinter asks getPolicy for a rolling policy and reads a folder name from the log's extras
 * bundle. It then wires both into a FilePrinter with date-named files, size-based backups and
 * age-based cleanup. Both steps follow the log's continue-when-error flag. When the flag is set,
 * missing or bad settings fall back to defaults. When it is clear, the cause goes into
 * lastException and createPrinter returns null instead of a printer.
 */
package com.lorletec.kaleidoscope.util.log.file;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.lorletec.kaleidoscope.util.log.bean.Log;
import com.lorletec.kaleidoscope.util.log.bean.RollingPolicy;
import com.lorletec.kaleidoscope.util.log.ext.flattener.DefaultFlattener2;
import com.lorletec.kaleidoscope.util.log.inter.LogPrinterHelper;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy2;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;

public class FileLogPrinterHelper implements LogPrinterHelper {

    /**
     * Bundle keys read from Log.getExtras(): a folder name placed under the external storage base
     * path, and a RollingPolicy serialized as JSON for Gson.
     */
    public static final String BUNDLE_PARAM_LOG_FOLDER = "folder";
    public static final String BUNDLE_PARAM_ROLLING_POLICY = "rollingPolicy";
    private static final String DEFAULT_LOG_FOLDER_NAME = "logs";
    /**
     * Set only on the null-return paths of createPrinter and never reset on success, so read it
     * right after a null return.
     */
    private Exception lastException;


    @Override
    public Printer createPrinter(Context context, Log log) {
        RollingPolicy rollingPolicy;
        try {
            rollingPolicy = getPolicy(log);
        } catch (Exception e) {
            lastException = e;
            return null;
        }

        // Prefer the app-specific external files directory; getExternalFilesDir returns null when
        // shared storage is unavailable, and then the root of external storage is used instead.
        File externalFilesDir = context.getExternalFilesDir(null);
        String externalStorePath = externalFilesDir == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : externalFilesDir.getAbsolutePath();
        Bundle extras = log.getExtras();
        String logFolder = "";
        if (extras != null) {
            logFolder = extras.getString(BUNDLE_PARAM_LOG_FOLDER, "");
        }

        // A missing key, a null value and an empty string all land here; lenient mode uses "logs",
        // giving the base path plus "/logs".
        if (TextUtils.isEmpty(logFolder)) {
            if (log.isContinueWhenError()) {
                logFolder = DEFAULT_LOG_FOLDER_NAME;
            } else {
                lastException = new IllegalArgumentException("log folder is null");
                return null;
            }
        }

        String logPath = externalStorePath + File.separator + logFolder;

        // The backup strategy gets maxFileSize and maxIndex. The clean strategy is keyed on
        // last-modified time, with a window of maxHistory history units converted to milliseconds.
        // Timestamps are formatted with the log's date format.
        return new FilePrinter.Builder(logPath)
                .fileNameGenerator(new DateFileNameGenerator())
                .backupStrategy(new FileSizeBackupStrategy2(rollingPolicy.getMaxFileSize(), rollingPolicy.getMaxIndex()))
                .cleanStrategy(new FileLastModifiedCleanStrategy(rollingPolicy.getHistoryUnit().toMillis(rollingPolicy.getMaxHistory())))
                .flattener(new DefaultFlattener2(log.getDateFormat()))
                .build();
    }

    @Override
    public Exception getLastException() {
        return lastException;
    }


    /**
     * Resolves the policy in stages, each running only while policy is still null: extras, then
     * the JSON string, then the Gson parse. A stage that cannot proceed either installs a default
     * RollingPolicy (lenient) or throws (strict); createPrinter turns the throw into
     * lastException.
     */
    private RollingPolicy getPolicy(Log log) {
        RollingPolicy policy = null;
        String rollingPolicyJson = null;
        boolean canFirstPutDefaultValue = log.isContinueWhenError();

        Bundle extras = log.getExtras();
        if (extras == null) {
            if (canFirstPutDefaultValue) {
                policy = new RollingPolicy();
            } else {
                throw new IllegalArgumentException("extras of log param is null");
            }
        }

        if (policy == null) {
            rollingPolicyJson = extras.getString(BUNDLE_PARAM_ROLLING_POLICY, "");
            if (TextUtils.isEmpty(rollingPolicyJson)) {
                if (canFirstPutDefaultValue) {
                    policy = new RollingPolicy();
                } else {
                    throw new IllegalArgumentException("policy json of extras is null");
                }
            }
        }

        if (policy == null) {
            Gson gson = new Gson();
            try {
                policy = gson.fromJson(rollingPolicyJson, RollingPolicy.class);
            } catch (JsonSyntaxException e) {
                // In strict mode the Gson exception itself is rethrown, not wrapped.
                if (canFirstPutDefaultValue) {
                    policy = new RollingPolicy();
                } else {
                    throw e;
                }
            }
        }

        // Validation runs on parsed and default policies alike. A maxIndex of 0 passes and only
        // negatives fail, while maxHistory must be at least 1. For example, JSON with maxHistory 0
        // becomes DEFAULT_MAX_HISTORY in lenient mode and an IllegalArgumentException in strict
        // mode.
        int maxIndex = policy.getMaxIndex();
        if (maxIndex < 0) {
            if (canFirstPutDefaultValue) {
                policy.setMaxIndex(RollingPolicy.DEFAULT_MAX_INDEX);
            } else {
                throw new IllegalArgumentException("max index is invalid, max index is" + maxIndex);
            }
        }

        if (policy.getHistoryUnit() == null) {
            if (canFirstPutDefaultValue) {
                policy.setHistoryUnit(RollingPolicy.DEFAULT_TIME_UNIT);
            } else {
                throw new IllegalArgumentException("history unit is null");
            }
        }

        int maxHistory = policy.getMaxHistory();
        if (maxHistory <= 0) {
            if (canFirstPutDefaultValue) {
                policy.setMaxHistory(RollingPolicy.DEFAULT_MAX_HISTORY);
            } else {
                throw new IllegalArgumentException("max history is invalid, max history is " + maxHistory);
            }
        }
        return policy;
    }


}
