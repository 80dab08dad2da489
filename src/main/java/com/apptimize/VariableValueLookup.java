/*
 * Looks up the variable's current value by full name from the running client and stores it in the
 * AtomicReference it was given. The reference is left as it was when the lookup is skipped or
 * finds nothing.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Runs on the SDK thread for DefaultValueTask: leaves the default when the SDK is locked or not allowed.
class VariableValueLookup extends AsyncTask {
    private static final String TAG = VariableValueLookup.class.getSimpleName();
    final DefaultValueTask owner;
    final AtomicReference<Object> result;

    VariableValueLookup(DefaultValueTask owner, AtomicReference<Object> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.isLocked(TAG) || !Apptimize.isAllowed(TAG)) {
            return;
        }
        Object value = Apptimize.client.getVariableValue(VarAccessor.getFullName(owner.apptimizeVar));
        // A null answer keeps whatever the reference already held.
        if (value != null) {
            result.set(value);
        }
    }
}
