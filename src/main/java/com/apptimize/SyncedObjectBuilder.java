/*
 * Collects replayable methods by key, then builds and registers a SyncedObject in one step. The
 * built object keeps this builder's map, so later withMethod calls change it too.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Builds a SyncedObject: the owner's methods that other processes may replay, by key.
class SyncedObjectBuilder {
    private final ApptimizeListener owner;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    SyncedObjectBuilder(ApptimizeListener owner) {
        this.owner = owner;
    }

    SyncedObjectBuilder withMethod(String key, Method method) {
        // This lets reflection invoke private methods.
        method.setAccessible(true);
        // A repeated key replaces the earlier method.
        methods.put(key, method);
        return this;
    }

    SyncedObject build(TaskScheduler executor) {
        return SyncedObject.register(new SyncedObject(owner, methods, executor));
    }
}
