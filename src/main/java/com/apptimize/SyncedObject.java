/*
 * Wraps a listener so its method calls can be mirrored across processes. Instances are registered
 * in a static map by the owner's class name, where an incoming call finds them. Outgoing calls are
 * posted to a scheduler and then sent through a static process client; with no client, they are
 * dropped. Incoming calls are looked up by key in a method map and invoked on the owner by
 * reflection.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// An object kept in step across the app's processes: a local call is sent to the others
// (through the process client) with the owner's checksum; a call from another process is
// replayed on the owner by key and answered with the owner's checksum.
class SyncedObject {
    static final String TAG = SyncedObject.class.getSimpleName();
    /**
     * Keyed by the owner's class name, so registering a second owner of the same class replaces
     * the first.
     */
    private static final Map<String, SyncedObject> registered = new ConcurrentHashMap<String, SyncedObject>();
    // The process client; null while the app runs in one process.
    static volatile ServiceClient client;

    private final ApptimizeListener owner;
    private final Map<String, Method> methods;
    private final TaskScheduler executor;

    SyncedObject(ApptimizeListener owner, Map<String, Method> methods, TaskScheduler executor) {
        this.owner = owner;
        this.methods = methods;
        this.executor = executor;
    }

    static SyncedObject register(SyncedObject object) {
        registered.put(object.getName(), object);
        return object;
    }

    static SyncedObject get(String name) {
        return registered.get(name);
    }

    String getName() {
        return owner.getClass().getName();
    }

    ApptimizeListener getListener() {
        return owner;
    }

    ChecksumTracker getChecksumTracker() {
        return owner;
    }

    // Replays a call from another process; returns the method's long result, else the owner's checksum.
    long invoke(String key, Object[] args) {
        // An unknown key skips the call and falls through to returning the owner's size.
        Method method = methods.get(key);
        if (method != null) {
            try {
                // Null arguments become an empty array, so a method with no parameters can still
                // be replayed.
                Object result = method.invoke(owner, args == null ? new Object[0] : args);
                // Only a Long result is passed back; a void or other result falls through to the
                // owner's size.
                if (result instanceof Long) {
                    return (Long) result;
                }
            } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                ApptimizeLogger.errorThrowable(TAG, key, e);
            }
        }
        // The owner's size serves as its checksum.
        return owner.getSize();
    }

    // A call made here: the other processes replay it and compare with this checksum.
    void record(String key, long checksum, Object[] args) {
        send(getName(), key, checksum, args);
    }

    void broadcast(String key, String name, Object[] args) {
        // Sends under another object's name, but carries this owner's current size as the
        // checksum.
        send(name, key, owner.getSize(), args);
    }

    // Tells the other processes this owner's checksum: a call of no method, answered with theirs.
    void publish(long checksum) {
        // The null key marks a call of no method.
        send(getName(), null, checksum, new Object[0]);
    }

    private void send(final String name, final String key, final long checksum, final Object[] args) {
        // The volatile field is read once, so the null check and the posted send use the same
        // client even if it changes meanwhile.
        final ServiceClient target = client;
        if (target == null) {
            return;
        }
        // The send runs later on the scheduler, so callers return before anything is delivered.
        executor.post(new Runnable() {
            @Override
            public void run() {
                target.sendEvent(name, key, checksum, args);
            }
        });
    }
}
