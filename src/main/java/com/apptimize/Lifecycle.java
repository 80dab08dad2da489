/*
 * Abstract start and stop pair whose task factories wrap this instance in a new start or stop
 * task.
 */
package com.apptimize;

public abstract class Lifecycle {
    public abstract void start();
    public abstract void stop();

    public AsyncTask createStartTask() {
        return new LifecycleStartTask(this);
    }

    public AsyncTask createStopTask() {
        return new LifecycleStopTask(this);
    }
}
