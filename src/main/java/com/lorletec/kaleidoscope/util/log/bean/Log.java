package com.lorletec.kaleidoscope.util.log.bean;

import android.os.Bundle;

import com.elvishew.xlog.LogLevel;

/**
 * 日志配置类
 * <p>
 * 日志类型log_type参照{@link LogTypeEnum}，多类型相加组合进行输出
 * 例如：
 * <pre>
 *     仅输出到控制台  log_type=1
 *     输出到控制台、文件：log_type=1+2=3
 *     输出到控制台、文件、rest：log_type=1+2+4=7
 * </pre>
 * <p>
 * 日志级别log_level，参照：LogLevel.ALL、LogLevel.VERBOSE、LogLevel.DEBUG、LogLevel.INFO、LogLevel.WARN、LogLevel.ERROR、LogLevel.NONE
 * <p>
 * 日志格式log_date_format：参照{@link java.text.SimpleDateFormat}
 */
public class Log {

    /**
     * Used whenever no tag is configured. An empty tag is replaced in LogCenter by the process
     * name, not by this value.
     */
    public static final String DEFAULT_LOG_TAG = "XLog-Tag";
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * the type of log
     */
    private int type = LogTypeEnum.CONSOLE.getCode();
    /**
     * the log level
     */
    private int level = LogLevel.ALL;
    /**
     * the format of log date, see {@link java.text.SimpleDateFormat}
     */
    private String dateFormat = DEFAULT_DATE_FORMAT;
    /**
     * the tag of log
     */
    private String tag = DEFAULT_LOG_TAG;
    /**
     * the extra content
     */
    private Bundle extras;
    /**
     * whether to go on instead of throwing when an error occurs
     */
    private boolean continueWhenError = true;
    /**
     * whether the logs of third libraries are intercepted through LibCat
     */
    private boolean thirdLibLogs = false;

    /**
     * Gson in LogCenter builds instances through this no-arg constructor, so fields missing from
     * the JSON keep the defaults above.
     */
    public Log() {
    }

    public int getType() {
        return type;
    }

    /**
     * Sum or bitwise OR of LogTypeEnum codes, e.g. CONSOLE + FILE = 1 + 2 = 3. LogCenter resets a
     * value with no known bit to CONSOLE.
     */
    public void setType(int type) {
        this.type = type;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Must be one of the LogLevel constants, otherwise LogCenter resets it to LogLevel.ALL. NONE
     * makes LogCenter.loggable() false.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public boolean isContinueWhenError() {
        return continueWhenError;
    }

    /**
     * When false, LogCenter rethrows configuration and printer errors as RuntimeException instead
     * of repairing or skipping them.
     */
    public void setContinueWhenError(boolean continueWhenError) {
        this.continueWhenError = continueWhenError;
    }

    public boolean isThirdLibLogs() {
        return thirdLibLogs;
    }

    public void setThirdLibLogs(boolean thirdLibLogs) {
        this.thirdLibLogs = thirdLibLogs;
    }

}
