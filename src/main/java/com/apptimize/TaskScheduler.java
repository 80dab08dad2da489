/*
 * Owns one Worker thread and its queue, and keeps the newest instance in a static field for the
 * static helpers. post only queues a task, while runSync also waits for it, unwrapping any
 * failure. Tasks run one at a time on the worker's thread.
 */
package com.apptimize;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

// Executor of the SDK thread (a Worker). ApptimizeCore creates one; the static calls use the latest.
class TaskScheduler {
    private static TaskScheduler shared;
    final Worker worker;

    TaskScheduler() {
        worker = new Worker(TaskScheduler.class.getSimpleName());
        synchronized (TaskScheduler.class) {
            // Every construction replaces the shared instance, including ones made outside get().
            shared = this;
        }
    }

    static synchronized TaskScheduler get() {
        if (shared == null) {
            // The constructor itself stores the new instance in shared.
            new TaskScheduler();
        }
        return shared;
    }

    boolean isSdkThread() {
        return Thread.currentThread() == worker.thread;
    }

    void post(Runnable task) {
        worker.queue.add(task);
    }

    // Runs the task on the SDK thread and waits until it is done (inline when already there).
    void runSync(Runnable task) {
        // Running inline avoids waiting on a queue that only this thread would drain.
        if (isSdkThread()) {
            task.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<Void>(task, null);
        post(future);
        try {
            future.get();
        } catch (InterruptedException e) {
            // After an interrupt the flag is restored and the method returns, even though the task
            // may not have finished.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // Unchecked causes are rethrown unwrapped; checked causes are wrapped in a
            // RuntimeException.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * The tag is ignored; the task goes to the shared scheduler's queue.
     */
    static void post(String tag, Runnable task) {
        get().post(task);
    }

    static void schedule(Object tag, Runnable task) {
        get().post(task);
    }
}
