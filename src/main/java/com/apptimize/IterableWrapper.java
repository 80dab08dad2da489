package com.apptimize;

// Stops a Lifecycle as a task.
class IterableWrapper extends AsyncTask {
    final Lifecycle lifecycle;

    IterableWrapper(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public void run() {
        lifecycle.stop();
    }
}
