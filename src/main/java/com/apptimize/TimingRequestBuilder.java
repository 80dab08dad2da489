package com.apptimize;

class TimingRequestBuilder extends TimingBuilder<TimingRequestBuilder> {

    protected TimingRequestBuilder(Config config) {
        super(config);
    }

    @Override
    protected TimingRequestBuilder self() {
        return this;
    }
}
