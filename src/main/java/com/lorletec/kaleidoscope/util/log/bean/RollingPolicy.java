package com.lorletec.kaleidoscope.util.log.bean;

import java.util.concurrent.TimeUnit;

/**
 * Log file rolling policy in file type.
 */
public class RollingPolicy {

    public static final int NO_LIMIT = 0;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. It is computed in int and widened to long for
     * maxFileSize.
     */
    public static final int DEFAULT_MAX_FILE_SIZE = 5 * 1024 * 1024;
    public static final int DEFAULT_MAX_INDEX = 10;
    public static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.DAYS;
    /**
     * Together with DEFAULT_TIME_UNIT this keeps 30 days of history.
     */
    public static final int DEFAULT_MAX_HISTORY = 30;

    /**
     * the maximum size of file
     */
    private long maxFileSize = DEFAULT_MAX_FILE_SIZE;
    /**
     * the maximum index of current log files
     */
    private int maxIndex = DEFAULT_MAX_INDEX;
    /**
     * the history log dir rolling policy
     */
    private TimeUnit historyUnit = DEFAULT_TIME_UNIT;
    /**
     * the maximum number of history units to keep
     */
    private int maxHistory = DEFAULT_MAX_HISTORY;

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    public void setMaxIndex(int maxIndex) {
        this.maxIndex = maxIndex;
    }

    public TimeUnit getHistoryUnit() {
        return historyUnit;
    }

    /**
     * maxHistory is counted in this unit, so changing it changes the retention span. HOURS with 30
     * means 30 hours.
     */
    public void setHistoryUnit(TimeUnit historyUnit) {
        this.historyUnit = historyUnit;
    }

    public int getMaxHistory() {
        return maxHistory;
    }

    public void setMaxHistory(int maxHistory) {
        this.maxHistory = maxHistory;
    }
}
