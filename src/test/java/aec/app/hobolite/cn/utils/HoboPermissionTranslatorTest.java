/*
 * Checks that HoboPermissionTranslator turns Android permission names into readable labels, both
 * for a list and for a single permission string.
 */
package aec.app.hobolite.cn.utils;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HoboPermissionTranslatorTest {

    @Test
    public void knownPermissionsGiveTheirNamesOneALineAndUnknownOnesNothing() {
        Context context = RuntimeEnvironment.getApplication();
        HoboPermissionTranslator translator = new HoboPermissionTranslator();
        // Labels are joined one per line in input order. The unknown permission between them adds
        // neither text nor an empty line.
        assertEquals("Bluetooth scan\nLocation", translator.translate(context, Arrays.asList(
                Manifest.permission.BLUETOOTH_SCAN, "android.permission.UNKNOWN",
                Manifest.permission.ACCESS_FINE_LOCATION)));
        // A single unknown permission gives the empty string, not null.
        assertEquals("", translator.translate(context, "android.permission.UNKNOWN"));
    }
}
