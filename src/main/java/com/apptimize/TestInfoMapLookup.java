/*
 * Fetches the client's map of test infos into the reference the caller waits on. When the SDK is
 * locked or not allowed, the reference is left as the caller set it.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

// Runs on the SDK thread for TestInfoMapTask: leaves the default when the SDK is locked or not allowed.
class TestInfoMapLookup extends AsyncTask {
    private static final String TAG = TestInfoMapLookup.class.getSimpleName();
    final TestInfoMapTask owner;
    final AtomicReference<Map<String, ApptimizeTestInfo>> result;

    TestInfoMapLookup(TestInfoMapTask owner, AtomicReference<Map<String, ApptimizeTestInfo>> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.isLocked(TAG) || !Apptimize.isAllowed(TAG)) {
            return;
        }
        // Whatever the client returns, null included, replaces the reference's value.
        result.set(Apptimize.client.getTestInfo());
    }
}
