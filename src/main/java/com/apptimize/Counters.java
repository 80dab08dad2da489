/*
 * A thread-safe map of named AtomicLong counters. flush reports each nonzero total to the remote
 * log, with the number appended to the name, so key "x" with 3 logs "x3".
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

// Named counters, flushed to the remote log. The static count is an opaque flag (0).
class Counters extends ConcurrentHashMap<String, AtomicLong> {
    static int count = 0;

    void flush() {
        for (Map.Entry<String, AtomicLong> e : entrySet()) {
            // getAndSet(0) reads and resets in one step, so increments that arrive during the
            // flush are kept for the next one.
            long n = e.getValue().getAndSet(0);
            if (n != 0) {
                ApptimizeLogger.infoRemote(Counters.class.getSimpleName(), e.getKey() + n);
            }
        }
    }
}
