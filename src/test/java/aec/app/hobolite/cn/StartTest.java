package aec.app.hobolite.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.blankj.utilcode.util.SPUtils;
import com.lorletec.atlas.activity.EntryProxy;
import com.ralrirex.connectedmesh.lib.MeshServiceCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static String start(Properties settings, String... calls) throws Exception {
        // a fresh install: utilcodex keeps each SPUtils (bound to the Application that made it) in a static map
        ReflectionHelpers.<Map<?, ?>>getStaticField(SPUtils.class, "SP_UTILS_MAP").clear();
        // and a new process: the mesh SDK's singletons and statics as they start
        MeshServiceCase.freshSdk();
        // and utilcodex's count of started activities, which tells the page's foreground and background
        Object appStatus = ReflectionHelpers.getStaticField(Class.forName("com.blankj.utilcode.util.UtilsActivityLifecycleImpl"), "INSTANCE");
        ReflectionHelpers.setField(appStatus, "mForegroundCount", 0);
        ReflectionHelpers.setField(appStatus, "mIsBackground", false);
        ReflectionHelpers.<List<?>>getField(appStatus, "mStatusListeners").clear();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        new Start(new PrintStream(output, true), settings).run(List.of(calls));
        return output.toString();
    }

    @Test
    public void theAppStartsFromItsLauncherAndItsPageReachesThePlugins() throws Exception {
        String shown = start(new Properties(), "App version [\"_exec_sync_\"]", "Runtime openWeb [\"_exec_sync_\"]",
                "user home", "user returns", "user back");
        assertTrue(shown, shown.matches("(?s)application com.lorletec.atlas.AtlasApplicationProxy\n"
                + "activity com.lorletec.atlas.splash.SplashScreen\n.*"
                + "activity aec.app.hobolite.cn.MainActivity\n.*Privacy policy\n.*user: ticks the box.*"
                + "permission prompt: .*user: allows\n.*page https://localhost/index.html: Home\n.*"
                + "<- App1 OK string \\{\"code\":1,\"data\":\"1.0.0\"}\n.*"
                + "<- Runtime2 OK string \\{\"code\":-1,\"data\":\"Missing url\"}\n.*"
                // the page hears the app leave the screen, come back and the Back key; the Back is its to handle
                + "<- js cordova.fireDocumentEvent\\('toBackground'\\);\n.*"
                + "<- js cordova.fireDocumentEvent\\('toForeground'\\);\n.*"
                + "<- js cordova.fireDocumentEvent\\('backKeyPress'\\);\n(?!.*finished).*"));
    }

    @Test
    public void aRecreatedMainActivityLeavesOnlyItsOwnAppStatusListener() throws Exception {
        // a realtime language change recreates the activity: the destroyed one stops listening
        String shown = start(new Properties(), "App setLanguage [\"_exec_sync_\", 2, {\"realtime\": true}]");
        assertTrue(shown, shown.contains("<- App1 OK string {\"code\":1,\"data\":\"success\"}"));
        Object appStatus = ReflectionHelpers.getStaticField(Class.forName("com.blankj.utilcode.util.UtilsActivityLifecycleImpl"), "INSTANCE");
        long listeners = ReflectionHelpers.<List<?>>getField(appStatus, "mStatusListeners").stream()
                .filter(listener -> listener.getClass().getEnclosingClass() == EntryProxy.class).count();
        assertEquals(1, listeners);
    }
}
