package com.apptimize;

class CountRequestBuilder extends CountBuilder<CountRequestBuilder> {
    protected CountRequestBuilder(Config config) {
        super(config);
    }

    @Override
    protected CountRequestBuilder self() {
        return this;
    }
}
