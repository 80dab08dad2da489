/*
 * Starts a daemon thread at construction and gives it a task holding this worker and a latch. loop
 * blocks on the queue, runs each task, then drains whatever else is queued, and ends only when
 * interrupted while waiting.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

// The SDK thread: one thread that runs posted tasks in order.
class Worker {
    final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    volatile Thread thread;
    volatile long threadId;

    Worker(String name) {
        CountDownLatch started = new CountDownLatch(1);
        Thread t = new TaskThread(new ThreadStartTask(this, started), name);
        // As a daemon, this thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and the flag is set again, so the constructor may
            // return before the thread has started.
            Thread.currentThread().interrupt();
        }
    }

    void loop() {
        while (true) {
            try {
                runTask(queue.take());
            } catch (InterruptedException e) {
                // Only an interrupt during take stops the loop, and tasks still in the queue are
                // then not run.
                return;
            }
            process();
        }
    }

    // Runs every queued task; a failing task is logged and does not stop the thread.
    void process() {
        Runnable r;
        while ((r = queue.poll()) != null) {
            runTask(r);
        }
    }

    private static void runTask(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            ApptimizeLogger.errorRemoteThrowable(Worker.class.getSimpleName(), String.valueOf(r), t);
        }
    }
}
