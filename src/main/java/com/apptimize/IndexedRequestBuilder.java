/*
 * Concrete indexed-set builder whose `self` returns this instance, so chained setters return
 * `IndexedRequestBuilder`.
 */
package com.apptimize;

class IndexedRequestBuilder extends IndexedSetBuilder<IndexedRequestBuilder> {
    protected IndexedRequestBuilder(EventType config) {
        super(config);
    }

    @Override
    protected IndexedRequestBuilder self() {
        return this;
    }
}
