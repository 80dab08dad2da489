package com.apptimize;

public abstract class Lifecycle {
    public abstract void start();
    public abstract void stop();

    public AsyncTask createPrimary() {
        return new ObservableWrapper(this);
    }

    public AsyncTask createSecondary() {
        return new IterableWrapper(this);
    }
}
