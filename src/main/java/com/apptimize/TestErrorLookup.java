/*
 * Asks the client to run the owner's named test and stores the returned exception in the reference
 * the caller reads. When the check fails, the reference keeps whatever the caller put there.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Runs on the SDK thread for TestErrorTask: leaves the default when the SDK is locked or not allowed.
class TestErrorLookup extends AsyncTask {
    private static final String TAG = TestErrorLookup.class.getSimpleName();
    final TestErrorTask owner;
    final AtomicReference<RuntimeException> result;

    TestErrorLookup(TestErrorTask owner, AtomicReference<RuntimeException> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.isLocked(TAG) || !Apptimize.isAllowed(TAG)) {
            return;
        }
        // The client's result, null included, replaces the reference's value.
        result.set(Apptimize.client.runTest(owner.testName, owner.test));
    }
}
