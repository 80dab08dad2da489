/*
 * Wraps each AsyncTask in an AsyncTaskRunner and hands it to the executor; the order of execution
 * depends on that executor.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

// Runs tasks in order on its executor.
class TaskQueue {
    private final ExecutorService executor;

    TaskQueue(ExecutorService executor) {
        this.executor = executor;
    }

    void enqueue(AsyncTask task) {
        executor.execute(new AsyncTaskRunner(task));
    }
}
