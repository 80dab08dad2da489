/*
 * Calls lifecycle.start() when the task runs.
 */
package com.apptimize;

// Starts a Lifecycle as a task.
class LifecycleStartTask extends AsyncTask {
    final Lifecycle lifecycle;

    LifecycleStartTask(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public void run() {
        lifecycle.start();
    }
}
