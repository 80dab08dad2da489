/*
 * Concrete timing builder whose `self` returns this instance, so chained setters return
 * `TimingRequestBuilder`.
 */
package com.apptimize;

class TimingRequestBuilder extends TimingBuilder<TimingRequestBuilder> {

    protected TimingRequestBuilder(EventType config) {
        super(config);
    }

    @Override
    protected TimingRequestBuilder self() {
        return this;
    }
}
