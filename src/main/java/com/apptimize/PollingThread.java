/*
 * A watchdog thread that checks once per interval whether its handler's thread has run the last
 * runnable posted to it. Each pass first reports if the previous ping is still pending, then
 * clears answered and posts a new ping that sets it back. This thread and the handler thread share
 * only the two volatile flags.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

// Watchdog run by PollingController: each interval it pings the main thread and, when the last
// ping has not been answered, logs the stacks of the threads (ThreadDumper).
class PollingThread extends Thread {
    final PollingController controller;
    private final int intervalMs;
    private final Handler handler;
    private volatile boolean stopRequested = false;
    /**
     * Starts true, so the first pass reports nothing.
     */
    private volatile boolean answered = true;

    PollingThread(PollingController controller, int intervalMs, Handler handler) {
        this.controller = controller;
        this.intervalMs = intervalMs;
        // With no handler given, pings go to the main looper.
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    void requestStop() {
        stopRequested = true;
    }

    @Override
    public void run() {
        while (!stopRequested) {
            // Example with intervalMs 5000: if the main thread blocks for 7 s, the ping posted at
            // the last pass is still pending here and a report is logged.
            if (!answered) {
                ThreadDumpReport report = ThreadDumper.collectStackTraces(
                        Collections.singleton(handler.getLooper().getThread().getId()), PollingController.names);
                ApptimizeLogger.warning(PollingController.logTag, report.interestingThreads);
            }
            answered = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    answered = true;
                }
            });
            try {
                // A stop request takes effect after the current sleep; an interrupt ends the
                // thread at once.
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
