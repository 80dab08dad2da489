package com.apptimize;

class EventRequestBuilder extends EventBuilder<EventRequestBuilder> {
    protected EventRequestBuilder(Config config) {
        super(config);
    }

    @Override
    protected EventRequestBuilder self() {
        return this;
    }
}
