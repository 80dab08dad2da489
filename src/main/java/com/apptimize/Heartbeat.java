/*
 * Looks up a stored Method by key and, when one is registered, posts its invocation on the owner
 * to the executor, so the call happens later on the executor's thread and not on the caller's.
 * Each Heartbeat comes from HeartbeatBuilder, which has already made the methods accessible.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

// Runs one of the owner's no-argument methods, by key, on the SDK thread.
class Heartbeat {
    static final String TAG = Heartbeat.class.getSimpleName();
    private final Object owner;
    private final Map<String, Method> methods;
    private final TaskScheduler executor;

    Heartbeat(Object owner, Map<String, Method> methods, TaskScheduler executor) {
        this.owner = owner;
        this.methods = methods;
        this.executor = executor;
    }

    void fire(final String key) {
        // An unknown key posts nothing and returns quietly.
        final Method method = methods.get(key);
        if (method == null) {
            return;
        }
        executor.post(new Runnable() {
            @Override
            public void run() {
                // Any failure, including an exception thrown by the invoked method and wrapped by
                // reflection, is logged with the key and not rethrown, so it never reaches the
                // executor.
                try {
                    method.invoke(owner);
                } catch (Exception e) {
                    ApptimizeLogger.errorThrowable(TAG, key, e);
                }
            }
        });
    }
}
