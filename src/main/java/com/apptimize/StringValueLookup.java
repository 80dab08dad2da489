package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Runs on the SDK thread for StringValueTask: leaves the default when the SDK is locked or not allowed.
class StringValueLookup extends AsyncTask {
    private static final String TAG = StringValueLookup.class.getSimpleName();
    final StringValueTask owner;
    final AtomicReference<String> result;

    StringValueLookup(StringValueTask owner, AtomicReference<String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.isLocked(TAG) || !Apptimize.isAllowed(TAG)) {
            return;
        }
        result.set(Apptimize.client.getAliasId());
    }
}
