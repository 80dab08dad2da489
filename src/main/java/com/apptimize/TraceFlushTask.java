/*
 * Flushes the logger's two writers when the task runs and clears the flag that allows another
 * flush to be scheduled.
 */
package com.apptimize;

// TraceLogger's delayed flush of its log writers.
class TraceFlushTask implements Runnable {
    final TraceLogger logger;

    TraceFlushTask(TraceLogger logger) {
        this.logger = logger;
    }

    @Override
    public void run() {
        // The flag is cleared first, so a flush requested while this one runs gets scheduled
        // again.
        logger.scheduled = false;
        for (java.io.Writer writer : new java.io.Writer[] {logger.logWriter, logger.debugLogWriter}) {
            if (writer != null) {
                // Locks each writer so the flush does not interleave with writes on the same
                // writer.
                synchronized (writer) {
                    try {
                        writer.flush();
                    } catch (java.io.IOException e) {
                    }
                }
            }
        }
    }
}
