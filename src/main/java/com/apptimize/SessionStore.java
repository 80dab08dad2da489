/*
 * Holds one session record in memory and mirrors it to a JSON file, loading the file lazily on the
 * first read. Writes go through a temporary file that is then renamed over the target. Two flags
 * shared by all methods track whether the disk was read and whether a config was fetched. A
 * separate counter file beside the record numbers the processes that used this store. All public
 * methods synchronize on the store, so callers on different threads see one consistent record.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// One saved session record (primary, or secondary e.g. a preview), kept in a file so that it outlives the process.
class SessionStore {
    private static final String TAG = SessionStore.class.getSimpleName();

    private final File file;
    private final AppConfig config;
    private SessionRecord record;
    private boolean loaded;
    private boolean baselineFetched;
    private int sessionNumber;

    SessionStore(File file, AppConfig config) {
        this.file = file;
        this.config = config;
    }

    /**
     * The disk is read at most once; after that the cached record is returned, even when the file
     * was missing and it is null.
     */
    synchronized SessionRecord getRecord() {
        if (!loaded) {
            loaded = true;
            record = read();
            // A record found on disk counts as an already fetched baseline config.
            baselineFetched = record != null;
        }
        return record;
    }

    /**
     * Memory is updated before any I/O, so a failed write still leaves the new record visible in
     * this process; failures are only logged, never thrown.
     */
    synchronized void save(SessionRecord newRecord) {
        loaded = true;
        record = newRecord;
        baselineFetched = true;
        try {
            final byte[] bytes = newRecord.toJson().toString().getBytes(StandardCharsets.UTF_8);
            // Writing to a sibling file first means a crash mid-write leaves the previous record
            // file untouched.
            final File tmp = new File(file.getPath() + ".tmp");
            final File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(bytes);
            }
            // A failed rename leaves the old file in place and logs only the file name.
            if (!tmp.renameTo(file)) {
                ApptimizeLogger.warning(TAG, file.getName());
            }
        } catch (Exception e) {
            ApptimizeLogger.warning(TAG, e.toString());
        }
    }

    // Forgets the record, on disk too.
    synchronized void clear() {
        // Marking it loaded stops a later getRecord from reading the deleted file; the fetched
        // flag is left as it was.
        loaded = true;
        record = null;
        file.delete();
    }

    // Starts over: no config fetched for this store yet.
    synchronized void reset() {
        // If the record has not been loaded yet, the next getRecord sets this flag again from what
        // the file holds.
        baselineFetched = false;
    }

    synchronized boolean hasFetchedBaselineConfig() {
        // Forces the first disk read so the flag reflects a saved record.
        getRecord();
        return baselineFetched;
    }

    // How many app sessions (processes) have used this store, this one included; kept next to the record.
    synchronized int getSessionNumber() {
        // Zero means not yet computed, so the counter file is read and bumped once per process.
        // Example: the file holds 4, so this returns 5 and writes 5.
        if (sessionNumber == 0) {
            final File counter = new File(file.getPath() + ".count");
            int previous = 0;
            try (java.io.DataInputStream in = new java.io.DataInputStream(new FileInputStream(counter))) {
                previous = in.readInt();
            } catch (IOException e) {
                // A missing or too-short counter file counts as zero, so the first process gets 1.
                previous = 0;
            }
            sessionNumber = previous + 1;
            try (java.io.DataOutputStream out = new java.io.DataOutputStream(new FileOutputStream(counter))) {
                out.writeInt(sessionNumber);
            } catch (IOException e) {
                // A failed write is logged but the new number is still used for this process.
                ApptimizeLogger.warning(TAG, e.toString());
            }
        }
        return sessionNumber;
    }

    /**
     * Returns null for a missing path, a directory or any read or parse error.
     */
    private SessionRecord read() {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            final byte[] bytes = new byte[(int) file.length()];
            int off = 0;
            // Reads until the buffer is full or the stream ends; only the bytes actually read are
            // parsed.
            for (int n; off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0; ) {
                off += n;
            }
            return SessionRecord.fromJson(new JSONObject(new String(bytes, 0, off, StandardCharsets.UTF_8)), config);
        } catch (Exception e) {
            ApptimizeLogger.warning(TAG, e.toString());
            return null;
        }
    }
}
