/*
 * Fluent builder base with no fields of its own; `build` passes the builder to `SimpleRequest`.
 */
package com.apptimize;

public abstract class ResultBuilder<T extends ResultBuilder<T>> extends BaseBuilder<T, SimpleRequest> {

    public ResultBuilder(EventType config) {
        super(config);
    }

    @Override
    public SimpleRequest build() {
        // All data comes from the `BaseBuilder` state, since this class adds none.
        return new SimpleRequest(this);
    }
}
