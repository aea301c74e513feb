/*
 * Checks LogCenter, the once-per-process setup that wires XLog printers for console and file
 * output. It can also route third-party Cat logs and accepts printers added later. Each test calls
 * init once, and the @After step clears the static sLog and Cat's settings so the next test can
 * call init again. File output is written asynchronously, so readLogLines polls the folder;
 * console output is read back through Robolectric's ShadowLog. Invalid settings are either
 * repaired or rethrown as a RuntimeException wrapping the cause, depending on continueWhenError.
 */
package com.lorletec.kaleidoscope.util.log.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.libcat.internal.Cat;
import com.lorletec.kaleidoscope.util.log.bean.Log;
import com.lorletec.kaleidoscope.util.log.bean.LogTypeEnum;
import com.lorletec.kaleidoscope.util.log.file.FileLogPrinterHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogCenterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** LogCenter may be set up once a process: forget it between tests. */
    @After
    public void forgetInit() throws Exception {
        // Reflection reaches the private static holder whose value makes a second init throw
        // IllegalStateException.
        Field sLog = LogCenter.class.getDeclaredField("sLog");
        sLog.setAccessible(true);
        sLog.set(null, null);
        // Third-party routing changes Cat's global state, so both fields go back to their values
        // from before any init.
        Cat.output = null;
        Cat.keepOriginLog = true;
    }

    @Test
    public void fileLogLandsInFlattenerFormatAndLaterPrintersAndThirdPartyLogsFollow() throws Exception {
        Log log = new Log();
        // Type codes combine by addition, so this value turns on both console and file output.
        log.setType(LogTypeEnum.CONSOLE.getCode() + LogTypeEnum.FILE.getCode());
        log.setTag("center");
        log.setThirdLibLogs(true);
        Bundle extras = new Bundle();
        // The folder is relative to the app's external files directory, where readLogLines looks.
        extras.putString(FileLogPrinterHelper.BUNDLE_PARAM_LOG_FOLDER, "applogs");
        extras.putString(FileLogPrinterHelper.BUNDLE_PARAM_ROLLING_POLICY,
                "{\"maxFileSize\":1048576,\"maxIndex\":3,\"historyUnit\":\"HOURS\",\"maxHistory\":2}");
        log.setExtras(extras);
        LogCenter.init(context, log);
        // A file printer is configured, so write permission is needed.
        assertTrue(LogCenter.needWritePermission());

        XLog.i("hello file");
        Cat.w("okhttp", "third party");
        List<String> later = Collections.synchronizedList(new ArrayList<>());
        // A printer added after init receives only later logs: here one XLog entry and one routed
        // Cat entry.
        LogCenter.addPrinter((level, tag, msg) -> later.add(tag + "|" + msg));
        XLog.d("after add");
        Cat.e("okhttp", "after add too");

        // Four lines are expected: two from before the printer was added and two from after.
        List<String> lines = readLogLines(new File(context.getExternalFilesDir(null), "applogs"), 4);
        // Each line starts with a millisecond timestamp and a bracketed number, followed by level,
        // tag and message separated by bars.
        String date = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\[\\d+\\]";
        assertTrue(lines.get(0), lines.get(0).matches(date + "\\|I\\|center\\|hello file"));
        assertTrue(lines.get(1), lines.get(1).matches(date + "\\|W\\|okhttp\\|third party"));
        assertTrue(lines.get(3), lines.get(3).matches(date + "\\|E\\|okhttp\\|after add too"));
        assertEquals(Arrays.asList("center|after add", "okhttp|after add too"), later);
        // third-party logs reach logcat once, through the console printer only
        assertEquals(2, ShadowLog.getLogsForTag("okhttp").size());
        // The app tag has its two XLog entries, one from before addPrinter and one from after.
        assertEquals(2, ShadowLog.getLogsForTag("center").size());
    }

    @Test
    public void initFromJsonWithDefaultsAddPrintersAndNoSecondInit() throws Exception {
        // The JSON form sets only type, tag and level. Level INFO drops the debug call below.
        LogCenter.init(context, "{\"type\":2,\"tag\":\"json\",\"level\":" + LogLevel.INFO + "}");
        List<String> added = new ArrayList<>();
        // Every printer passed to addPrinters gets each kept log, in the order given.
        LogCenter.addPrinters((level, tag, msg) -> added.add("a:" + msg), (level, tag, msg) -> added.add("b:" + msg));
        XLog.d("below level");
        XLog.w("kept");
        // Without thirdLibLogs, Cat output is not routed, and Cat.output stays null.
        Cat.e("okhttp", "not routed");

        assertEquals(Arrays.asList("a:kept", "b:kept"), added);
        // no extras: default rolling policy, folder "logs"
        List<String> lines = readLogLines(new File(context.getExternalFilesDir(null), "logs"), 1);
        assertTrue(lines.get(0), lines.get(0).endsWith("|W|json|kept"));
        assertNull(Cat.output);
        // A second init in the same process throws IllegalStateException, whatever its config.
        assertThrows(IllegalStateException.class, () -> LogCenter.init(context, new Log()));
    }

    @Test
    public void invalidConfigIsRepairedWhenContinuingAndThrownOtherwise() {
        // There is one message per setting that invalid() breaks, in the same order.
        String[] messages = {"log type is invalid, type is 64", "log level is invalid, level is 42",
                "log tag is null or empty, an empty string may cause logs can't print into console",
                "log date format is invalid, date format is qqq"};
        for (int i = 0; i < messages.length; i++) {
            Log bad = invalid(i);
            bad.setContinueWhenError(false);
            RuntimeException e = assertThrows(RuntimeException.class, () -> LogCenter.init(context, bad));
            // init wraps the validation failure, so the message is on the cause.
            assertEquals(messages[i], e.getCause().getMessage());
        }

        // All four settings are broken at once. With continueWhenError at its default, init
        // repairs them instead of throwing.
        Log log = invalid(0);
        log.setLevel(42);
        log.setTag("");
        log.setDateFormat("qqq");
        LogCenter.init(context, log);
        // The empty tag is replaced by the process name, which is where the repaired log is looked
        // for.
        String processName = context.getApplicationInfo().processName;
        // A verbose log reaching logcat shows that the invalid level was replaced by one that lets
        // it through.
        XLog.v("repaired");
        // The invalid type falls back to console only, and the repair is written back into the Log
        // object itself.
        assertEquals(LogTypeEnum.CONSOLE.getCode(), log.getType());
        assertFalse(LogCenter.needWritePermission());
        assertEquals(Log.DEFAULT_DATE_FORMAT, log.getDateFormat());
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(processName);
        assertEquals("repaired", items.get(items.size() - 1).msg);
    }

    @Test
    public void filePrinterErrorIsThrownWithoutContinueWhenError() {
        Log log = new Log();
        log.setType(LogTypeEnum.FILE.getCode());
        log.setContinueWhenError(false);
        RuntimeException e = assertThrows(RuntimeException.class, () -> LogCenter.init(context, log));
        // A file printer reads its settings from extras, and with none given init fails with this
        // cause.
        assertEquals("extras of log param is null", e.getCause().getMessage());
    }

    /**
     * Breaks exactly one setting, chosen by index 0 to 3: type, level, tag, then date format.
     */
    private static Log invalid(int which) {
        Log log = new Log();
        if (which == 0) log.setType(64);
        if (which == 1) log.setLevel(42);
        if (which == 2) log.setTag("");
        if (which == 3) log.setDateFormat("qqq");
        return log;
    }

    /** The file printer writes on its own thread: waits for the day's file to hold count lines. */
    private static List<String> readLogLines(File folder, int count) throws Exception {
        List<String> lines = Collections.emptyList();
        // Up to 100 tries 50 ms apart, about 5 s. A folder is read only when it holds exactly one
        // file.
        for (int i = 0; i < 100 && lines.size() < count; i++) {
            Thread.sleep(50);
            File[] files = folder.listFiles();
            if (files != null && files.length == 1) lines = Files.readAllLines(files[0].toPath());
        }
        // The count is exact, so stray extra lines also fail the test.
        assertEquals(count, lines.size());
        return lines;
    }
}
