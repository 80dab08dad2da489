/*
 * Immutable holder of one boolean: whether the SDK should go offline.
 */
package com.apptimize;

// Argument of the public setOffline call (SetOfflineTask).
class OfflineRequest {
    final boolean offline;

    OfflineRequest(boolean offline) {
        this.offline = offline;
    }
}
