/*
 * Checks three Android helpers. ColorUtils.string2Int parses colour strings. ResourceMan turns
 * dotted R-style names into resource ids and android.resource URIs. UiMode reads both the app's
 * night configuration and the system UiModeManager setting.
 */
package com.lorletec.artascope.util.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.UiModeManager;
import android.content.Context;

import com.elvishew.xlog.XLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import aec.app.hobolite.cn.R;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    /** Error paths log through XLog, which the app's start (AtlasApplicationProxy) sets up. */
    @Before
    public void initXLog() {
        XLog.init();
    }

    @Test
    public void string2IntReadsHexAndHashFormsAndRejectsOthers() {
        // Six hex digits get an opaque alpha, so 0x336699 becomes 0xFF336699. Eight digits keep
        // their own alpha.
        assertEquals(0xFF336699, ColorUtils.string2Int("0x336699"));
        // Both the prefix and the digits are accepted in either case.
        assertEquals(0x80FF0000, ColorUtils.string2Int("0X80ff0000"));
        // AtlasWebView's fallback form: blankj's int2ArgbString of its default colour
        assertEquals(0x12345678, ColorUtils.string2Int(com.blankj.utilcode.util.ColorUtils.int2ArgbString(0x12345678)));
        // Five digits, non-hex digits, a colour name and a bad hash form each throw
        // IllegalArgumentException, with the input as the assertion message.
        for (String bad : new String[]{"0x12345", "0xGG0000", "red", "#zz"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> ColorUtils.string2Int(bad));
        }
    }

    @Test
    public void resourceNamesResolveByTheirLastTwoParts() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.string.app_name, ResourceMan.getResId(context, "R.string.app_name"));
        // Anything before the R segment is ignored, so a name with a package-like prefix resolves
        // the same.
        assertEquals(R.string.app_name, ResourceMan.getResId(context, "any.R.string.app_name"));
        assertEquals(0, ResourceMan.getResId(context, "R.string.no_such_name"));
        // Without an R segment the name does not resolve. It gives 0, as do an unknown name and
        // the empty string.
        assertEquals(0, ResourceMan.getResId(context, "string.app_name"));
        assertEquals(0, ResourceMan.getResId(context, ""));
        // The URI is the app's package followed by the resolved id. A name that does not resolve
        // gives null.
        assertEquals("android.resource://aec.app.hobolite.cn/" + R.string.app_name,
                ResourceMan.getUri(context, "R.string.app_name").toString());
        assertNull(ResourceMan.getUri(context, "R.string.no_such_name"));
    }

    @Test
    public void uiModeFollowsTheAppConfigurationAndTheSystemSetting() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(UiMode.isAppLight(context));
        // setQualifiers changes the running configuration, so the application is fetched again
        // before checking.
        RuntimeEnvironment.setQualifiers("+night");
        assertFalse(UiMode.isAppLight(RuntimeEnvironment.getApplication()));

        UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        manager.setNightMode(UiModeManager.MODE_NIGHT_YES);
        assertEquals(UiMode.NIGHT, UiMode.getSystemMode(context));
        manager.setNightMode(UiModeManager.MODE_NIGHT_AUTO);
        // isSystemLight treats MODE_NIGHT_AUTO as light.
        assertTrue(UiMode.isSystemLight(context));
    }
}
