package com.apptimize;

class IdSetRequestBuilder extends IdSetBuilder<IdSetRequestBuilder> {
    protected IdSetRequestBuilder(Config config) {
        super(config);
    }

    @Override
    protected IdSetRequestBuilder self() {
        return this;
    }
}
