/*
 * Concrete event builder; `self` returns this instance so chained setters return
 * `EventRequestBuilder`.
 */
package com.apptimize;

class EventRequestBuilder extends EventBuilder<EventRequestBuilder> {
    protected EventRequestBuilder(EventType config) {
        super(config);
    }

    @Override
    protected EventRequestBuilder self() {
        return this;
    }
}
