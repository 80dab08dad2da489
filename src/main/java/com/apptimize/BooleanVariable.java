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
    public Boolean get() {
        final AtomicBoolean container = new AtomicBoolean(false);

        Apptimize.runtime.getExecutor().runBlocking(new BooleanListener(this, container));

        return container.get();
    }

}
