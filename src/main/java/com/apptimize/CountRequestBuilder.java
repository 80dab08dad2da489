/*
 * Concrete count builder whose `self` returns the same object, so chained setters keep the
 * concrete type.
 */
package com.apptimize;

class CountRequestBuilder extends CountBuilder<CountRequestBuilder> {
    protected CountRequestBuilder(EventType config) {
        super(config);
    }

    @Override
    protected CountRequestBuilder self() {
        return this;
    }
}
