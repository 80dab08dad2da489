/*
 * Fluent builder base that holds a list of `ValueMap` items and passes itself to `ListRequest`.
 */
package com.apptimize;

import java.util.List;

public abstract class ListBuilder<T extends ListBuilder<T>> extends BaseBuilder<T, ListRequest> {
    private List<ValueMap> items;

    public ListBuilder(EventType config) {
        super(config);
    }

    public T setItems(List<ValueMap> items) {
        this.items = items;
        return self();
    }

    /**
     * Null when `setItems` was never called.
     */
    List<ValueMap> getItems() { return items; }

    @Override
    public ListRequest build() {
        return new ListRequest(this);
    }
}
