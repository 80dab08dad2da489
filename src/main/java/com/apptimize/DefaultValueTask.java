/*
 * Resolves a variable's value synchronously on the core dispatcher. The result reference starts
 * out holding the supplied default, and a VariableValueLookup receives this task and the
 * reference. call() returns what the reference holds afterwards, so the default comes back if the
 * lookup leaves it untouched.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DefaultValueTask extends BlockingCall {
    final Object defaultValue;
    final ApptimizeVar apptimizeVar;
    final ApptimizeOptions options;

    DefaultValueTask(Object defaultValue, ApptimizeVar apptimizeVar, ApptimizeOptions options){
        this.defaultValue = defaultValue;
        this.apptimizeVar = apptimizeVar;
        this.options = options;
    }

    @Override
    public Object call() {
        final AtomicReference<Object> result = new AtomicReference<Object>(defaultValue);
        Apptimize.core.getDispatcher().runSync(new VariableValueLookup(this, result));
        return result.get();
    }
}
