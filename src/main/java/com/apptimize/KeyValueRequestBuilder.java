/*
 * Concrete key-value builder whose `self` returns this instance, so chained setters return
 * `KeyValueRequestBuilder`.
 */
package com.apptimize;

class KeyValueRequestBuilder extends KeyValueBuilder<KeyValueRequestBuilder> {

    protected KeyValueRequestBuilder(EventType config) {
        super(config);
    }

    @Override
    protected KeyValueRequestBuilder self() {
        return this;
    }
}
