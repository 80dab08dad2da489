/*
 * Holds one map reference in an AtomicReference, starting empty. update swaps the whole reference
 * and get returns the current one, so a reader sees either the old map or the new one.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

// The enabled experiments (id → key) of the latest processed config.
class ResponseCache {
    private final AtomicReference<Map<Long, String>> current = new AtomicReference<>(Collections.<Long, String>emptyMap());

    void update(Map<Long, String> enabled) {
        current.set(enabled);
    }

    Map<Long, String> get() {
        return current.get();
    }
}
