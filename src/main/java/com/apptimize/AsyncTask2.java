package com.apptimize;

public abstract class AsyncTask2 {
    final static String TAG = AsyncTask2.class.getSimpleName();

    public AsyncTask2() {
    }

    abstract public void execute();

    abstract public void cancel();
}
