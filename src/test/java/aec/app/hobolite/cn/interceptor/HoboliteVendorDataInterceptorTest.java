/*
 * Drives HoboliteVendorDataInterceptor as the mesh layer does. Commands enter through
 * onPreDataSend, which queues them, and a sender thread hands each frame to the listener's
 * onVendorSend. Device replies enter through onDataReceived, which returns the callback ids it
 * answers at once, or null when the answer is deferred to onDataReceivedCallback. The tests check
 * pacing and order, a one-retry rule and a 300 ms window that groups light replies together. The
 * queue runs in real time while deferred answers run on the main looper, so the tests mix
 * Thread.sleep with Robolectric looper idling.
 */
package aec.app.hobolite.cn.interceptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorletec.atlas.ralrirex.bluetooth.mesh.interceptor.VendorDataInterceptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The interceptor's rules, called as BluetoothMesh calls it (onPreDataSend, onDataReceived) and listening as it does. */
@RunWith(RobolectricTestRunner.class)
public class HoboliteVendorDataInterceptorTest {
    private static final String LIGHT = "F0:AC:D7:00:00:01";
    /**
     * VADDR is the source address of every reply fed to onDataReceived.
     */
    private static final byte[] MAC = {1, 0, 0, -41, -84, -16}, VADDR = {0x10, 0, 0, 0};

    private HoboliteVendorDataInterceptor interceptor;
    /** What went to the device: its first byte, and when (ms). */
    private final List<byte[]> sent = Collections.synchronizedList(new ArrayList<>());
    private final List<Long> sentAt = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each deferred answer is stored as its id list, a space and the reply's second byte, e.g.
     * "[a, b, c] 3".
     */
    private final List<String> answered = new ArrayList<>();

    @Before
    public void listen() {
        interceptor = new HoboliteVendorDataInterceptor(RuntimeEnvironment.getApplication());
        interceptor.setVendorDataListener(new VendorDataInterceptor.VendorDataListener() {
            @Override
            public int onVendorSend(byte[] addr, int index, int op, byte[] data, String callbackId) {
                // nanoTime is monotonic, so the gaps between sends stay meaningful even if the
                // wall clock changes.
                sentAt.add(System.nanoTime() / 1000000);
                sent.add(data);
                return 0;
            }

            @Override
            public void onDataReceivedCallback(String btAddr, byte type, byte[] vaddr, short op, byte[] data, List<String> ids) {
                answered.add(ids + " " + data[1]);
            }
        });
    }

    private boolean send(int command, String callbackId) {
        // Every frame is two bytes: the command byte, then 1. The tests match the command byte
        // against what was sent.
        return interceptor.onPreDataSend(LIGHT, MAC, 0, 1, new byte[]{(byte) command, 1}, callbackId);
    }

    private List<String> receive(int response, int value) {
        // Returns the ids answered at once, or null when the interceptor holds the reply for a
        // later onDataReceivedCallback.
        return interceptor.onDataReceived(LIGHT, (byte) 1, VADDR, (short) 1, new byte[]{(byte) response, (byte) value});
    }

    /** Waits (real time, the send queue's own thread) until n commands went out, then a while longer. */
    private void awaitSent(int n, long thenMs) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about 3 s. Each round idles the main looper so that
        // posted work runs while the queue thread sends.
        for (int i = 0; i < 300 && sent.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("sent " + sent.size(), sent.size() >= n);
        // The extra wait lets retries or timers that follow the nth send appear before the caller
        // counts again.
        Thread.sleep(thenMs);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commandsGoOutOneATickInTheOrderSent() throws Exception {
        assertTrue(send(0x3d, "a"));
        assertTrue(send(0x3b, "b"));
        assertTrue(send(0x42, "c"));
        // A refused frame is not queued, so only three sends are awaited below.
        assertEquals("no data, no interception", false, interceptor.onPreDataSend(LIGHT, MAC, 0, 1, new byte[0], "d"));
        awaitSent(3, 0);
        assertArrayEquals(new byte[]{0x3d, 0x3b, 0x42}, new byte[]{sent.get(0)[0], sent.get(1)[0], sent.get(2)[0]});
        // Two 75 ms gaps put the third send 150 ms after the first. Checking only 100 ms leaves
        // slack for scheduling.
        assertTrue("paced at 75 ms: " + sentAt, sentAt.get(2) - sentAt.get(0) >= 100);
    }

    @Test
    public void anUnansweredCommandIsSentOnceMoreUnlessItsResponseCameOrItIsPowerOff() throws Exception {
        send(0x3d, "info");
        awaitSent(1, 0);
        // Here 0x3e is the reply paired with 0x3d. Its id comes back as the return value, not
        // through onDataReceivedCallback.
        assertEquals("the oldest pending id of its command answers at once", List.of("info"), receive(0x3e, 7));
        awaitSent(1, 400);
        assertEquals("answered: no retry", 1, sent.size());

        send(0x42, "off");
        awaitSent(2, 400);
        assertEquals("power off: no retry", 2, sent.size());

        send(0x38, "count");
        awaitSent(3, 700);
        // The 0x38 command gets no reply, so it goes out a second time within 700 ms and is then
        // dropped. sent ends up as 0x3d, 0x42, 0x38, 0x38.
        assertEquals("unanswered: sent once more, and no more", 4, sent.size());
        assertEquals(0x38, sent.get(3)[0]);
    }

    @Test
    public void lightResponsesAreAnsweredOnce300msAfterTheLastSendAndNotBeforeOneCame() throws Exception {
        send(0x30, "a");
        send(0x30, "b");
        send(0x30, "c");
        awaitSent(3, 0);
        // Replies to 0x30 are held, so each receive returns null and only the last value is kept.
        assertNull(receive(0x31, 1));
        assertNull(receive(0x31, 2));
        assertNull(receive(0x31, 3));
        // idleFor advances the paused main looper's clock. At 290 ms after the burst the window is
        // still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(290));
        assertEquals(List.of(), answered);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // All three ids are answered in one callback that carries the last reply's value, 3.
        assertEquals("every id of the burst, with the last response", List.of("[a, b, c] 3"), answered);

        send(0x3f, "status");
        awaitSent(4, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("time is up, but no response yet", 1, answered.size());
        // The window has already closed, so this 0x31 reply answers status through the listener at
        // once, while receive still returns null.
        assertNull(receive(0x31, 4));
        assertEquals("[status] 4", answered.get(1));
    }
}
