/*
 * Concrete list builder; `self` returns this instance so chained calls keep the subtype.
 */
package com.apptimize;

class ListRequestBuilder extends ListBuilder<ListRequestBuilder> {
    protected ListRequestBuilder(EventType config) {
        super(config);
    }

    @Override
    protected ListRequestBuilder self() {
        return this;
    }
}
