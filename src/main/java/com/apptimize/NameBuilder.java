/*
 * Fluent builder base that holds a single key and passes itself to `StateEventFactory`.
 */
package com.apptimize;

public abstract class NameBuilder<T extends NameBuilder<T>> extends BaseBuilder<T, StateEventFactory> {
    private String key;

    public NameBuilder(EventType config) {
        super(config);
    }

    public T setKey(String key) {
        this.key = key;
        return self();
    }

    /**
     * Null unless `setKey` ran before `build`.
     */
    String getKey() { return key; }

    @Override
    public StateEventFactory build() {
        return new StateEventFactory(this);
    }
}
