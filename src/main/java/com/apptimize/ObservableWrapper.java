package com.apptimize;

// Starts a Lifecycle as a task.
class ObservableWrapper extends AsyncTask {
    final Lifecycle lifecycle;

    ObservableWrapper(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public void run() {
        lifecycle.start();
    }
}
