package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The shared background executor (daemon threads).
class TaskExecutors {
    static final ExecutorService background = Executors.newCachedThreadPool(r -> {
        Thread t = new TaskThread(r, TaskExecutors.class.getSimpleName());
        t.setDaemon(true);
        return t;
    });
}
