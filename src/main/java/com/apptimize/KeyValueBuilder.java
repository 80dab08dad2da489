/*
 * Fluent builder base that holds a key and a value map, then passes itself to `KeyValueRequest`,
 * which reads them through the getters.
 */
package com.apptimize;

import java.util.Map;

public abstract class KeyValueBuilder<T extends KeyValueBuilder<T>> extends BaseBuilder<T, KeyValueRequest> {
    private String key;
    /**
     * The map is kept by reference; changes the caller makes after `setValues` are still visible
     * when `build` runs.
     */
    private Map<String, Object> values;

    public KeyValueBuilder(EventType config) {
        super(config);
    }

    public T setKey(String key) {
        this.key = key;
        return self();
    }

    public T setValues(Map<String, Object> values) {
        this.values = values;
        return self();
    }

    String getKey() { return key; }
    Map<String, Object> getValues() { return values; }

    @Override
    public KeyValueRequest build() {
        return new KeyValueRequest(this);
    }
}
