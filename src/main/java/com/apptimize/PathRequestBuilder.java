/*
 * Concrete result builder with a public `self` that returns this instance for chained calls.
 */
package com.apptimize;

public class PathRequestBuilder extends ResultBuilder<PathRequestBuilder> {
    protected PathRequestBuilder(EventType config) {
        super(config);
    }

    @Override
    public PathRequestBuilder self() {
        return this;
    }
}
