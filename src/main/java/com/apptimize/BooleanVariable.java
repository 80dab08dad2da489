/*
 * Reads a named boolean variable by running a lookup synchronously on the runtime executor and
 * returning whatever the lookup stored in a shared holder.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class BooleanVariable extends BlockingCall<Boolean> {
    final String name;
    final ApptimizeOptions options;

    BooleanVariable(String name, ApptimizeOptions options) {
        this.name = name;
        this.options = options;
    }

    @Override
    public Boolean call() {
        // The holder starts at false, which becomes the result if the lookup leaves it unchanged.
        final AtomicBoolean container = new AtomicBoolean(false);

        Apptimize.runtime.getExecutor().runSync(new BooleanValueLookup(this, container));

        return container.get();
    }

}
