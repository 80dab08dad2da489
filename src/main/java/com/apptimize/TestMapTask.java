/*
 * Builds a map from long ids to string-keyed maps. It runs a TestMapLookup on the core dispatcher,
 * and the lookup reaches the options through this task. call() returns the stored result, or null
 * if nothing was stored.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestMapTask extends BlockingCall<Map<Long, Map<String, Object>>> {
    final ApptimizeOptions options;

    TestMapTask(ApptimizeOptions options){
        this.options = options;
    }

    @Override
    public Map<Long, Map<String, Object>> call() {
        final AtomicReference<Map<Long, Map<String, Object>>> result = new AtomicReference<Map<Long, Map<String, Object>>>(null);
        Apptimize.core.getDispatcher().runSync(new TestMapLookup(this, result));
        return result.get();
    }
}
