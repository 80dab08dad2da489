/*
 * Abstract contract for this process's link to the hub. It covers a client id, connecting, sending
 * calls to be replayed, lock and reset requests, and flushing queued calls.
 */
package com.apptimize;

// This process's link to the cross-process hub (MessageRelay in ApptimizeService).
abstract class ServiceClient {
    abstract int getClientId();

    abstract void connect();

    // A call made on a synced object here, to be replayed in the other processes.
    abstract void sendEvent(String name, String methodId, long checksum, Object[] args);

    // As sendEvent, but kept by the hub for processes that connect later.
    abstract void sendCustomEvent(String name, String methodId, long checksum, Object[] args);

    /**
     * A single listener receives the connected and disconnected callbacks; setting it again
     * replaces the one in use.
     */
    abstract void setListener(ServiceListener listener);

    // Asks for the cross-process lock; the listener hears the answer.
    abstract void requestSync();

    abstract void requestReset();

    // Disables the SDK in every process.
    abstract void sendStart();

    // Replays the calls that arrived before their synced object was registered.
    abstract void flushPending();
}
