/*
 * Copies the given map once, so later changes to the caller's map are not seen. A null map acts as
 * empty, and get then returns null for every key.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Default property values, used when a compared property map lacks a key.
class DefaultValues {
    private final Map<String, Object> values;

    DefaultValues(Map<String, ?> values) {
        this.values = values == null ? Collections.<String, Object>emptyMap() : new HashMap<String, Object>(values);
    }

    Object get(String key) {
        return values.get(key);
    }
}
