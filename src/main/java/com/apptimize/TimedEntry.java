/*
 * A mutable holder that pairs a fixed TraceLogger with a label, a long start value and a
 * TraceAtom.
 */
package com.apptimize;

class TimedEntry {
    final TraceLogger traceLogger;
    String label;
    long startNanos;
    TraceAtom atom;

    TimedEntry(TraceLogger traceLogger) {
        this.traceLogger = traceLogger;
    }
}
