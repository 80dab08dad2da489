/*
 * Reads a named double variable by giving a lookup a holder pre-filled with the caller's default,
 * running the lookup synchronously on the runtime executor, then returning the holder's value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleVariable extends BlockingCall<Double> {
    final double defaultValue;
    final String varName;
    final ApptimizeOptions options;

    DoubleVariable(double defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Double call() {
        // Seeding the holder with defaultValue means the default comes back whenever the lookup
        // stores nothing.
        final AtomicReference<Double> container = new AtomicReference<>(defaultValue);

        Apptimize.runtime.getExecutor().runSync(new DoubleValueLookup(this, container));

        return container.get();
    }
}
