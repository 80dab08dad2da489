/*
 * Concrete range builder whose `self` returns this instance, so chained setters return
 * `RangeRequestBuilder`.
 */
package com.apptimize;

class RangeRequestBuilder extends RangeBuilder<RangeRequestBuilder> {
    protected RangeRequestBuilder(EventType config) {
        super(config);
    }

    @Override
    protected RangeRequestBuilder self() {
        return this;
    }
}
