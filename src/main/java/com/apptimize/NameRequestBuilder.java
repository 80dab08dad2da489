/*
 * Concrete name builder; `self` returns this instance so chained calls return
 * `NameRequestBuilder`.
 */
package com.apptimize;

class NameRequestBuilder extends NameBuilder<NameRequestBuilder> {

    protected NameRequestBuilder(EventType config) {
        super(config);
    }

    @Override
    protected NameRequestBuilder self() {
        return this;
    }
}
