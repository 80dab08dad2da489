package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.function.Consumer;

// Receives the SDK's remote log records: hands each to the consumer (the upload path) when one is
// set, otherwise keeps it in a bounded buffer for the consumer to drain; overflow is counted.
class LogSink {
    /**
     * One log entry. Its time is taken when the record is created, which is at write time.
     */
    static final class Record {
        final Object level;
        final String tag;
        final String message;
        final Throwable throwable;
        final long timeMillis = System.currentTimeMillis();

        Record(Object level, String tag, String message, Throwable throwable) {
            this.level = level;
            this.tag = tag;
            this.message = message;
            this.throwable = throwable;
        }
    }

    /**
     * At most 500 records are buffered while no consumer is set.
     */
    static final int capacity = 500;
    private static final ArrayDeque<Record> records = new ArrayDeque<Record>();
    static volatile Consumer<Record> consumer;
    static volatile Object settings;
    static int dropped;

    static void write(Object level, String tag, String message, Throwable throwable) {
        Record record = new Record(level, tag, message, throwable);
        // The consumer is read once, so clearing it on another thread cannot cause a
        // NullPointerException between the check and the call.
        Consumer<Record> c = consumer;
        if (c != null) {
            c.accept(record);
            return;
        }
        synchronized (records) {
            // When the buffer is full, the oldest record is evicted and counted. Example: the
            // 501st write removes the first record and raises dropped to 1.
            if (records.size() >= capacity) {
                records.removeFirst();
                // dropped is only ever increased in the code here, and drain does not reset it.
                dropped++;
            }
            records.addLast(record);
        }
    }

    // Server-sent log settings, kept for the upload path.
    static void configure(Object logSettings) {
        settings = logSettings;
    }

    // Buffered records, oldest first.
    static ArrayList<Record> drain() {
        // Copying and clearing under the same lock means a concurrent write lands either in this
        // batch or in the next one, never in neither.
        synchronized (records) {
            ArrayList<Record> list = new ArrayList<Record>(records);
            records.clear();
            return list;
        }
    }
}
