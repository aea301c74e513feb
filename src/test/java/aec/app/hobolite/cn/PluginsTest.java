/*
 * Feeds scripted calls to StartTest.start, which returns a transcript of what the screen, the page
 * and the plugins did, and checks that transcript for the App, Runtime and Io plugins. One test
 * builds the in-app page activity directly. Each call reads "Plugin action [args]", and its
 * answers appear as "<- " plus the plugin name and the call's position in the whole list, so the
 * third call is App3 even after two Runtime calls. A sync answer is a JSON object whose code here
 * is 1 on success, -1 for bad input and -2 for a failed read. An async call answers success first
 * and answers again later on its callback.
 */
package aec.app.hobolite.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.lorletec.atlas.AtlasApplicationProxy;
import com.lorletec.atlas.activity.AtlasWebView;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;

/** The App, Runtime and Io plugins and the in-app web page, called by the page through the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginsTest {

    /**
     * Passes only if every part is found in order, because each search starts where the previous
     * part was found. For shown "xay", parts "a", "y" are found at 1 and then 2, while parts "y",
     * "a" fail.
     */
    private static void assertShows(String shown, String... parts) {
        int at = 0;
        for (String part : parts) {
            at = shown.indexOf(part, at);
            assertTrue(part + "\nnot (in order) in\n" + shown, at >= 0);
        }
    }

    @Test
    public void theAppPluginTellsAboutTheAppSetsItsLanguageAndExits() throws Exception {
        // Ten calls, so the answers run App1 to App10. Language 1 is applied at once and language
        // 2 is only stored. Exit mode 2 sends the app to the home screen, and exit mode 1 ends the
        // process before the tenth call.
        String shown = StartTest.start(new Properties(), "App version [\"_exec_sync_\"]", "App versionCode [\"_exec_sync_\"]",
                "App appName [\"_exec_sync_\"]", "App appInfo [\"_exec_sync_\"]",
                "App setLanguage [\"_exec_sync_\", 1, {\"realtime\": true}]", "App setLanguage [\"_exec_sync_\", 2]",
                "App getLanguage [\"_exec_sync_\"]", "App exit [\"_exec_sync_\", 2]", "App exit [\"_exec_sync_\", 1, \"bye\"]",
                "App version [\"_exec_sync_\"]");
        // The realtime language change reloads the page, which is why the Home line follows App5.
        // Exit mode 2 answers before the activities stop and the page hears toBackground.
        assertShows(shown, "<- App1 OK string {\"code\":1,\"data\":\"1.0.0\"}\n", "<- App2 OK string {\"code\":1,\"data\":\"1\"}\n",
                "<- App3 OK string {\"code\":1,\"data\":\"Hobolite\"}\n", "<- App4 OK string {\"code\":1,\"data\":{",
                "\"packageName\":\"aec.app.hobolite.cn\"", "<- App5 OK string {\"code\":1,\"data\":\"success\"}\n",
                "page https://localhost/index.html: Home\n", "<- App7 OK string {\"code\":1,\"data\":2}\n",
                "<- App8 OK string {\"code\":1,\"data\":\"success\"}\nhome screen: the app's activities stop\n",
                "<- js cordova.fireDocumentEvent('toBackground');\n",
                "call App9: App exit [\"_exec_sync_\",1,\"bye\"]\nthe app's process exits with status 0: no answer, no more calls\n");
        // The tenth call, a second version request, gets neither an answer nor a call line.
        assertTrue(shown, shown.endsWith("no more calls\n"));
        // The running resources keep the locale of realtime language 1, because language 2 was set
        // without realtime.
        assertEquals(Locale.CHINA, RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));

        // A one-element array lets the anonymous class's initializer hand the locale out, since a
        // captured local must stay effectively final.
        Locale[] nextStart = new Locale[1];
        // A fresh proxy attached to the same base context stands for the next start and picks up
        // the stored language 2, which comes out as English.
        new AtlasApplicationProxy() {
            {
                attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
                nextStart[0] = getResources().getConfiguration().getLocales().get(0);
            }
        };
        assertEquals(Locale.ENGLISH, nextStart[0]);
    }

    @Test
    public void theRuntimePluginHandsAUrlToTheBrowserAndReloadsThePage() throws Exception {
        // openUrl is async, so it answers success before the browser intent goes out. restart
        // reloads the page, and the later version call still answers as App3.
        String shown = StartTest.start(new Properties(), "Runtime openUrl [\"_exec_async_\", \"https://example.com/help\"]",
                "Runtime restart [\"_exec_sync_\"]", "App version [\"_exec_sync_\"]");
        assertShows(shown, "page https://localhost/index.html: Home\n", "<- Runtime1 OK string {\"code\":1,\"data\":\"success\"}\n",
                "outside the app: Intent { act=android.intent.action.VIEW cat=[android.intent.category.BROWSABLE] dat=https://example.com/",
                "<- Runtime2 OK string {\"code\":1,\"data\":\"success\"}\n", "page https://localhost/index.html: Home\n",
                "<- App3 OK string {\"code\":1,\"data\":\"1.0.0\"}\n");

        // each page the app's web view loads is a new script context, which the app gives its scripts again
        WebView page = (WebView) ReflectionHelpers.<CordovaWebView>getField(ActivityUtils.getTopActivity(), "appView").getView();
        // Clearing the last URL means the next read shows only what the client loads in answer to
        // the page start below.
        ReflectionHelpers.setField(shadowOf(page), "lastUrl", null);
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://localhost/index.html", null);
        String given = shadowOf(page).getLastLoadedUrl();
        assertTrue(given, given != null && given.startsWith("javascript:"));
    }

    @Test
    public void openWebShowsTheInAppPageWithItsLoadingTextAndTitle() throws Exception {
        String shown = StartTest.start(new Properties(), "Runtime openWeb [\"_exec_sync_\", \"https://localhost/index.html\", "
                + "{\"loading\": {\"text\": \"Opening\"}, \"title\": {\"text\": \"Help\"}}]");
        // The loading text shows first and the title once the page is in, both above the same web
        // view.
        assertShows(shown, "<- Runtime1 OK string {\"code\":1,\"data\":\"success\"}\n", "activity com.lorletec.atlas.activity.AtlasWebView\n",
                "screen com.lorletec.atlas.activity.AtlasWebView\n  Opening\n  [web https://localhost/index.html]\n",
                "screen com.lorletec.atlas.activity.AtlasWebView\n  Help\n  [web https://localhost/index.html]\n");
    }

    @Test
    public void theInAppPageHidesItsHeaderWhenAskedAndItsBackIconClosesIt() throws Exception {
        // The activity is built here without Start.run, so Start's providers are installed by hand
        // first.
        Start.installProviders(RuntimeEnvironment.getApplication());
        // The options travel as bytes made by ConvertUtils.jsonObject2Bytes; here they only turn
        // the header off.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AtlasWebView.class).putExtra("url", "https://localhost/index.html")
                .putExtra("options", ConvertUtils.jsonObject2Bytes(new JSONObject("{\"header\": {\"show\": false}}")));
        AtlasWebView page = Robolectric.buildActivity(AtlasWebView.class, intent).setup().get();
        assertEquals(View.GONE, page.findViewById(R.id.ll_title).getVisibility());
        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void theIoPluginResolvesAndReadsFilesAndAnswersLaterOnTheCallback() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        // A space and an ampersand make each read distinct. readAsDataURL encodes them to a+b%26c,
        // readAsText keeps them, and readAsArrayBuffer gives their byte values.
        Files.writeString(text.toPath(), "a b&c");
        File image = new File(text.getParentFile(), "dot.png");
        try (FileOutputStream png = new FileOutputStream(image)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // resolveLocalFile answers the path at once. Its async twin answers success and then gives
        // the path on the callback.
        String shown = StartTest.start(new Properties(), "Io resolveLocalFile [\"_exec_sync_\", \"file:///sdcard/a.txt\"]",
                "Io resolveLocalFileSystemURL [\"_exec_async_\", \"file:///sdcard/a.txt\"]",
                "Io readAsDataURL [\"_exec_async_\", \"" + image + "\"]", "Io readAsDataURL [\"_exec_async_\", \"" + text + "\"]",
                "Io readAsText [\"_exec_async_\", \"" + text + "\"]", "Io readAsArrayBuffer [\"_exec_sync_\", \"" + text + "\"]");
        // The answers escape each slash as \/ in JSON, so the expected base64 gets the same
        // escaping.
        String base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(image.toPath())).replace("/", "\\/");
        // The PNG comes back labelled image/jpeg but carries the file's own bytes.
        assertShows(shown, "<- Io1 OK string {\"code\":1,\"data\":{\"fullPath\":\"\\/sdcard\\/a.txt\"}}\n",
                "<- Io2 OK string {\"code\":1,\"data\":\"success\"}\n  <- Io2 OK json {\"fullPath\":\"\\/sdcard\\/a.txt\"}\n",
                "<- Io3 OK string {\"code\":1,\"data\":\"success\"}\n",
                "<- Io3 OK json {\"target\":{\"result\":\"data:image\\/jpeg;base64," + base64 + "\"}}\n",
                "<- Io4 OK json {\"target\":{\"result\":\"a+b%26c\"}}\n", "<- Io5 OK json {\"target\":{\"result\":\"a b&c\"}}\n",
                "<- Io6 OK string {\"code\":1,\"data\":[97,32,98,38,99]}\n");
    }

    @Test
    public void badInputAndReadFailuresAreAnswered() throws Exception {
        String folder = RuntimeEnvironment.getApplication().getCacheDir().getPath(); // a folder does not read as a file
        String shown = StartTest.start(new Properties(), "App exit [\"_exec_sync_\", 3]", "App setLanguage [\"_exec_sync_\", 7]",
                "Runtime openUrl [\"_exec_async_\"]", "Io resolveLocalFileSystemURL [\"_exec_async_\"]",
                "Io readAsText [\"_exec_async_\"]", "Io readAsArrayBuffer [\"_exec_sync_\"]",
                "Io readAsDataURL [\"_exec_async_\", \"" + folder + "\"]", "Io readAsArrayBuffer [\"_exec_sync_\", \"" + folder + "\"]",
                "Io readAsText [\"_exec_async_\", \"" + folder + "\"]");
        // Missing input is refused in the first answer with -1, except by
        // resolveLocalFileSystemURL, which says success and then reports ERROR on the callback. A
        // failed read does the same in async calls and answers -2 in the sync readAsArrayBuffer.
        assertShows(shown, "<- App1 OK string {\"code\":-1,\"data\":\"Invalid exit mode\"}\n",
                "<- App2 OK string {\"code\":-1,\"data\":\"Invalid language type\"}\n",
                "<- Runtime3 OK string {\"code\":-1,\"data\":\"Missing url\"}\n",
                "<- Io4 OK string {\"code\":1,\"data\":\"success\"}\n", "<- Io4 ERROR string Missing target url\n",
                "<- Io5 OK string {\"code\":-1,\"data\":\"Missing target file\"}\n",
                "<- Io6 OK string {\"code\":-1,\"data\":\"Missing target file\"}\n",
                "<- Io7 OK string {\"code\":1,\"data\":\"success\"}\n", "<- Io7 ERROR string Failed to read the file\n",
                "<- Io8 OK string {\"code\":-2,\"data\":\"Failed to read the file\"}\n",
                "<- Io9 OK string {\"code\":1,\"data\":\"success\"}\n", "<- Io9 ERROR string Failed to read the file\n");
    }
}
