/*
 * Holds a test, its name and its options. On call() it runs a TestErrorLookup on the core
 * dispatcher and returns the RuntimeException left in the shared reference, or null when none was
 * stored. The exception is returned to the caller, not thrown.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class TestErrorTask extends BlockingCall<RuntimeException> {
    final ApptimizeTest test;
    final String testName;
    final ApptimizeOptions options;

    TestErrorTask(ApptimizeTest test, String testName, ApptimizeOptions options){
        this.testName = testName;
        this.options = options;
        this.test = test;
    }

    @Override
    public RuntimeException call() {
        final AtomicReference<RuntimeException> result = new AtomicReference<RuntimeException>();
        Apptimize.core.getDispatcher().runSync(new TestErrorLookup(this, result));
        return result.get();
    }
}
