/*
 * Reads and writes a whole file as UTF-8 text through java.nio. Reading a missing file gives null
 * rather than an exception, and ConfigStore treats that as an empty store.
 */
package com.evribex.ble.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

    /**
     * Null when the file does not exist.
     */
    public static String readFile(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeFile(File file, String content) throws IOException {
        // Creates the file or replaces its whole content; a failure surfaces as IOException.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
