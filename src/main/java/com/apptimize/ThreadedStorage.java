/*
 * Supplies one event database per instance, built on the first request from the stored context,
 * environment and executor, and then reused.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

// Supplies the event database of one environment, creating it on first use.
class ThreadedStorage implements ValueSupplier {
    private final Context context;
    private final Environment environment;
    private final ThreadPoolExecutor executor;
    private EventDatabase database;

    ThreadedStorage(Context context, Environment environment, ThreadPoolExecutor executor) {
        this.context = context;
        this.environment = environment;
        this.executor = executor;
    }

    @Override
    public synchronized CacheStore getValue() {
        // The check and the creation share the object's lock, so concurrent first callers get the
        // same database.
        if (database == null) {
            database = new EventDatabase(context, environment, executor);
        }
        return database;
    }
}
