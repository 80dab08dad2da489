/*
 * Concrete text builder; `self` returns this instance so chained calls keep the subtype.
 */
package com.apptimize;

class TextRequestBuilder extends TextBuilder<TextRequestBuilder> {
    protected TextRequestBuilder(EventType config) {
        super(config);
    }

    @Override
    protected TextRequestBuilder self() {
        return this;
    }
}
