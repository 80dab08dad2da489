/*
 * Concrete id-set builder; `self` returns this instance so chained calls keep the
 * `IdSetRequestBuilder` type.
 */
package com.apptimize;

class IdSetRequestBuilder extends IdSetBuilder<IdSetRequestBuilder> {
    protected IdSetRequestBuilder(EventType config) {
        super(config);
    }

    @Override
    protected IdSetRequestBuilder self() {
        return this;
    }
}
