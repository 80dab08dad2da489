/*
 * Calls EventLogger.flush() each time the timer fires.
 */
package com.apptimize;

import java.util.TimerTask;

// EventLogger's timer task: flushes the event log every second.
class LogFlushTask extends TimerTask {
    @Override
    public void run() {
        EventLogger.flush();
    }
}
