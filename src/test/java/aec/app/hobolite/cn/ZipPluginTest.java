/*
 * Builds a 2000 by 1000 PNG and a two-entry zip in the app's files folder, runs Zip plugin calls
 * on them through StartTest.start, and checks the files the callbacks name. A dst starting with
 * "_" is placed under a base folder with the underscore dropped. For compressImg that folder is
 * the external cache folder; for unzipFile it is the folder holding the zip. target parses a
 * callback answer and checks the reported size against the file. format reads the image type from
 * the file's content rather than its name.
 */
package aec.app.hobolite.cn;

import static aec.app.hobolite.cn.StartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipPluginTest {

    /** A picture and a zip of two entries, as the page would have them on the device. */
    private static String[] input() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        File png = new File(folder, "photo.png");
        BufferedImage image = new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(0, 0, 1000, 1000);
        ImageIO.write(image, "png", png);
        File zip = new File(folder, "docs.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"a.txt", "sub/b.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name, so a.txt has 5 bytes, the size its listing
                // reports.
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String[] {png.getPath(), zip.getPath()};
    }

    private static File target(String shown, String callbackId) {
        // The lazy group stops at the first quote-comma, so it takes only the target path, still
        // carrying the JSON \/ escapes.
        Matcher matcher = Pattern.compile("<- " + callbackId + " OK json \\{\"target\":\"(.*?)\",\"size\":(\\d+)}").matcher(shown);
        assertTrue(shown, matcher.find());
        File file = new File(matcher.group(1).replace("\\/", "/"));
        // The reported size must match the file's length on disk.
        assertEquals(Long.parseLong(matcher.group(2)), file.length());
        return file;
    }

    private static String format(File file) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            // Takes the first reader that recognises the content, so a .jpg holding PNG data would
            // still read as png.
            return ImageIO.getImageReaders(in).next().getFormatName().toLowerCase();
        }
    }

    @Test
    public void compressesIntoTheCacheFolderAndUnzipsBesideTheSource() throws Exception {
        String[] in = input();
        String shown = start(new Properties(),
                "Zip compressImg [\"_exec_async_\",\"" + in[0] + "\",{\"format\":\"jpg\",\"dst\":\"_small/photo.jpg\"}]",
                "Zip compressImg [\"_exec_async_\",\"" + in[0] + "\",{\"format\":\"png\",\"dst\":\"_small/photo.png\"}]",
                "Zip unzipFile [\"_exec_async_\",\"" + in[1] + "\",{\"dst\":\"_docs\"}]");
        File jpg = target(shown, "Zip1");
        File png = target(shown, "Zip2");
        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
        // _small/photo.jpg lands in the small folder under the external cache folder.
        assertEquals(new File(cache, "small"), jpg.getParentFile());
        assertEquals("jpeg", format(jpg));
        assertEquals("png", format(png));
        // Both copies are 1000 pixels wide, half the 2000-pixel source.
        assertEquals(1000, ImageIO.read(jpg).getWidth());
        assertEquals(1000, ImageIO.read(png).getWidth());
        // _docs unzips into docs beside docs.zip. The answer lists each entry with that folder and
        // its own absolute path.
        File docs = new File(new File(in[1]).getParentFile(), "docs");
        assertTrue(shown, shown.contains("<- Zip3 OK keep json [{\"directory\":false,\"name\":\"a.txt\",\"path\":\""
                + docs.getPath().replace("/", "\\/") + "\",\"absolute\":\"" + new File(docs, "a.txt").getPath().replace("/", "\\/") + "\",\"size\":5}"));
        assertEquals("sub/b.txt", new String(Files.readAllBytes(new File(docs, "sub/b.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void refusesAnExistingFileAnInvalidFormatOrDstAndAnExistingUnzipDst() throws Exception {
        String[] in = input();
        // Eight calls: the same dst twice and then with overwrite, a gif format, two dsts that
        // climb out with .., and the same unzip dst twice.
        String shown = start(new Properties(),
                "Zip compressImg [\"_exec_async_\",\"" + in[0] + "\",{\"dst\":\"_/photo.jpg\"}]",
                "Zip compressImg [\"_exec_async_\",\"" + in[0] + "\",{\"dst\":\"_/photo.jpg\"}]",
                "Zip compressImg [\"_exec_async_\",\"" + in[0] + "\",{\"dst\":\"_/photo.jpg\",\"overwrite\":true}]",
                "Zip compressImg [\"_exec_async_\",\"" + in[0] + "\",{\"format\":\"gif\"}]",
                "Zip compressImg [\"_exec_async_\",\"" + in[0] + "\",{\"dst\":\"_../../photo.jpg\"}]",
                "Zip unzipFile [\"_exec_async_\",\"" + in[1] + "\",{\"dst\":\"_../docs\"}]",
                "Zip unzipFile [\"_exec_async_\",\"" + in[1] + "\",{\"dst\":\"_docs\"}]",
                "Zip unzipFile [\"_exec_async_\",\"" + in[1] + "\",{\"dst\":\"_docs\"}]");
        // A second write to an existing file is refused with -2 unless overwrite is true. An
        // invalid format or dst gets -1, and unzipping onto an existing folder gets -2.
        assertTrue(shown, shown.matches("(?s).*<- Zip1 OK string \\{\"code\":1,\"data\":\"success\"}\n.*<- Zip1 OK json .*"
                + "<- Zip2 OK string \\{\"code\":-2,\"data\":\"file already exists\"}\n.*"
                + "<- Zip3 OK string \\{\"code\":1,\"data\":\"success\"}\n.*<- Zip3 OK json .*"
                + "<- Zip4 OK string \\{\"code\":-1,\"data\":\"format is invalid\"}\n.*"
                + "<- Zip5 OK string \\{\"code\":-1,\"data\":\"dst is invalid\"}\n.*"
                + "<- Zip6 OK string \\{\"code\":-1,\"data\":\"dst is invalid\"}\n.*"
                + "<- Zip7 OK string \\{\"code\":1,\"data\":\"success\"}\n.*<- Zip7 OK keep json .*"
                + "<- Zip8 OK string \\{\"code\":-2,\"data\":\"dest path already exists\"}\n.*"));
    }
}
