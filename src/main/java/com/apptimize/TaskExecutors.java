/*
 * One lazily growing cached thread pool, shared by the whole package, whose threads are named
 * after this class.
 */
package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.Executors;

// The shared background executor (daemon threads).
class TaskExecutors {
    static final ThreadPoolExecutor background = (ThreadPoolExecutor) Executors.newCachedThreadPool(r -> {
        Thread t = new TaskThread(r, TaskExecutors.class.getSimpleName());
        // Daemon threads do not keep the JVM alive when other threads end.
        t.setDaemon(true);
        return t;
    });
}
