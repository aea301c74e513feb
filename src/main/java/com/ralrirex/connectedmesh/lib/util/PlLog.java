/*
 * Static logging front end that can send each message to the MeshService callback, to logcat and,
 * through log4j, to a file. Each path is gated separately by logLocal and the Util level settings.
 * File logging is configured lazily by the first message that reaches it.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.os.Environment;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import de.mindpipe.android.logging.log4j.LogConfigurator;

public class PlLog {
    /**
     * When false, every message is also passed to the callback's onPlLogData as "tag, msg".
     */
    public static boolean logLocal = true;

    private static final Logger rootLogger = Logger.getRootLogger();

    /**
     * Set after the first initConfig, so every later call reuses that configuration, including its
     * file name.
     */
    private static boolean configured;

    private PlLog() {

    }

    /**
     * Builds pl_yyyy_MM_dd_HH.log from the current hour. It is called only during the one-time
     * setup, so the file keeps the hour of first use.
     */
    private static String getLogFn() {

        Date curDate = Calendar.getInstance().getTime();
        String dateStr = new SimpleDateFormat("yyyy_MM_dd_HH").format(curDate);

        return "pl_" + dateStr + ".log";
    }

    private static void initConfig() {
        if (!configured) {
            LogConfigurator logConfigurator = new LogConfigurator();

            String logDir = Environment.getExternalStorageDirectory() + File.separator + "ralrirex" + File.separator + "log" + File.separator + "connected";
            File dir = new File(logDir);
            if(!dir.exists())
                dir.mkdirs();

            // Files are capped at 1 MB with up to 20 backups; file lines get a timestamp prefix
            // and logcat lines the bare message.
            logConfigurator.setFileName(logDir + File.separator + getLogFn());
            logConfigurator.setRootLevel(Level.DEBUG);
            logConfigurator.setUseFileAppender(true);
            logConfigurator.setFilePattern("[%d] %m%n");

            logConfigurator.setImmediateFlush(true);
            logConfigurator.setInternalDebugging(false);
            logConfigurator.setMaxBackupSize(20);
            logConfigurator.setMaxFileSize(1024 * 1024);

            logConfigurator.setUseLogCatAppender(true);
            logConfigurator.setLogCatPattern("%m%n");

            logConfigurator.configure();

            configured = true;
        }
    }

    /**
     * Logcat output needs a logcat level of 0 or lower and goes out through Log.w; file output
     * needs a file level of 0 or lower.
     */
    public static void d(final String tag, String msg) {
        if(!logLocal && MeshService.getInstance().mCallback != null)
            MeshService.getInstance().mCallback.onPlLogData(tag+ ", " +msg);

        if(Util.get_logcat_level() <= 0)
            Log.w("PlLog_d "+tag, msg);
        // noLogger skips only the file path; the callback and logcat paths above have already run.
        if(Util.noLogger) return;
        if(Util.get_filelog_level() > 0) return;
        initConfig();
        rootLogger.debug(tag + " " + msg);
    }

    /**
     * Uses a threshold of 1 for both logcat and file output.
     */
    public static void w(final String tag, String msg) {
        if(!logLocal && MeshService.getInstance().mCallback != null)
            MeshService.getInstance().mCallback.onPlLogData(tag+ ", " +msg);

        if(Util.get_logcat_level() <= 1)
            Log.w("PlLog_w "+tag, msg);
        if(Util.noLogger) return;
        if(Util.get_filelog_level() > 1) return;
        initConfig();
        rootLogger.warn(tag + " " + msg);
    }

    /**
     * Logcat uses the same threshold of 0 as d, while file output is allowed for file levels up to
     * 2.
     */
    public static void e(final String tag, String msg) {
        if(!logLocal && MeshService.getInstance().mCallback != null)
            MeshService.getInstance().mCallback.onPlLogData(tag+ ", " +msg);

        if(Util.get_logcat_level() <= 0)
            Log.e("PlLog_e "+tag, msg);
        if(Util.noLogger) return;
        if(Util.get_filelog_level() > 2) return;
        initConfig();
        rootLogger.error(tag + " " + msg);
    }
}
