/*
 * Turns a log entry into one line that starts with the formatted time, followed by the raw
 * milliseconds, level, tag and message. The formatter is built once in the constructor and reused
 * by flatten. Which formatter is used depends on the device API level.
 */
package com.lorletec.kaleidoscope.util.log.ext.flattener;

import android.os.Build;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.flattener.Flattener2;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Default flattener. Flattens the log in pattern of 'date[timeMillis]|level|tag|message'.
 */
public class DefaultFlattener2 implements Flattener2 {

    private DateTimeFormatter dateTimeFormatter;
    private SimpleDateFormat simpleDateFormat;

    public DefaultFlattener2(String dateFormat) {
        // On API 26 and above, java.time is used; below that, SimpleDateFormat is used. Only the
        // field for the chosen branch is set, and flatten makes the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dateTimeFormatter = DateTimeFormatter.ofPattern(dateFormat);
        } else {
            simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
        }
    }

    @Override
    public CharSequence flatten(long timeMillis, int level, String tag, String message) {
        String dateStr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The system default time zone is read on each call.
            dateStr = LocalDateTime.ofInstant(Instant.ofEpochMilli(timeMillis), ZoneId.systemDefault()).format(dateTimeFormatter);
        } else {
            dateStr = simpleDateFormat.format(timeMillis);
        }
        // For example, time 1000, level INFO, tag T and message m give "<date>[1000]|I|T|m".
        return dateStr + "[" + timeMillis + "]"
                + '|' + LogLevel.getShortLevelName(level)
                + '|' + tag
                + '|' + message;
    }
}
