/*
 * Fluent builder base that collects an event name, a source key and an extras map, then passes
 * itself to `EventRequest`.
 */
package com.apptimize;

import java.util.Map;

public abstract class EventBuilder<T extends EventBuilder<T>> extends BaseBuilder<T, EventRequest> {
    private String eventName;
    private EventKey source;
    /**
     * Stored by reference; the caller's map is not copied.
     */
    private Map<String, Object> extras;

    public EventBuilder(EventType config) {
        super(config);
    }

    public T setEventName(String name) {
        this.eventName = name;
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

    /**
     * `EventRequest` reads the collected values back through this builder's accessors; any unset
     * field is null.
     */
    @Override
    public EventRequest build() {
        return new EventRequest(this);
    }

    String getEventName() { return eventName; }
    Map<String, Object> getExtrasMap() { return extras; }

    /**
     * Returns the value set by `setSource`, not the `extras` map; the map is read through
     * `getExtrasMap`.
     */
    @Override
    public EventKey getExtras() {
        return source;
    }
}
