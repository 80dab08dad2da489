/*
 * One shared daemon timer thread serves every Scheduler. Delayed work therefore runs one piece at
 * a time and never keeps the JVM alive on its own.
 */
package com.apptimize;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

// Timer thread for delayed work, and the factory of Scheduler (one per delayed task).
class Schedulers {
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new TaskThread(r, Schedulers.class.getSimpleName());
        t.setDaemon(true);
        return t;
    });

    Scheduler create(Runnable task) {
        return new Scheduler(task);
    }
}
