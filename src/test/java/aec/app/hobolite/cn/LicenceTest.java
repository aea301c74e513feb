/*
 * Tests LicenceValidator in three ways: through a full start with the licence setting "stub",
 * through its private isNeedCheck and handleResult called by reflection, and through verify
 * against a local HTTPS server started by LicenceServer. Each test begins with a new validator
 * placed in the singleton holder and an emptied "licence" preference store. The stored nextCheck
 * value therefore alone decides whether a check is due. Dialogs appear only when the main looper
 * runs, so the helpers keep calling idle() until something shows or a deadline passes. shown()
 * turns each running dialog into one comparable line.
 */
package aec.app.hobolite.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.PopNotification;
import com.kongzue.dialogx.interfaces.BaseDialog;
import com.lorletec.atlas.activity.AtlasWebView;
import com.lorletec.atlas.licence.LicenceValidator;
import com.sun.net.httpserver.HttpsServer;

import standin.licence.LicenceServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The licence check: the start through the refusing stand-in, the due-check schedule, the reply's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private LicenceValidator validator;
    private SPUtils stored;
    private Activity activity;

    @Before
    public void install() throws Exception {
        Start.installProviders(RuntimeEnvironment.getApplication());
        // the validator of a fresh process: the singleton keeps the preferences of the app that made it
        validator = ReflectionHelpers.callConstructor(LicenceValidator.class);
        // Putting the new validator into the holder's INSTANCE field means any code that asks for
        // the singleton gets this one.
        ReflectionHelpers.setStaticField(LicenceValidator.InstanceHelper.class, "INSTANCE", validator);
        stored = SPUtils.getInstance("licence");
        stored.clear(); // a fresh install
        // shown() reads the global list of running dialogs, so dialogs left over from an earlier
        // test would otherwise be counted.
        BaseDialog.cleanAll();
    }

    @Test
    public void theStartThroughTheStandInShowsTheBlockedDialogWithItsExitButton() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("licence", "stub");
        String shown = StartTest.start(settings);
        assertTrue(shown, shown.matches("(?s)licence server: stand-in on .*127.0.0.1:443\n.*"
                + "\n  Message\n  This copy of the app has no licence.\n  Exit\n.*"));
        // A finished check stores a future time for the next one.
        assertTrue(stored.getLong("nextCheck") > 0);
    }

    @Test
    public void aCheckIsDueOnceTheStoredTimeHasPassedAndAnUnreachableServerIsOnlyLogged() throws Exception {
        Method due = LicenceValidator.class.getDeclaredMethod("isNeedCheck");
        due.setAccessible(true);
        Field start = LicenceValidator.class.getDeclaredField("timestampStart");
        start.setAccessible(true);
        // nextCheck is measured from timestampStart, so now has to be on the same scale. now +
        // 60000 then means not yet due, and now - 60000 means overdue.
        long now = System.currentTimeMillis() - start.getLong(validator);
        assertTrue((boolean) due.invoke(validator)); // never checked: core.json's timestamp 0
        stored.put("nextCheck", now + 60000);
        assertFalse((boolean) due.invoke(validator));

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HttpsServer server = LicenceServer.start();
        try {
            validator.verify(activity); // not due: nothing is posted
            // After a second of running the looper, no dialog has appeared.
            assertEquals(List.of(), await(1000));
            stored.put("nextCheck", now - 60000);
            validator.verify(activity);
            // The server's refusal becomes a fixed Exit dialog.
            assertEquals(List.of("placeholder MessageDialog Message: This copy of the app has no licence. [Exit] [null] [null] fixed"), await(10000));
        } finally {
            // Once the server is stopped, the verify below cannot reach it.
            server.stop(0);
        }
        stored.put("nextCheck", now - 60000);
        BaseDialog.cleanAll();
        validator.verify(activity);
        // Runs the looper for up to 10 s, until the failure shows up in the log.
        for (long end = System.currentTimeMillis() + 10000; !logged("licence check failed") && System.currentTimeMillis() < end; ) {
            idle();
        }
        assertTrue(logged("licence check failed"));
        // An unreachable server leaves no dialog on screen and does not close the activity.
        assertEquals(List.of(), shown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aReplyShowsWarningOverUpgradeOverBlockedAndNothingWithoutMessage() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Flags rank as warning, then upgrade, then blocked. Warning gives a notification with an
        // OK button, upgrade with blocked gives a fixed dialog, upgrade alone adds Cancel, and a
        // reply without a message shows nothing.
        assertEquals(List.of("placeholder PopNotification Warning: m [OK]"), reply("{\"warning\":true,\"upgrade\":true,\"blocked\":true,\"message\":\"m\"}"));
        assertEquals(List.of("placeholder MessageDialog Upgrade: m [Upgrade] [null] [null] fixed"), reply("{\"upgrade\":true,\"blocked\":true,\"message\":\"m\"}"));
        assertEquals(List.of("placeholder MessageDialog Upgrade: m [Upgrade] [Cancel] [null]"), reply("{\"upgrade\":true,\"message\":\"m\"}"));
        assertEquals(List.of("placeholder MessageDialog Message: m [Exit] [null] [null] fixed"), reply("{\"blocked\":true,\"message\":\"m\"}"));
        assertEquals(List.of(), reply("{\"warning\":true,\"blocked\":true}"));
    }

    @Test
    public void replyActionsMapToTheButtonsAndARemoteIconComesThroughGlide() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // On a warning, an exit action with empty text shows as a Details button.
        assertEquals(List.of("placeholder PopNotification Warning: m [Details]"), reply("{\"warning\":true,\"message\":\"m\","
                + "\"actions\":[{\"text\":\"\",\"action\":\"exit\"}]}"));

        HttpsServer server = LicenceServer.start();
        try {
            // The exit action becomes the OK button, Quit. The web action becomes Cancel and the
            // store action becomes Other. The icon is fetched from the local server, so icon()
            // reports it as remote.
            assertEquals(List.of("remote MessageDialog T: m [Quit] [Web] [Store] fixed"), reply("{\"blocked\":true,\"title\":\"T\",\"message\":\"m\","
                    + "\"icon\":\"https://app.l.vendor.example/icon.png\",\"actions\":[{\"text\":\"Web\",\"action\":\"https://app.l.vendor.example/help\"},"
                    + "{\"text\":\"Store\",\"action\":\"market://details?id=x\"},{\"text\":\"Quit\",\"action\":\"exit\"}]}"));
        } finally {
            server.stop(0);
        }
        // This blocked dialog is the only one running.
        MessageDialog dialog = (MessageDialog) BaseDialog.getRunningDialogList().get(0);

        // The cancel button opens the app's web view with the action's address in the url extra.
        assertTrue(dialog.getCancelButtonClickListener().onClick(dialog, null)); // blocked: the dialog stays
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(AtlasWebView.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.l.vendor.example/help", web.getStringExtra("url"));
        // The other button starts an ACTION_VIEW intent for the store address.
        assertTrue(dialog.getOtherButtonClickListener().onClick(dialog, null));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=x", store.getDataString());
    }

    /** Hands a reply's licence to the validator as its reply handler does, on a worker thread, and lists the dialogs shown. */
    private List<String> reply(String licence) throws Exception {
        BaseDialog.cleanAll();
        // Wraps the licence under the "licence" key, where handleResult expects to find it.
        JsonObject data = JsonParser.parseString("{\"licence\":" + licence + "}").getAsJsonObject();
        Method handle = LicenceValidator.class.getDeclaredMethod("handleResult", JsonObject.class, Activity.class);
        handle.setAccessible(true);
        Thread io = new Thread(() -> {
            try {
                handle.invoke(validator, data, activity);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // The looper is run until the worker ends, because anything the worker posts to the main
        // thread runs only when idle() is called.
        io.start();
        while (io.isAlive()) {
            idle();
        }
        // One more round runs anything posted just before the worker finished.
        idle();
        return shown();
    }

    private List<String> await(long ms) throws Exception {
        // Stops as soon as any dialog shows, or once ms milliseconds have passed.
        for (long end = System.currentTimeMillis() + ms; shown().isEmpty() && System.currentTimeMillis() < end; ) {
            idle();
        }
        return shown();
    }

    private static List<String> shown() {
        List<String> shown = new ArrayList<>();
        for (BaseDialog dialog : BaseDialog.getRunningDialogList()) {
            if (dialog instanceof PopNotification) {
                PopNotification pop = (PopNotification) dialog;
                shown.add(icon(pop.getIconDrawable()) + " PopNotification " + pop.getTitle() + ": " + pop.getMessage() + " [" + pop.getButtonText() + "]");
            } else if (dialog instanceof MessageDialog) {
                MessageDialog message = (MessageDialog) dialog;
                // A missing button prints as "null", and a dialog that cannot be cancelled ends
                // with "fixed".
                shown.add(icon(message.getTitleIcon()) + " MessageDialog " + message.getTitle() + ": " + message.getMessage() + " [" + message.getOkButton()
                        + "] [" + message.getCancelButton() + "] [" + message.getOtherButton() + "]" + (message.isCancelable() ? "" : " fixed"));
            }
        }
        return shown;
    }

    /** The placeholder art (res/drawable/icon_default_warning|upgrade|blocked) by its colour, else a remote icon. */
    private static String icon(Drawable icon) {
        // Anything that is not a bitmap prints as its string form, so a missing icon prints as
        // "null".
        if (!(icon instanceof BitmapDrawable)) {
            return String.valueOf(icon);
        }
        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
        int centre = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // The centre pixel is compared with the three placeholder colours as ARGB values. Any
        // other colour counts as a loaded icon.
        return List.of(0xFFFFC107, 0xFF4CAF50, 0xFFF44336).contains(centre) ? "placeholder" : "remote";
    }

    private static boolean logged(String message) {
        // ShadowLog collects what the code writes to the Android log.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(message));
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The 20 ms pause gives worker and server threads time to run between rounds, so a 10000
        // ms wait runs at most about 500 rounds.
        Thread.sleep(20);
    }
}
