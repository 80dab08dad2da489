/*
 * Reads a boolean variable's value from the client by name and copies it into the caller's
 * AtomicBoolean.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

// Runs on the SDK thread for BooleanVariable: leaves the default when the SDK is locked or not allowed.
class BooleanValueLookup extends AsyncTask {
    private static final String TAG = BooleanValueLookup.class.getSimpleName();
    final BooleanVariable owner;
    final AtomicBoolean result;

    BooleanValueLookup(BooleanVariable owner, AtomicBoolean result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.isLocked(TAG) || !Apptimize.isAllowed(TAG)) {
            return;
        }
        Object value = Apptimize.client.getVariableValue(owner.name);
        // A null or non-Boolean value also leaves the AtomicBoolean untouched, so the caller must
        // preset it to the default before the task runs.
        if (value instanceof Boolean) {
            result.set((Boolean) value);
        }
    }
}
