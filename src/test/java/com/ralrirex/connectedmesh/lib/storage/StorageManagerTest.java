package com.ralrirex.connectedmesh.lib.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stopPingCheck() {
        StoragePingCheck.getInstance().stop();
        Storage.getInstance().setEnable(false, null, null);
    }

    @Test
    public void savedSectorsAreReadBackAndClearDeletesTheFile() {
        String dir = folder.getRoot().getPath() + File.separator;
        StorageManager manager = StorageManager.getInstance();
        manager.init("mesh.json", dir);
        manager.meshDataGot("", (byte) -128, 3, 7, "0a0b");
        manager.storageSave();

        manager.init("mesh.json", dir);
        assertEquals("0a0b", manager.getMeshStorageData(3, 7).data);

        manager.clear();
        assertFalse(new File(dir, "mesh.json").exists());
        manager.init("mesh.json", dir);
        assertNull(manager.getMeshStorage(3));
    }

    private static String mac(int i) {
        return String.format("F0:AC:D7:00:00:%02X", i);
    }

    /** Queues, for device i, the given sectors as its ping reports them. */
    private static void reported(int i, int... sectorIds) {
        List<StoragePingCheck.SectorInfo> sectors = new ArrayList<>();
        for (int id : sectorIds) {
            StoragePingCheck.SectorInfo sector = new StoragePingCheck.SectorInfo();
            sector.sectorId = id;
            sector.version = 1;
            sectors.add(sector);
        }
        StoragePingCheck.getInstance().devCheck(mac(i), "1000000" + Integer.toHexString(i), sectors);
    }

    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The ping check asks sector 0 of many devices at once, then their other sectors one by one; each entry has its retries. */
    @Test
    public void pingCheckFetchesEverySectorWithItsRetries() {
        Storage.getInstance().setEnable(true, folder.getRoot().getPath() + File.separator, "home1");
        StoragePingCheck check = StoragePingCheck.getInstance();
        for (int i = 0; i < 11; i++) {
            reported(i, 0, 1);
        }
        check.start();
        assertTrue(check.broadcastingInfo);
        // all answer the broadcast: their sector 1 is still to fetch
        for (int i = 0; i < 11; i++) {
            check.handler(mac(i), 0, true);
        }
        assertTrue(check.running);
        assertEquals(11, check.devEntries.size());
        check.stop();

        // none answers: the broadcast times out into requests device by device
        for (int i = 0; i < 11; i++) {
            reported(i, 0);
        }
        check.start();
        pass(5);
        assertFalse(check.broadcastingInfo);
        check.stop();

        // the first entry is skipped after three retries; the next has its three too
        reported(0, 1);
        reported(1, 1);
        check.start();
        pass(20);
        assertEquals(1, check.devEntries.size());
        pass(5);
        assertTrue(check.running);
        assertEquals(1, check.devEntries.size());
    }

    /** A new version entry of sector 6 heard during the ping check queues the sector it stands for. */
    @Test
    public void aNewVersionEntryOfSector6QueuesItsSector() {
        Storage.getInstance().setEnable(true, folder.getRoot().getPath() + File.separator, "home1");
        DeviceBean parent = new DeviceBean();
        parent.btAddrStr = mac(9);
        parent.vAddr = new byte[4];
        Util.int2byte(MeshService.getInstance().getParentVaddr(), parent.vAddr, 0);
        parent.supportStorage = true;
        MeshService.getInstance().API_get_list().add(parent);
        try {
            reported(0, 1);
            StoragePingCheck.getInstance().start();
            StorageManager.getInstance().meshDataGot(mac(9), (byte) -128, 6, 0, "f0acd7000001");
            StorageManager.getInstance().meshDataGot(mac(9), (byte) -128, 6, 245, "0001");
            List<StoragePingCheck.MeshEntry> queued = ReflectionHelpers.getField(StoragePingCheck.getInstance(), "meshEntries");
            assertEquals(1, queued.size());
            assertEquals(5, queued.get(0).sectorId);
        } finally {
            MeshService.getInstance().API_get_list().remove(parent);
        }
    }

    /** A mesh resend for a sector that is not stored sends its reset alone and is done. */
    @Test
    public void aMeshResendWithoutItsSectorIsDone() {
        StorageManager.getInstance().init("mesh.json", folder.getRoot().getPath() + File.separator);
        byte[] vAddr = {0x10, 0, 0, 0};
        Storage.getInstance().getVersion(vAddr, mac(0), 4);
        StorageResend.getInstance().reSendMesh(mac(0), vAddr, 4);
        assertEquals("", StorageResend.getInstance().meshCmd.mac);
    }
}
