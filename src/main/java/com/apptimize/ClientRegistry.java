/*
 * Links this process to the sync hub through one shared instance: relay holds the hub when
 * ApptimizeService runs in this process, and connect builds the process's ServiceMessenger,
 * handing it the hub's messenger when the hub is local. Synced objects are looked up by name
 * through SyncedObject.
 */
package com.apptimize;

import android.content.Context;
import android.os.Message;
import android.os.Process;

// The process's side of the cross-process sync: finds synced objects (SyncedObject) by name and, in the
// process that runs ApptimizeService, hands its own client's messages straight to the hub.
class ClientRegistry {
    static boolean controlFlag = false;
    static final ClientRegistry shared = new ClientRegistry();

    /**
     * Volatile because ApptimizeService.onCreate sets it while other threads read it.
     */
    volatile MessageRelay relay;

    boolean isLocal() {
        return relay != null;
    }

    /**
     * Both post methods dereference relay, so they are only for use while isLocal is true.
     */
    void postEvent(Message msg) {
        relay.handleEvent(msg);
    }

    void postCustomEvent(Message msg) {
        relay.broadcast(msg, true);
    }

    SyncedObject getSyncedObject(String name) {
        return SyncedObject.get(name);
    }

    // Creates this process's client (id = pid), makes it the synced objects' sink and connects it.
    static ServiceMessenger connect(Context context, ErrorReporter reporter) {
        // When no hub runs in this process, a null messenger is passed to the client;
        // SyncedObject.client is assigned before connect runs.
        MessageRelay hub = shared.relay;
        ServiceMessenger client = new ServiceMessenger(shared, context, reporter, Process.myPid(),
                hub == null ? null : hub.getMessenger());
        SyncedObject.client = client;
        client.connect();
        return client;
    }
}
