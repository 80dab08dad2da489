package com.apptimize;

class TextRequestBuilder extends TextBuilder<TextRequestBuilder> {
    protected TextRequestBuilder(Config config) {
        super(config);
    }

    @Override
    protected TextRequestBuilder self() {
        return this;
    }
}
