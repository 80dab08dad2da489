/*
 * Small static helpers: a null-aware string comparison and a whole-file UTF-8 reader that turns
 * every failure into null.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class FileUtil {
    /**
     * Null-aware equality: two nulls are equal, and one null is never equal to a non-null string.
     */
    static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    // Whole file as text, or null if it is absent or unreadable.
    static String readFile(File file) {
        // isFile is false for a directory as well as for a missing path, so both return null
        // without being read.
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Read errors are logged at debug level with the file name only, and the caller just
            // sees null.
            ApptimizeLogger.debugLocalThrowable(FileUtil.class.getSimpleName(), file.getName(), e);
            return null;
        }
    }
}
