package com.apptimize;

class RangeRequestBuilder extends RangeBuilder<RangeRequestBuilder> {
    protected RangeRequestBuilder(Config config) {
        super(config);
    }

    @Override
    protected RangeRequestBuilder self() {
        return this;
    }
}
