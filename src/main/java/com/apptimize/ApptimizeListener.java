/*
 * Implementers supply getSize, refresh, start and flush. The defaults make a store change trigger
 * flush and report getSize as the checksum.
 */
package com.apptimize;

// The owner of a synced object (SyncedObject): its checksum, reload, save and publish steps.
// As the listener of its settings store, it publishes its checksum once the store has saved.
public interface ApptimizeListener extends StorageListener, ChecksumTracker {
    long getSize();

    void refresh();

    void start();

    void flush();

    @Override
    default void onChanged() {
        flush();
    }

    @Override
    default long getChecksum() {
        return getSize();
    }
}
