/*
 * Runs the page's BluetoothMesh plugin by handing StartTest.start a script of bridge calls, then
 * searches the printed callback lines. Each call is written as "BluetoothMesh action [args]". Its
 * callback id is BluetoothMesh followed by its rank among the plugin calls, so "user bluetooth
 * off" takes no number: in the refusal test, joinMesh is the sixteenth line but answers as
 * BluetoothMesh15. Results marked keep can arrive more than once, as the watch BluetoothMesh5
 * does. Expected texts are matched in order as substrings, so other output may sit between them.
 */
package aec.app.hobolite.cn;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** The page's BluetoothMesh calls through the start's bridge, against the stand-in light. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMeshTest {
    /**
     * The JSON array that follows the action name begins with "_exec_sync_" or "_exec_async_". In
     * these results, only the async form ever answers with keep.
     */
    private static final String CALL = "BluetoothMesh ";
    /**
     * Start.LIGHT wrapped in quotes as a JSON string, so it drops straight into argument arrays
     * and into expected JSON.
     */
    private static final String LIGHT = "\"" + Start.LIGHT + "\"";

    /** Each expected text is in the output, in this order. */
    private static void assertInOrder(String output, String... expected) {
        // at is where the next search begins. Moving it past each match enforces the order: for
        // "A" then "B", the output "A..B" passes, but "B..A" fails because the search for B starts
        // after A.
        int at = 0;
        for (String text : expected) {
            int found = output.indexOf(text, at);
            // On failure, the message shows the search position, the missing text and the whole
            // output.
            assertTrue("missing after " + at + ": " + text + "\n" + output, found >= 0);
            at = found + text.length();
        }
    }

    /**
     * One script takes the light through scan, add, messaging, exit and rejoin of the mesh,
     * listing, deletion and Bluetooth power-off.
     */
    @Test
    public void thePageFindsAddsJoinsAndTalksToTheLight() throws Exception {
        // The arguments after the empty first one are the mesh id and password. The refusal test
        // shows that the id must parse as a number and that "12345" as a password is rejected.
        String shown = StartTest.start(new Properties(),
                CALL + "setMeshInfo [\"_exec_sync_\", \"\", \"1\", \"1234\"]",
                CALL + "startScan [\"_exec_async_\", {\"timeout\": 1}]",
                CALL + "addDevice [\"_exec_async_\", " + LIGHT + ", {\"timeout\": 10}]",
                CALL + "getMeshState [\"_exec_sync_\"]",
                CALL + "watchDevice [\"_exec_async_\", [{\"btAddr\": " + LIGHT + "}]]",
                CALL + "vendorSend [\"_exec_async_\", " + LIGHT + ", 0, 1, [61, 1]]",
                CALL + "deviceInfo [\"_exec_sync_\", " + LIGHT + "]",
                CALL + "exitMesh [\"_exec_sync_\"]",
                CALL + "watchDevice [\"_exec_async_\", [{\"btAddr\": " + LIGHT + "}]]",
                CALL + "joinMesh [\"_exec_sync_\"]",
                CALL + "watchDevice [\"_exec_async_\", [{\"btAddr\": " + LIGHT + "}]]",
                CALL + "getMeshState [\"_exec_sync_\"]",
                CALL + "deviceList [\"_exec_sync_\"]",
                CALL + "deleteDevice [\"_exec_sync_\", " + LIGHT + "]",
                CALL + "clearWatchDevice [\"_exec_sync_\", \"BluetoothMesh5\"]",
                "user bluetooth off");
        // The watch opened by call 5 reports the vendor reply, then connected false after
        // exitMesh, while the second watch, call 9, reports connected true after joinMesh.
        // clearWatchDevice names the watch by its callback id, BluetoothMesh5.
        assertInOrder(shown,
                "<- BluetoothMesh1 OK string {\"code\":1,\"data\":\"success\"}",
                "<- BluetoothMesh2 OK keep json [{\"btAddr\":" + LIGHT + ",\"rssi\":-50,\"companyId\":1465,\"productId\":4370,",
                "<- BluetoothMesh3 OK string " + Start.LIGHT,
                "<- BluetoothMesh4 OK string {\"code\":1,\"data\":2}",
                "<- BluetoothMesh6 OK json {\"srcType\":1,\"addr\":\"10000000\",\"opcode\":1,\"data\":\"3e 01 \"}",
                "<- BluetoothMesh5 OK keep json {\"btAddr\":" + LIGHT + ",\"data\":\"3e 01 \"}",
                "<- BluetoothMesh7 OK string {\"code\":1,\"data\":{\"appId\":0,",
                "<- BluetoothMesh5 OK keep json {\"btAddr\":" + LIGHT + ",\"connected\":false}",
                "<- BluetoothMesh10 OK string {\"code\":1,\"data\":\"success\"}",
                "<- BluetoothMesh9 OK keep json {\"btAddr\":" + LIGHT + ",\"connected\":true}",
                "<- BluetoothMesh12 OK string {\"code\":1,\"data\":2}",
                "<- BluetoothMesh13 OK string {\"code\":1,\"data\":[{",
                "\"online\":true,",
                "\"btAddr\":" + LIGHT + "}]}",
                "<- BluetoothMesh14 OK string {\"code\":1,\"data\":\"success\"}",
                "<- BluetoothMesh15 OK string {\"code\":1,\"data\":\"success\"}",
                "<- js cordova.fireDocumentEvent('bluetoothEvent', [plus.bluetoothMesh.BLUETOOTH_STATE.POWER_OFF]);");
    }

    /**
     * An add queued behind another add that times out must still run once the first one fails.
     */
    @Test
    public void aQueuedAddGoesOnWhenTheOneBeforeItTimesOut() throws Exception {
        // the absent device's add times out (2 s) while the light waits in the queue behind it; the page
        // then asks the mesh state a step (50 ms of the app's time) at a time, with no wait between calls
        Properties settings = new Properties();
        // Setting wait to 0 takes away the pause between script calls. This leaves the
        // getMeshState steps as the only thing moving the app's time forward.
        settings.setProperty("wait", "0");
        List<String> calls = new ArrayList<>(List.of(
                CALL + "addDevice [\"_exec_async_\", \"F0:AC:D7:00:00:09\", {\"timeout\": 2}]",
                CALL + "addDevice [\"_exec_async_\", " + LIGHT + ", {\"timeout\": 30}]"));
        // 200 steps of 50 ms give 10 s of app time. That covers the first add's 2 s timeout and
        // leaves 8 s for the light's add, which has 30 s.
        calls.addAll(Collections.nCopies(200, CALL + "getMeshState [\"_exec_sync_\"]"));
        String shown = StartTest.start(settings, calls.toArray(new String[0]));
        // The absent device fails first with an ERROR result, and only then does the queued add
        // return the light's address.
        assertInOrder(shown,
                "<- BluetoothMesh1 ERROR string Adding the device F0:AC:D7:00:00:09 timed out",
                "<- BluetoothMesh2 OK string " + Start.LIGHT);
    }

    /**
     * Each call lacks an argument, has a bad one, or runs after Bluetooth is off, and each gets
     * its own refusal text.
     */
    @Test
    public void missingAndInvalidArgumentsAreRefused() throws Exception {
        // An address no scan reports, so the calls that get past argument checks fail on the
        // device lookup.
        String absent = "\"F0:AC:D7:00:00:09\"";
        String shown = StartTest.start(new Properties(),
                CALL + "setMeshInfo [\"_exec_sync_\", \"\", \"\", \"1234\"]",
                CALL + "setMeshInfo [\"_exec_sync_\", \"\", \"1\"]",
                CALL + "setMeshInfo [\"_exec_sync_\", \"\", \"home\", \"1234\"]",
                CALL + "setMeshInfo [\"_exec_sync_\", \"\", \"1\", \"12345\"]",
                CALL + "stopScan [\"_exec_sync_\"]",
                CALL + "addDevice [\"_exec_async_\"]",
                CALL + "addDevice [\"_exec_async_\", " + absent + ", {\"timeout\": 1}]",
                CALL + "deleteDevice [\"_exec_sync_\", " + absent + ", 0, 3]",
                CALL + "deleteDevice [\"_exec_sync_\", " + absent + "]",
                CALL + "deviceInfo [\"_exec_sync_\"]",
                CALL + "vendorSend [\"_exec_async_\", " + absent + "]",
                CALL + "vendorSend [\"_exec_async_\", " + absent + ", 0]",
                CALL + "vendorSend [\"_exec_async_\", " + absent + ", 0, 1]",
                CALL + "watchDevice [\"_exec_async_\"]",
                "user bluetooth off",
                CALL + "joinMesh [\"_exec_sync_\"]");
        // Refusals of bad arguments come back as OK with code -1. Failed operations use code -2,
        // and the add timeout comes back as an ERROR result.
        String refused = " OK string {\"code\":-1,\"data\":\"";
        // The \" escapes appear because the number parser's message for "home" is itself embedded
        // in a JSON string. Call 11, vendorSend without a unit, is refused for its unit index, and
        // call 13 gets as far as the device lookup before missing data is noticed.
        assertInOrder(shown,
                "<- BluetoothMesh1" + refused + "Missing mesh id\"}",
                "<- BluetoothMesh2" + refused + "Missing password\"}",
                "<- BluetoothMesh3" + refused + "For input string: \\\"home\\\"\"}",
                "<- BluetoothMesh4 OK string {\"code\":-2,\"data\":\"Failed to set the mesh info\"}",
                "<- BluetoothMesh5" + refused + "Missing watch id\"}",
                "<- BluetoothMesh6" + refused + "Missing bluetooth address\"}",
                "<- BluetoothMesh7 ERROR string Adding the device F0:AC:D7:00:00:09 timed out",
                "<- BluetoothMesh8" + refused + "Invalid ack type\"}",
                "<- BluetoothMesh9" + refused + "Device not found: F0:AC:D7:00:00:09\"}",
                "<- BluetoothMesh10" + refused + "Missing bluetooth address\"}",
                "<- BluetoothMesh11" + refused + "Invalid unit index\"}",
                "<- BluetoothMesh12" + refused + "Missing vendor op\"}",
                "<- BluetoothMesh13" + refused + "Device not found: F0:AC:D7:00:00:09\"}",
                "<- BluetoothMesh14" + refused + "Missing watch targets\"}",
                "<- BluetoothMesh15 OK string {\"code\":-2,\"data\":\"Failed to join the mesh: Bluetooth is disabled\"}");
    }
}
