/*
 * Fills the shared result holder with the client's alias id. The caller reads the holder after the
 * task has run.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Runs on the SDK thread for AliasIdTask: leaves the default when the SDK is locked or not allowed.
class AliasIdLookup extends AsyncTask {
    private static final String TAG = AliasIdLookup.class.getSimpleName();
    final AliasIdTask owner;
    final AtomicReference<String> result;

    AliasIdLookup(AliasIdTask owner, AtomicReference<String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.isLocked(TAG) || !Apptimize.isAllowed(TAG)) {
            // Returning early leaves the holder at its initial value, which is null as AliasIdTask
            // creates it.
            return;
        }
        result.set(Apptimize.client.getAliasId());
    }
}
