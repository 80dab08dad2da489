/*
 * Runs a CustomerUserIdLookup synchronously on the dispatcher and returns what it stored, or null
 * when the lookup exited early.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class CustomerUserIdTask extends BlockingCall<String> {
    @Override
    public String call() {
        final AtomicReference<String> value = new AtomicReference<String>(null);
        Apptimize.core.getDispatcher().runSync(new CustomerUserIdLookup(this, value));
        return value.get();
    }
}
