/*
 * Collects key-to-method registrations for one owner and produces a Heartbeat that runs them on a
 * given executor. register calls can be chained, and build is called last.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Builds a Heartbeat: the owner's no-argument methods, by key.
class HeartbeatBuilder {
    private final Object owner;
    /**
     * The built Heartbeat holds this same map and does not copy it, so registering after build()
     * changes what existing heartbeats can fire.
     */
    private final Map<String, Method> methods = new HashMap<String, Method>();

    HeartbeatBuilder(Object owner) {
        this.owner = owner;
    }

    HeartbeatBuilder register(String key, Method method) {
        // Lets a non-public method be invoked later. Registering the same key again replaces the
        // earlier method.
        method.setAccessible(true);
        methods.put(key, method);
        return this;
    }

    Heartbeat build(TaskScheduler executor) {
        return new Heartbeat(owner, methods, executor);
    }
}
