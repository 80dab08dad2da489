/*
 * Reads snapshot files from the app's cache directory into a CacheSnapshot that holds the file's
 * last-modified time and its UTF-8 text. Primary and secondary reads differ only in that a primary
 * file is deleted afterwards. Both return null for a missing file or a read error, and an error is
 * logged as a warning.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

// Snapshot files in the cache directory. A primary snapshot is consumed (deleted) when read.
class CacheFiles {
    private static final String TAG = CacheFiles.class.getSimpleName();

    static File getDirectory(Context context) {
        return context.getCacheDir();
    }

    static File getFile(Context context, String name) {
        return new File(getDirectory(context), name);
    }

    static CacheSnapshot readPrimarySnapshot(Context context, AppConfig configContext, String key) {
        return read(getFile(context, key), true);
    }

    static CacheSnapshot readSecondarySnapshot(Context context, AppConfig configContext, String key) {
        return read(getFile(context, key), false);
    }

    private static CacheSnapshot read(File file, boolean consume) {
        // Relaxes StrictMode to allow disk access on this thread; the old policy is put back in
        // finally, whatever the outcome.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            if (!file.isFile()) {
                return null;
            }
            Date timestamp = new Date(file.lastModified());
            String message = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return new CacheSnapshot(timestamp, message);
        } catch (IOException e) {
            ApptimizeLogger.warningThrowable(TAG, file.getName(), e);
            return null;
        } finally {
            // The delete is in finally, so a primary file is removed even when reading it failed.
            if (consume && file.isFile()) {
                file.delete();
            }
            StrictMode.setThreadPolicy(policy);
        }
    }
}
