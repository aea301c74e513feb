/*
 * Tests the Downloader plugin through StartTest.start, with settings that point it at a temporary
 * folder served over loopback. Before each test, five 300000-byte files are written into that
 * folder. Each call's results are then picked out of the output by its callback id, DownloaderN
 * for the Nth call. Expected MD5s are computed from the served bytes, so checks pass or fail
 * depending on the digest each call is given. The tests cover a single download with progress, the
 * refusal of bad arguments, and batch downloads whose per-file reports end in one result.
 */
package aec.app.hobolite.cn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

/** The Downloader plugin through the start's stand-in for the page, from files served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Given as the md5 wherever the assertions expect an MD5 check failure.
     */
    private static final String NO_MD5 = "00000000000000000000000000000000";
    /**
     * The same refusal comes for a path of "../.." and for a target of "../../a.bin".
     */
    private static final String OUTSIDE = "OK string {\"code\":-1,\"data\":\"Download path is outside the storage folder\"}";

    /**
     * JUnit creates a new folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    @Before
    public void serveFiles() throws Exception {
        for (String name : new String[] {"a", "b", "c", "d", "e"}) {
            byte[] data = new byte[300000];
            // The seed is the file name's hash, so each file has the same bytes on every run, and
            // the files differ from one another.
            new Random(name.hashCode()).nextBytes(data);
            Files.write(served.newFile(name + ".bin").toPath(), data);
        }
    }

    private String start(String... calls) throws Exception {
        Properties settings = new Properties();
        // A url such as "{serve}a.bin" names a file in this folder, as the byte-for-byte
        // comparison below confirms.
        settings.setProperty("serve", served.getRoot().getPath());
        settings.setProperty("out", "");
        settings.setProperty("wait", "2000");
        return StartTest.start(settings, calls);
    }

    /** What the page received for one callback: "STATUS [keep] type payload", in order. */
    private static List<String> received(String output, String callbackId) {
        List<String> results = new ArrayList<>();
        // The two-space indent, the arrow and the trailing space must all match, so asking for
        // Downloader1 never also picks up Downloader10's lines.
        for (String line : output.split("\n")) {
            if (line.startsWith("  <- " + callbackId + " ")) {
                results.add(line.substring(("  <- " + callbackId + " ").length()));
            }
        }
        return results;
    }

    private static JSONObject json(String result) throws Exception {
        // Adding 6 skips the six characters of " json " and leaves only the JSON payload.
        return new JSONObject(result.substring(result.indexOf(" json ") + 6));
    }

    private String md5(String name) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(served.getRoot(), name).toPath()));
        // %032x keeps leading zeros. BigInteger drops them, so a digest starting with byte 0x0a
        // would otherwise print only 31 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void aPageDownloadsAFileWithProgressAndGetsItsPath() throws Exception {
        // The MD5 is given in upper case, yet the download succeeds, so the check does not depend
        // on letter case.
        List<String> got = received(start("Downloader createDownload [\"_exec_async_\", \"{serve}a.bin\", "
                + "{\"target\": \"a.bin\", \"md5\": \"" + md5("a.bin").toUpperCase() + "\"}]"), "Downloader1");
        // First comes an immediate success string, then keep-json progress lines carrying current,
        // total and a description.
        assertEquals("OK string {\"code\":1,\"data\":\"success\"}", got.get(0));
        assertTrue(got.toString(), got.size() > 2 && got.get(1).startsWith("OK keep json {\"current\":")
                && json(got.get(1)).getInt("total") == 300000 && json(got.get(1)).getString("description").startsWith("Downloaded "));
        String done = got.get(got.size() - 1);
        // a good download ends with the page's success callback
        assertTrue(done, done.startsWith("OK json ") && json(done).getBoolean("success"));
        File file = new File(json(done).getString("data"));
        // The saved file lands under a download folder, using the name given as target.
        assertTrue(file.getPath(), file.getPath().endsWith("/download/a.bin"));
        assertArrayEquals(Files.readAllBytes(new File(served.getRoot(), "a.bin").toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void createDownloadChecksItsMd5PathAndUrl() throws Exception {
        String output = start(
                "Downloader createDownload [\"_exec_async_\", \"{serve}a.bin\", {\"path\": \"x\", \"md5\": \"" + NO_MD5 + "\"}]",
                "Downloader createDownload [\"_exec_async_\", \"{serve}a.bin\", {\"path\": \"../..\"}]",
                "Downloader createDownload [\"_exec_async_\", \"{serve}a.bin\", {\"target\": \"../../a.bin\"}]",
                "Downloader createDownload [\"_exec_async_\", \"ftp://127.0.0.1/a.bin\"]",
                "Downloader createDownload [\"_exec_async_\"]",
                "Downloader createDownload [\"_exec_async_\", \"{serve}none.bin\"]");
        List<String> md5 = received(output, "Downloader1");
        JSONObject failed = json(md5.get(md5.size() - 1));
        // The "path" option picks the folder, so the file is stored at …/x/a.bin, and the failure
        // names that file.
        assertTrue(md5.toString(), !failed.getBoolean("success") && failed.getString("data").matches("MD5 check failed: /.*/x/a.bin"));
        assertEquals(List.of(OUTSIDE), received(output, "Downloader2"));
        assertEquals(List.of(OUTSIDE), received(output, "Downloader3"));
        assertEquals(List.of("OK string {\"code\":-1,\"data\":\"Invalid url\"}"), received(output, "Downloader4"));
        assertEquals(List.of("OK string {\"code\":-1,\"data\":\"Missing url\"}"), received(output, "Downloader5"));
        // A url the server cannot supply gets the first answer and then an ERROR json result with
        // success false.
        List<String> missing = received(output, "Downloader6");
        assertTrue(missing.toString(), missing.size() == 2 && missing.get(1).startsWith("ERROR json {\"success\":false,"));
    }

    @Test
    public void createDownloadsReportsEachFileThenOneResult() throws Exception {
        // createDownloads needs exactly one entry in md5s, paths or targets per url. Two entries
        // for one url, or none for one url, are refused before any download starts.
        String output = start(
                "Downloader createDownloads [\"_exec_async_\", [\"{serve}b.bin\", \"{serve}c.bin\"], {\"md5s\": [\""
                        + md5("b.bin") + "\", \"" + md5("c.bin") + "\"]}]",
                "Downloader createDownloads [\"_exec_async_\", [\"{serve}b.bin\"], {\"paths\": [\"x\", \"y\"]}]",
                "Downloader createDownloads [\"_exec_async_\", [\"{serve}b.bin\"], {\"targets\": []}]",
                "Downloader createDownloads [\"_exec_async_\", [\"{serve}b.bin\"], {\"md5s\": [\"\", \"\"]}]",
                "Downloader createDownloads [\"_exec_async_\", [\"{serve}d.bin\", \"{serve}e.bin\"], {\"md5s\": [\""
                        + NO_MD5 + "\", \"" + md5("e.bin") + "\"], \"sensitive\": true}]");
        List<String> both = received(output, "Downloader1");
        String progress = both.toString();
        // The index field tells which url a progress line belongs to: 0 for b.bin, 1 for c.bin.
        assertTrue(progress, progress.contains("\"index\":0") && progress.contains("\"index\":1"));
        String done = both.get(both.size() - 1);
        JSONArray paths = json(done).getJSONArray("data");
        assertTrue(done, done.startsWith("OK json ") && json(done).getBoolean("success") && paths.length() == 2
                && paths.getString(0).endsWith("/download/b.bin") && paths.getString(1).endsWith("/download/c.bin"));
        // However many progress lines arrive, the batch ends in exactly one non-keep json result,
        // listing the paths in url order.
        assertEquals(1, both.stream().filter(result -> !result.startsWith("OK keep") && result.contains(" json ")).count());
        assertEquals(List.of("OK string {\"code\":-1,\"data\":\"The paths do not match the urls\"}"), received(output, "Downloader2"));
        assertEquals(List.of("OK string {\"code\":-1,\"data\":\"The targets do not match the urls\"}"), received(output, "Downloader3"));
        assertEquals(List.of("OK string {\"code\":-1,\"data\":\"The md5s do not match the urls\"}"), received(output, "Downloader4"));
        // With sensitive set, d.bin's wrong MD5 gives the batch's only non-OK result, and its
        // message names d.bin. The correct MD5 given for e.bin produces no second end result.
        List<String> sensitive = received(output, "Downloader5");
        List<String> ends = new ArrayList<>();
        sensitive.stream().filter(result -> !result.startsWith("OK")).forEach(ends::add);
        assertEquals(sensitive.toString(), 1, ends.size());
        assertTrue(ends.get(0), !json(ends.get(0)).getBoolean("success")
                && json(ends.get(0)).getString("data").matches("MD5 check failed: /.*/download/d.bin"));
    }
}
