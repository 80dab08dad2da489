package com.apptimize;

public class PathRequestBuilder extends ResultBuilder<PathRequestBuilder> {
    protected PathRequestBuilder(Config config) {
        super(config);
    }

    @Override
    public PathRequestBuilder self() {
        return this;
    }
}
