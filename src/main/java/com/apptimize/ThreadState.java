/*
 * Per-thread trace state: its owner, its id and name, two counters, and a stack array sized once
 * by TraceLogger.maxDepth.
 */
package com.apptimize;

// Trace stack of one thread.
class ThreadState {
    final TraceLogger traceLogger;
    final long threadId;
    final String threadName;
    int depth;
    int skipped;
    /**
     * The array length is fixed at construction, so its depth can never exceed maxDepth.
     */
    final TimedEntry[] frames = new TimedEntry[TraceLogger.maxDepth];

    /**
     * A null thread id throws NullPointerException when unboxed.
     */
    ThreadState(TraceLogger traceLogger, Long threadId, String threadName) {
        this.traceLogger = traceLogger;
        this.threadId = threadId;
        this.threadName = threadName;
    }
}
