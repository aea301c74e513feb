package com.ralrirex.connectedmesh.lib.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Appends the mesh link events (central ready, welcome, exited, device count) to one file per
 * day under the util log directory. Callers put refFormatNowDate() at the front of each line.
 * Like DeviceLog, it writes nothing while Util.noLogger is set.
 */
public class UtilLog {
    private final static String TAG = "Util";

    /**
     * One file per day, e.g. yyyy_MM_dd.log.
     */
    private static String getLogFn() {
        Date curDate = Calendar.getInstance().getTime();
        String dateStr = new SimpleDateFormat("yyyy_MM_dd").format(curDate);

        return dateStr + ".log";
    }

    public static void writeData(String data) {
        if (Util.noLogger) return;

        // the storage of now, like DeviceLog and TestLog after their init
        String logDir = Environment.getExternalStorageDirectory() + File.separator + "ralrirex" + File.separator + "log" + File.separator + "util";
        File dir = new File(logDir);
        if (!dir.exists())
            dir.mkdirs();
        Log.d(TAG, "log to " + logDir + File.separator + getLogFn() + ", data " + data);
        try {
            // Opened in append mode, so each call adds one line.
            BufferedWriter writer = new BufferedWriter(new FileWriter(logDir + File.separator + getLogFn(), true));
            writer.write(data);
            writer.newLine();
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String refFormatNowDate() {
        return TestLog.refFormatNowDate();
    }
}
