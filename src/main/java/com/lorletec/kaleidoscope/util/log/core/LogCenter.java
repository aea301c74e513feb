/*
 * Sets up logging once for the whole process from a Log configuration. The configuration comes
 * from defaults, from JSON or from the caller. init first checks each setting and replaces bad
 * values with defaults. It then builds the printer list: a console printer, plus printers made by
 * helper classes that are loaded by reflection from the enabled type bits. Finally it starts XLog
 * with that list and, if asked, LibCat. The three static fields are shared state that init fills.
 * addPrinter, addPrinters, loggable and needWritePermission all depend on init having run first.
 */
package com.lorletec.kaleidoscope.util.log.core;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.ReflectUtils;
import com.blankj.utilcode.util.StringUtils;
import com.lorletec.kaleidoscope.util.log.bean.Log;
import com.lorletec.kaleidoscope.util.log.bean.LogTypeEnum;
import com.lorletec.kaleidoscope.util.log.inter.LogPrinterHelper;
import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.libcat.LibCat;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

public class LogCenter {

    private static final String PACKAGE_NAME_PREFIX = "com.lorletec.kaleidoscope.util.log.";
    /**
     * A non-null value means init has finished. It is set only once, and a second init call
     * throws.
     */
    private static Log sLog;
    /**
     * Holds every printer added so far, so that XLog can be restarted with the full set each time
     * addPrinter or addPrinters adds one.
     */
    private static ArrayList<Printer> printers;
    /**
     * Kept so that printers added later reuse the level and tag chosen in init.
     */
    private static LogConfiguration sConfiguration;

    public static void init(Context context){
        init(context,new Log());
    }

    /**
     * Malformed JSON falls back to the default Log. Gson returns null for null or empty input, and
     * init then also swaps that null for a default Log.
     */
    public static void init(Context context, String json){
        Log log;
        try {
            log = new Gson().fromJson(json,Log.class);
        }catch (JsonSyntaxException e){
            log = new Log();
        }
        init(context,log);
    }

    /**
     * 初始化日志输出配置
     * @param context 上下文对象
     * @param setLog 配置对象
     */
    public static void init(Context context, Log setLog) {
        // sLog is assigned only after checkLogParams returns. If the check throws because
        // continueWhenError is false, sLog stays null and init can be called again.
        if (sLog != null) {
            throw new IllegalStateException("LogCenter is already init");
        }
        if (setLog == null) {
            setLog = new Log();
        }
        // Runs before sLog is set, so it reports errors using the flag on setLog itself.
        checkLogParams(context, setLog);
        sLog = setLog;

        printers = new ArrayList<>();
        initPrinters(context, setLog);

        LogConfiguration configuration;
        // The list can be empty even when the type is valid. For example, type 8 (widget only)
        // adds no printer here, and neither does type 2 when the file helper fails while errors
        // are allowed. In those cases a console printer is added as a fallback.
        if (printers.size() == 0) {
            // add default android log printer
            printers.add(new AndroidPrinter());
            // Only the fallback gets a stack trace of depth 2 and a border around each entry;
            // configured printers get just the level and tag.
            configuration = new LogConfiguration.Builder()
                    .logLevel(setLog.getLevel())
                    .tag(setLog.getTag())
                    .enableStackTrace(2)
                    .enableBorder()
                    .build();
        } else {
            configuration = new LogConfiguration.Builder()
                    .logLevel(setLog.getLevel())
                    .tag(setLog.getTag())
                    .build();
        }
        Printer[] printerArray = printers.toArray(new Printer[0]);
        sConfiguration = configuration;
        XLog.init(configuration, printerArray);

        if (setLog.isThirdLibLogs()) {
            // Third-party library logs are sent to the same printers that XLog uses.
            LibCat.config(false, printerArray);
        }
    }

    /**
     * A null printer goes through handleError: it throws if continueWhenError is false and is
     * ignored otherwise. XLog is then restarted with the whole list.
     */
    public static void addPrinter(Printer printer) {
        assertInitialization();
        if (printer == null) {
            handleError(new IllegalArgumentException("printer can't be null"));
            return;
        }
        printers.add(printer);
        XLog.init(sConfiguration, printers.toArray(new Printer[0]));
        Printer[] printerArray = printers.toArray(new Printer[0]);
        if (sLog.isThirdLibLogs()) {
            LibCat.config(false, printerArray);
        }
    }

    /**
     * Only a null array is rejected here. An empty array adds nothing but still restarts XLog.
     */
    public static void addPrinters(Printer... printer) {
        assertInitialization();
        if (printer == null) {
            handleError(new IllegalArgumentException("printers can't be null"));
            return;
        }
        printers.addAll(Arrays.asList(printer));
        XLog.init(sConfiguration, printers.toArray(new Printer[0]));
        Printer[] printerArray = printers.toArray(new Printer[0]);
        if (sLog.isThirdLibLogs()) {
            LibCat.config(false, printerArray);
        }
    }

