/*
 * Fetches a value synchronously: call() runs an AttributeValueLookup on the core dispatcher,
 * handing it a reference to fill, and returns what the reference holds once runSync returns, or
 * null if nothing was stored.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AttributeValueTask extends BlockingCall<Object> {
    final String attributeName;

    AttributeValueTask(String attributeName){
        this.attributeName = attributeName;
    }

    @Override
    public Object call() {
        final AtomicReference<Object> value = new AtomicReference<Object>(null);
        Apptimize.core.getDispatcher().runSync(new AttributeValueLookup(this, value));
        return value.get();
    }
}
