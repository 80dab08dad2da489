/*
 * Base for tasks that subclasses start with execute and stop with cancel.
 */
package com.apptimize;

public abstract class CancellableTask {
    final static String TAG = CancellableTask.class.getSimpleName();

    public CancellableTask() {
    }

    abstract public void execute();

    abstract public void cancel();
}
