/*
 * Stamps app events and routes them into EventPipeline, whose work runs as tasks on the scheduler
 * taken from AppConfig. Pending holds built records in memory until a flush, an upload or close
 * writes them to the store in one writer transaction. Counts and uploads read the store through a
 * reader that is always ended in a finally block. Pending's synchronized methods share one monitor
 * with EventPipeline's batch handling, so in-memory records and store rows don't change under each
 * other.
 */
package com.apptimize;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// Owns the event pipeline (EventPipeline): app events go in through record(), are kept in memory,
// written to the store (cache) on flush or upload acknowledgement, and uploaded by upload().
class EventManager {
    static final String TAG = EventManager.class.getSimpleName();
    static boolean threaded = false; // when true the dispatcher runs its own looper thread

    final AppConfig config;
    final ValueSupplier cache;
    final TaskScheduler dispatcher;
    final String source = ObjectUtils.identifier(); // this run of the SDK, recorded with clock-gap events
    /**
     * In-memory buffer of built records; EventPipeline also locks on this object while it applies
     * an upload result.
     */
    final Pending store = new Pending(this);
    final EventPipeline sink;

    // cache: EventDatabase.getInstance(..); the pipeline runs on the SDK thread (config.getScheduler()).
    EventManager(AppConfig config, ValueSupplier cache) {
        this.config = config;
        this.cache = cache;
        this.dispatcher = config.getScheduler();
        // Created last because the pipeline constructor reads config and dispatcher through this
        // manager and may post its initial load right away.
        this.sink = new EventPipeline(this);
    }

    // Stamps an app event with the wall clock and hands it to the pipeline.
    void record(BaseBuilder<?, ?> event, EventFlag flag) {
        stamp(this, event);
        sink.onEvent(event, flag);
    }

    // Sends the stored events; on success the dispatcher deletes them and records the server's answer.
    boolean upload(EventUploader uploader, List<String> baseUrls) {
        // Writes still-buffered records first so the read below sees every event recorded so far.
        store.flush();
        List<JSONObject> events;
        CacheReader reader = cache.getValue().openReader();
        try {
            // Reads every stored row; nothing is removed from the store here.
            events = reader.getAllObjects();
            reader.markSuccessful();
        } finally {
            reader.end();
        }
        // An empty store means there is nothing to send, so no request is made.
        if (events.isEmpty()) {
            return false;
        }
        HttpURLConnection connection = uploader.sendRequest(baseUrls, events);
        // A null connection counts as a failed send; the events stay stored for a later attempt.
        if (connection == null) {
            return false;
        }
        // This only posts the result to the pipeline, so rows are deleted later on the SDK thread;
        // true means the request was sent, not that rows are gone.
        sink.sendBatch(events, connection);
        return true;
    }

    /**
     * Stored rows plus records still buffered in Pending; EventPipeline uses this as its batch
     * count after applying an upload.
     */
    int pendingCount() {
        CacheReader reader = cache.getValue().openReader();
        try {
            return reader.getCount() + store.size();
        } finally {
            reader.end();
        }
    }

    /**
     * Duration gets the wall clock in milliseconds and start time gets
     * SystemClock.elapsedRealtime(), which wall-clock changes don't move; EventPipeline compares
     * the wall-clock value to spot backward jumps.
     */
    static void stamp(EventManager manager, BaseBuilder<?, ?> event) {
        event.setDuration(System.currentTimeMillis());
        event.setStartTime(SystemClock.elapsedRealtime());
    }

    /**
     * Used for clock-gap events, whose two stamped values enqueueGap overwrites right after.
     */
    static void stampRange(EventManager manager, RangeRequestBuilder event) {
        stamp(manager, event);
    }

    // Built records not yet written to the store.
    static final class Pending {
        final EventManager manager;
        private final List<DebugFlags> records = new ArrayList<DebugFlags>();
        /**
         * Snapshot given to the last release(); stays non-null until onCommitted removes those
         * records.
         */
        private List<DebugFlags> released;
        /**
         * Set by close(); from then on write() ignores new records.
         */
        private boolean closed;

        Pending(EventManager manager) {
            this.manager = manager;
        }

        synchronized void write(DebugFlags record) {
            // After close the record is dropped without any error.
            if (!closed) {
                records.add(record);
            }
        }

        synchronized int size() {
            return records.size();
        }

        // Writes the pending records through the accessor; onCommitted() drops them once committed.
        synchronized void release(Accessor accessor) {
            // A copy, so a failed commit leaves records untouched and onCommitted removes exactly
            // what the store received.
            released = new ArrayList<DebugFlags>(records);
            // An empty snapshot skips the insert but still replaces released, so a later
            // onCommitted removes nothing.
            if (!released.isEmpty()) {
                accessor.insert(released);
            }
        }

        synchronized void onCommitted() {
            // Null means nothing was released since the last commit, so a repeated call does
            // nothing.
            if (released != null) {
                records.removeAll(released);
                released = null;
            }
        }

        synchronized void flush() {
            // No writer is opened when nothing is buffered.
            if (records.isEmpty()) {
                return;
            }
            boolean committed = false;
            Accessor accessor = manager.cache.getValue().openWriter();
            try {
                release(accessor);
                accessor.markSuccessful();
                committed = true;
            } finally {
                accessor.end();
                // markSuccessful is reached only if the insert didn't throw, and records leave
                // memory only after end() closes a committed transaction; on failure they stay
                // buffered for the next flush.
                if (committed) {
                    onCommitted();
                }
            }
        }

        synchronized void close() {
            // Flushes before closing so buffered records reach the store; if the flush throws,
            // closed stays false.
            flush();
            closed = true;
        }
    }
}
