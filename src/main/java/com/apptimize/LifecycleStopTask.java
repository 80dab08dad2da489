/*
 * Calls lifecycle.stop() when the task runs.
 */
package com.apptimize;

// Stops a Lifecycle as a task.
class LifecycleStopTask extends AsyncTask {
    final Lifecycle lifecycle;

    LifecycleStopTask(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public void run() {
        lifecycle.stop();
    }
}
