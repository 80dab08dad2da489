package com.apptimize;

class TimedEntry {
    final TraceLogger traceLogger;
    String key;
    long timestamp;
    TracePayload payload;

    private TimedEntry(TraceLogger traceLogger) {
        this.traceLogger = traceLogger;
    }
}
