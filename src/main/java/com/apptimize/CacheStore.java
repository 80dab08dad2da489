/*
 * Opens reader and writer transactions over the store.
 */
package com.apptimize;

// The event and key/value store: a reader for queries, a writer (Accessor) for changes.
interface CacheStore {
    void initialize();

    CacheReader openReader();

    Accessor openWriter();
}
