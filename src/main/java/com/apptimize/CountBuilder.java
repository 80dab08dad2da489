/*
 * Fluent builder base that adds an integer count and turns the builder itself into a
 * `CountEventFactoryHolder`.
 */
package com.apptimize;

public abstract class CountBuilder<T extends CountBuilder<T>> extends BaseBuilder<T, CountEventFactoryHolder> {
    /**
     * Defaults to 0 when `setCount` is never called.
     */
    private int count;

    public CountBuilder(EventType config) {
        super(config);
    }

    public T setCount(int count) {
        this.count = count;
        return self();
    }

    int getCount() { return count; }

    @Override
    public CountEventFactoryHolder build() {
        // Passes the builder itself, so the holder reads the count through `getCount` when it is
        // built.
        return new CountEventFactoryHolder(this);
    }
}
