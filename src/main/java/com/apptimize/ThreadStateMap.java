/*
 * An LruMap keyed by thread id, with its size fixed by TraceLogger.capacity.
 */
package com.apptimize;

class ThreadStateMap extends LruMap<Long, ThreadState> {
    ThreadStateMap(TraceLogger traceLogger) {
        super(TraceLogger.capacity);
    }
}
