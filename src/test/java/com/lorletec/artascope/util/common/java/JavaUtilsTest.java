/*
 * Checks MathUtils.getRandomInRange's bounds and argument checks. Also checks
 * ImageUtils.image2Base64 on a written file, a missing file and an empty path.
 */
package com.lorletec.artascope.util.common.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elvishew.xlog.XLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class JavaUtilsTest {

    /** Error paths log through XLog, which the app's start (AtlasApplicationProxy) sets up. */
    @Before
    public void initXLog() {
        XLog.init();
    }

    @Test
    public void randomInRangeStaysInMinInclusiveMaxExclusiveAndRejectsBadRanges() {
        Set<Integer> seen = new HashSet<>();
        // 300 draws of each form check every result against its half-open range.
        for (int i = 0; i < 300; i++) {
            // LicenceValidator's form: the count of flattened fields
            int r = MathUtils.getRandomInRange(11);
            assertTrue(r >= 0 && r < 11);
            seen.add(r);
            int s = MathUtils.getRandomInRange(3, 5);
            assertTrue(s == 3 || s == 4);
        }
        // More than five of the eleven possible values must appear, so a generator stuck on a few
        // values fails.
        assertTrue(seen.size() > 5);
        // A negative min, a negative max, a min above max and an empty range where min equals max
        // all throw.
        int[][] bad = {{-1, 5}, {0, -1}, {5, 3}, {4, 4}};
        for (int[] range : bad) {
            assertThrows(IllegalArgumentException.class, () -> MathUtils.getRandomInRange(range[0], range[1]));
        }
    }

    @Test
    public void image2Base64EncodesTheFileBytesOrGivesNull() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dot.png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
        Files.write(image.toPath(), bytes);
        // The result must equal java.util.Base64's standard encoding of exactly the bytes written,
        // with no prefix or line breaks.
        assertEquals(Base64.getEncoder().encodeToString(bytes), ImageUtils.image2Base64(image.getPath()));
        // A missing file and an empty path give null rather than an exception.
        assertNull(ImageUtils.image2Base64(image.getPath() + ".missing"));
        assertNull(ImageUtils.image2Base64(""));
    }
}
