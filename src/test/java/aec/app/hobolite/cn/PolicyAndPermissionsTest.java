/*
 * Tests the privacy policy dialog that MainActivity shows on a first start and the permission
 * request that follows approval. The Main subclass counts denials in place of the app's own
 * handling. The "approved" flag in the "policy" SPUtils store decides whether a later start shows
 * the dialog again. The denied-permission case runs through StartTest.start with the "deny"
 * setting.
 */
package aec.app.hobolite.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.lorletec.atlas.activity.AtlasWebView;
import com.lorletec.atlas.view.SimpleApproveDialog.PolicyDialogBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class PolicyAndPermissionsTest {

    /**
     * Stands in for the launcher activity so a test can count how often the policy was denied.
     */
    public static class Main extends MainActivity {
        int denied;

        @Override
        protected void onPolicyDenied() {
            denied++;
        }
    }

    @Test
    public void thePolicyNeedsNamesAndValuesInPairs() {
        List<String> errors = new ArrayList<>();
        // Each builder breaks the pairing in one way: a value with no name, a name with no value,
        // and two names for one value. Each build must throw, in this order.
        for (PolicyDialogBuilder builder : List.of(new PolicyDialogBuilder().setValue("a"),
                new PolicyDialogBuilder().setName("A"),
                new PolicyDialogBuilder().setNames(List.of("A", "B")).setValue("a"))) {
            try {
                builder.build(RuntimeEnvironment.getApplication());
            } catch (IllegalArgumentException e) {
                errors.add(e.getMessage());
            }
        }
        assertEquals(List.of("policy names is invalid, did you call setName(s)?",
                "policy values is invalid, did you call setValue(s)?",
                "policy names and values size are mismatch"), errors);
    }

    @Test
    public void thePolicyLinksOpenTheWebViewConfirmOnlyTickedDenyReachesTheActivityAskedOnce() throws Exception {
        Start.installProviders(RuntimeEnvironment.getApplication());
        SPUtils policy = SPUtils.getInstance("policy");
        // Cleared so the dialog shows, as on a first start.
        policy.clear();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Runs the posted work so the dialog is on screen before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = main.getWindow().getDecorView();

        TextView text = dialog.findViewById(R.id.tv_checkbox_text);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AtlasWebView.class.getName(), link.getComponent().getClassName());
        assertEquals("file:///android_asset/www/privacy.html", link.getStringExtra("url"));

        // Confirming without the tick only animates the approve row; nothing is stored.
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertNotNull(dialog.findViewById(R.id.ll_approve).getAnimation());
        // Deny reaches the activity once and leaves the flag false.
        dialog.findViewById(R.id.tv_deny).performClick();
        assertEquals(1, main.denied);
        assertFalse(policy.getBoolean("approved"));

        dialog.findViewById(R.id.cb_approve).performClick();
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertTrue(policy.getBoolean("approved"));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // the permission request

        // With approved stored, a second activity shows no dialog.
        Main again = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.getWindow().getDecorView().findViewById(R.id.tv_confirm));
    }

    @Test
    public void deniedPermissionsAreNamedToTheUser() throws Exception {
        Properties settings = new Properties();
        // Makes the scripted user deny the permission prompt. The app then names each permission
        // and loads no page.
        settings.setProperty("deny", "permissions");
        String shown = StartTest.start(settings);
        assertTrue(shown, shown.contains("user: denies\n"));
        assertTrue(shown, shown.contains("  Permissions required\n  The app cannot work without these permissions:\n"
                + "  Storage\n  Bluetooth\n  Location\n  Bluetooth connect\n  Bluetooth scan\n  Bluetooth advertise\n  Go to settings\n"));
        assertTrue(shown, shown.endsWith("no page loaded\n"));
    }
}
