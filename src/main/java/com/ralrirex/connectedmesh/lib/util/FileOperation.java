package com.ralrirex.connectedmesh.lib.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Whole-file text access by path, in UTF-8: StorageManager keeps its storage JSON this way.
 */
public class FileOperation {

    public static String readFile(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    public static boolean Exist(String path) {
        return new File(path).exists();
    }

    public static boolean Delete(String path) {
        return new File(path).delete();
    }

    /**
     * Replaces the file's content with text.
     */
    public static void writeFile(String path, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(path, false);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
