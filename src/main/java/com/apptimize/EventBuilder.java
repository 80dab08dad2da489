package com.apptimize;

import java.util.Map;

public abstract class EventBuilder<T extends EventBuilder<T>> extends BaseBuilder<T, EventRequest> {
    private String name3;
    private EventKey source;
    private Map<String, Object> extras;

    public EventBuilder(EventType config) {
        super(config);
    }

    public T setName3(String name) {
        this.name3 = name;
        return self();
    }

    public T setSource(EventKey source) {
        this.source = source;
        return self();
    }

    public T setExtras(Map<String, Object> extras) {
        this.extras = extras;
        return self();
    }

    @Override
    public EventRequest build() {
        return new EventRequest(this);
    }

    String getName3() { return name3; }
    Map<String, Object> getExtrasMap() { return extras; }

    @Override
    public EventKey getExtras() {
        return source;
    }
}
