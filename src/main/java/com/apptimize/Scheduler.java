package com.apptimize;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// One task run on the SDK thread after a delay; a new schedule replaces the pending one.
class Scheduler {
    private final Runnable task;
    private ScheduledFuture<?> pending;

    Scheduler(Runnable task) {
        this.task = task;
    }

    /**
     * Cancelling first keeps at most one pending run. Calling schedule(500) and then schedule(200)
     * leaves only the 200 ms run.
     */
    synchronized void schedule(long delayMillis) {
        cancel();
        pending = Schedulers.scheduler.schedule(this::runNow, delayMillis, TimeUnit.MILLISECONDS);
    }

    void runNow() {
        // The timer thread only posts the task; the task itself runs wherever TaskScheduler
        // executes it.
        TaskScheduler.get().post(task);
    }

    synchronized void cancel() {
        if (pending != null) {
            // Passing false lets a run that has already started posting finish rather than
            // interrupting it.
            pending.cancel(false);
            pending = null;
        }
    }
}
