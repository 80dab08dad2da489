/*
 * Concrete timed builder; `self` returns this instance so chained calls return `TimedBuilderImpl`.
 */
package com.apptimize;

class TimedBuilderImpl extends TimedRequestBuilder<TimedBuilderImpl> {
    protected TimedBuilderImpl(EventType config) {
        super(config);
    }

    @Override
    protected TimedBuilderImpl self() {
        return this;
    }
}
