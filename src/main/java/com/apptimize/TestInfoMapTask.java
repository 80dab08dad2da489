/*
 * Builds a map of test info keyed by string. It runs a TestInfoMapLookup on the core dispatcher,
 * and the lookup reaches the options through this task. call() returns whatever the lookup stored
 * in the reference, or null.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoMapTask extends BlockingCall<Map<String, ApptimizeTestInfo>> {
    final ApptimizeOptions options;

    TestInfoMapTask(ApptimizeOptions options){
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeTestInfo> call() {
        final AtomicReference<Map<String, ApptimizeTestInfo>> result = new AtomicReference<Map<String, ApptimizeTestInfo>>(null);
        Apptimize.core.getDispatcher().runSync(new TestInfoMapLookup(this, result));
        return result.get();
    }
}
