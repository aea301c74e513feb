package com.ralrirex.connectedmesh.lib.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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
}
