/*
 * Fetches the client's variants map, keyed by long id, into the reference the caller reads. When
 * the lock or permission check fails, the reference is not touched.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

// Runs on the SDK thread for TestMapTask: leaves the default when the SDK is locked or not allowed.
class TestMapLookup extends AsyncTask {
    private static final String TAG = TestMapLookup.class.getSimpleName();
    final TestMapTask owner;
    final AtomicReference<Map<Long, Map<String, Object>>> result;

    TestMapLookup(TestMapTask owner, AtomicReference<Map<Long, Map<String, Object>>> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.isLocked(TAG) || !Apptimize.isAllowed(TAG)) {
            return;
        }
        // Whatever the client returns, null included, replaces the reference's value.
        result.set(Apptimize.client.getVariants());
    }
}
