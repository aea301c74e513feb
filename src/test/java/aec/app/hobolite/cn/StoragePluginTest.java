/*
 * Drives the Storage plugin through two runs of StartTest.start. Between runs it resets
 * preferences and SDK statics but keeps the app's files, so items set in the first run must read
 * back in the second. Items are stored plain, encrypted with a given secret, and encrypted without
 * one. After each run Realm must report no open instance.
 */
package aec.app.hobolite.cn;

import static aec.app.hobolite.cn.StartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class StoragePluginTest {
    /**
     * An options object appended to the call's argument array; the same secret is used to store
     * and to read.
     */
    private static final String SECRET = ",{\"encrypt\":true,\"secret\":\"0123456789abcdef\"}";

    @Test
    public void itemsPlainAndEncryptedAreReadBackAfterARestart() throws Exception {
        String first = start(new Properties(),
                "Storage setItem [\"_exec_sync_\",\"name\",\"Ada\"]",
                "Storage setItem [\"_exec_sync_\",\"pin\",\"1234\"" + SECRET + "]",
                "Storage setItem [\"_exec_sync_\",\"token\",\"t-1\",{\"encrypt\":true}]");
        assertTrue(first, first.matches("(?s).*<- Storage1 OK string \\{\"code\":1,\"data\":\"success\"}\n.*"
                + "<- Storage2 OK string \\{\"code\":1,\"data\":\"success\"}\n.*"
                + "<- Storage3 OK string \\{\"code\":1,\"data\":\"success\"}\n.*"));
        assertEquals("every Realm instance a call opened is closed", 0, Realm.getGlobalInstanceCount(Realm.getDefaultConfiguration()));
        // A second start, so only what was persisted can answer these reads.
        String second = start(new Properties(),
                "Storage getItem [\"_exec_sync_\",\"name\"]",
                "Storage getItem [\"_exec_sync_\",\"pin\"" + SECRET + "]",
                "Storage getItem [\"_exec_sync_\",\"token\",{\"encrypt\":true}]");
        assertTrue(second, second.matches("(?s).*<- Storage1 OK string \\{\"code\":1,\"data\":\"Ada\"}\n.*"
                + "<- Storage2 OK string \\{\"code\":1,\"data\":\"1234\"}\n.*"
                + "<- Storage3 OK string \\{\"code\":1,\"data\":\"t-1\"}\n.*"));
        assertEquals("every Realm instance a call opened is closed", 0, Realm.getGlobalInstanceCount(Realm.getDefaultConfiguration()));
    }

    @Test
    public void missingOrUnknownKeysAndAWrongSecretAreRefused() throws Exception {
        // Six calls: an empty key, no key, an unknown key, then pin stored with one secret and
        // read once with another secret and once with no options.
        String shown = start(new Properties(),
                "Storage setItem [\"_exec_sync_\",\"\",\"x\"]",
                "Storage getItem [\"_exec_sync_\"]",
                "Storage getItem [\"_exec_sync_\",\"nothing\"]",
                "Storage setItem [\"_exec_sync_\",\"pin\",\"1234\"" + SECRET + "]",
                "Storage getItem [\"_exec_sync_\",\"pin\",{\"encrypt\":true,\"secret\":\"fedcba9876543210\"}]",
                "Storage getItem [\"_exec_sync_\",\"pin\"]");
        // Missing keys are refused with -1 and absent items with -2. The encrypted pin, read
        // without encrypt, is reported as not existing.
        assertTrue(shown, shown.matches("(?s).*<- Storage1 OK string \\{\"code\":-1,\"data\":\"key can not be empty\"}\n.*"
                + "<- Storage2 OK string \\{\"code\":-1,\"data\":\"key can not be empty\"}\n.*"
                + "<- Storage3 OK string \\{\"code\":-2,\"data\":\"specified key is not exist, key = nothing\"}\n.*"
                + "<- Storage5 OK string \\{\"code\":-2,\"data\":\"decrypt error\"}\n.*"
                + "<- Storage6 OK string \\{\"code\":-2,\"data\":\"specified key is not exist, key = pin\"}\n.*"));
        assertEquals(0, Realm.getGlobalInstanceCount(Realm.getDefaultConfiguration()));
    }
}
