/*
 * Base for SDK work units; describe names the task in error logs and defaults to the class's
 * simple name.
 */
package com.apptimize;

// A unit of SDK work, posted through AppUtils.runAsync, TaskQueue or the SDK thread.
abstract class AsyncTask implements Runnable {
    @Override
    public abstract void run();

    String describe() {
        return getClass().getSimpleName();
    }
}
