/*
 * Writes into a reference that the caller passes in, and leaves it unchanged on every early exit.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Runs on the SDK thread for DoubleVariable: leaves the default when the SDK is locked or not allowed.
class DoubleValueLookup extends AsyncTask {
    private static final String TAG = DoubleValueLookup.class.getSimpleName();
    final DoubleVariable owner;
    final AtomicReference<Double> result;

    DoubleValueLookup(DoubleVariable owner, AtomicReference<Double> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.isLocked(TAG) || !Apptimize.isAllowed(TAG)) {
            return;
        }
        // Only a Number is used, converted by doubleValue, so an Integer 3 gives 3.0. A missing or
        // non-numeric value leaves result as it was.
        Object value = Apptimize.client.getVariableValue(owner.varName);
        if (value instanceof Number) {
            result.set(((Number) value).doubleValue());
        }
    }
}
