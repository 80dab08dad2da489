package com.apptimize;

class TimedBuilderImpl extends TimedRequestBuilder<TimedBuilderImpl> {
    protected TimedBuilderImpl(Config config) {
        super(config);
    }

    @Override
    protected TimedBuilderImpl self() {
        return this;
    }
}
