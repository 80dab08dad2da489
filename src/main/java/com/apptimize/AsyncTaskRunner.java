/*
 * Wraps an AsyncTask so that a failure is logged remotely with the task's describe() text instead
 * of escaping the thread.
 */
package com.apptimize;

// Runs an AsyncTask and logs (rather than propagates) what it throws.
class AsyncTaskRunner implements Runnable {
    final AsyncTask task;

    AsyncTaskRunner(AsyncTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable t) {
            ApptimizeLogger.errorRemoteThrowable(AsyncTaskRunner.class.getSimpleName(), task.describe(), t);
        }
    }
}
