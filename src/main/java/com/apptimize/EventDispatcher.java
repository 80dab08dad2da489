/*
 * A main-thread queue. post adds a task to a locked list and posts drainTask, which runs queued
 * tasks in order until the list is empty, so several posts can give drainTask runs that find
 * nothing. enqueue merges layout work per view, run blocks the caller until the task has run, and
 * beforeSerialize and beforeApply drain inline when already on the main thread.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

// The main-thread work queue for view changes.
class EventDispatcher {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    /**
     * Weak keys let a view that is no longer referenced be collected together with its waiting
     * layout task; synchronizedMap guards each put and remove.
     */
    private final Map<View, Runnable> layoutTasks = Collections.synchronizedMap(new WeakHashMap<View, Runnable>());
    private final Runnable drainTask = new Runnable() { public void run() { drain(); } };

    // Queues a task for the main thread; pending tasks run in order.
    void post(View view, Runnable task) {
        synchronized (pending) {
            pending.add(task);
        }
        handler.post(drainTask);
    }

    // Queues a layout task for the view, replacing one not yet run.
    void enqueue(final View view, final Runnable task) {
        // When a task is already waiting for this view, only the map entry is swapped, and the
        // runnable already posted will run the newer task. Three enqueues before a drain run only
        // the third.
        if (layoutTasks.put(view, task) != null) {
            return;
        }
        post(view, new Runnable() {
            public void run() {
                // Removed before it runs, so an enqueue made during the run posts a fresh runnable
                // instead of being lost.
                Runnable latest = layoutTasks.remove(view);
                if (latest != null) latest.run();
            }
        });
    }

    // Runs the task on the main thread and waits for it.
    void run(final Runnable task) {
        // Runs inline on the main thread, because waiting there for the handler would block the
        // very thread that must run the task.
        if (AppUtils.isOnMainThread()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(new Runnable() {
            public void run() {
                try { task.run(); } finally { done.countDown(); }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting; the posted task may still
            // run later.
            Thread.currentThread().interrupt();
        }
    }

    // Before describing views: apply what is queued so the JSON shows it.
    void beforeSerialize() {
        if (AppUtils.isOnMainThread()) drain();
    }

    // Before applying values: run the earlier queued ones first.
    void beforeApply() {
        if (AppUtils.isOnMainThread()) drain();
    }

    private void drain() {
        while (true) {
            Runnable next;
            synchronized (pending) {
                if (pending.isEmpty()) return;
                // Taken out under the lock but run outside it, so a task can post more work
                // without deadlock, and that work runs in the same drain.
                next = pending.remove(0);
            }
            next.run();
        }
    }
}
