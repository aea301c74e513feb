/*
 * Appends timestamped lines to per-day text files in a test log directory, and only while
 * MeshService's test_logging flag is on. init sets that directory and must run before writeData.
 * writeData opens, appends to and closes the file on every call.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.os.Environment;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TestLog {
    private final static String TAG = "Util";
    private static String logDir = "";

    /**
     * Prefixes the caller's name with today's date, giving one file per name per day.
     */
    private static String getLogFn(String fn) {
        Date curDate = Calendar.getInstance().getTime();
        String dateStr = new SimpleDateFormat("yyyy_MM_dd_").format(curDate);

        return dateStr + fn + ".log";
    }

    public static void init() {
            logDir = Environment.getExternalStorageDirectory() + File.separator + "ralrirex" + File.separator + "log" + File.separator + "test";
            File dir = new File(logDir);
            if(!dir.exists())
                dir.mkdirs();
    }

    public static void writeData(String fn, String data){

        if(!MeshService.getInstance().test_logging) return;

        Log.d(TAG, (MeshService.getInstance().test_logging?"":"@") + "log to " + logDir + File.separator + getLogFn(fn) + ", data "+data);
        BufferedWriter writer = null;
        try {
            // Append mode keeps earlier lines; on an IOException the stack trace is printed and
            // the line is lost.
            writer = new BufferedWriter(new FileWriter(logDir + File.separator + getLogFn(fn),true));
            writer.write(refFormatNowDate() + "   " + data);
            writer.newLine();
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Millisecond timestamp built with a fixed English locale, so the text does not change with
     * device settings.
     */
    public static String refFormatNowDate() {
        Date nowTime = new Date(System.currentTimeMillis());
        SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH);
        return sdFormatter.format(nowTime);
    }
}