    private static void assertInitialization() {
        if (sLog == null) {
            throw new IllegalStateException("Do you forget to initialize LogCenter? You can call LogCenter.init");
        }
    }

    /**
     * Printers are added in a fixed order: console first, then file, rest, mqtt and tcp. The
     * widget bit is not mapped to any printer here.
     */
    private static void initPrinters(Context context, Log printLog) {
        if (LogTypeEnum.hasConsole(printLog.getType())) {
            printers.add(new AndroidPrinter());
        }
        List<String> otherTypeList = new ArrayList<>();
        if (LogTypeEnum.hasFile(printLog.getType())) {
            otherTypeList.add(LogTypeEnum.FILE.getField());
        }
        if (LogTypeEnum.hasRest(printLog.getType())) {
            otherTypeList.add(LogTypeEnum.REST.getField());
        }
        if (LogTypeEnum.hasMqtt(printLog.getType())) {
            otherTypeList.add(LogTypeEnum.MQTT.getField());
        }
        if (LogTypeEnum.hasTcp(printLog.getType())) {
            otherTypeList.add(LogTypeEnum.TCP.getField());
        }
        // each extra type is served by a helper class found by naming convention
        for (String type : otherTypeList) {
            // e.g. "file" gives com.lorletec.kaleidoscope.util.log.file.FileLogPrinterHelper. The
            // class needs a no-arg constructor.
            String logHelperClass = PACKAGE_NAME_PREFIX
                    + type
                    + "."
                    + StringUtils.upperFirstLetter(type)
                    + "LogPrinterHelper";
            // If the class is missing or cannot be created, the error is reported and that type is
            // skipped, so the other types still get printers.
            Object logHelperInstance;
            try {
                logHelperInstance = ReflectUtils.reflect(logHelperClass)
                        .newInstance().get();
            } catch (ReflectUtils.ReflectException e) {
                handleError(e);
                continue;
            }
            if (logHelperInstance instanceof LogPrinterHelper) {
                LogPrinterHelper logHelper = ((LogPrinterHelper) logHelperInstance);
                Printer logPrinter = logHelper.createPrinter(context, printLog);
                if (logPrinter != null) {
                    printers.add(logPrinter);
                } else {
                    // A helper that returns null must give the cause through getLastException.
                    handleError(logHelper.getLastException());
                }
            } else {
                handleError(new Throwable("class " + logHelperClass + " isn't an instance of LogPrinterHelper, do you implements interface LogPrinterHelper?"));
            }
        }
    }

    private static void checkLogParams(Context context, Log setLog) {
        // An invalid type, such as 0 or 64, falls back to console only.
        if (!LogTypeEnum.isValid(setLog.getType())) {
            handleError(setLog, new Throwable("log type is invalid, type is " + setLog.getType()));
            setLog.setType(LogTypeEnum.CONSOLE.getCode());
        }
        // The level must be one of the listed LogLevel constants; any other value falls back to
        // ALL.
        if (!ArrayUtils.contains(new int[]{
                        LogLevel.ALL,
                        LogLevel.VERBOSE,
                        LogLevel.DEBUG,
                        LogLevel.INFO,
                        LogLevel.WARN,
                        LogLevel.ERROR,
                        LogLevel.NONE},
                setLog.getLevel())) {
            handleError(setLog, new Throwable("log level is invalid, level is " + setLog.getLevel()));
            setLog.setLevel(LogLevel.ALL);
        }
        if (TextUtils.isEmpty(setLog.getTag())) {
            handleError(setLog, new Throwable("log tag is null or empty, an empty string may cause logs can't print into console"));
            // An empty tag is replaced with the application's process name.
            setLog.setTag(context.getApplicationInfo().processName);
        }
        try {
            // A SimpleDateFormat is created only to check that the pattern is usable. A null or
            // bad pattern falls back to the default format.
            new SimpleDateFormat(setLog.getDateFormat(), Locale.getDefault());
        } catch (NullPointerException | IllegalArgumentException e) {
            handleError(setLog, new Throwable("log date format is invalid, date format is " + setLog.getDateFormat()));
            setLog.setDateFormat(Log.DEFAULT_DATE_FORMAT);
        }
    }

    private static void handleError(Throwable e) {
        handleError(sLog, e);
    }

    /**
     * When continueWhenError is true, the error is dropped completely. When it is false, the error
     * is wrapped in a RuntimeException and thrown.
     */
    private static void handleError(Log log, Throwable e) {
        if (!log.isContinueWhenError()) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Needs init first, because sLog is null until then.
     */
    public static boolean loggable() {
        return sLog.getLevel() != LogLevel.NONE;
    }

    /**
     * True whenever the file bit is set, whatever other bits are combined with it.
     */
    public static boolean needWritePermission() {
        return LogTypeEnum.hasFile(sLog.getType());
    }
}
