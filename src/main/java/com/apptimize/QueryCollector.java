/*
 * Accumulates distinct keys, rejecting any key the provider has no value for.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

// Collects the keys a clause names, each of which must have a value in the provider.
class QueryCollector {
    private final ValueProvider provider;
    private final Set<String> keys = new HashSet<String>();

    QueryCollector(ValueProvider provider) {
        this.provider = provider;
    }

    boolean add(String key) {
        // A null value from the provider means the key is not recorded and false is returned; a
        // duplicate key is kept only once by the set.
        if (provider.getValue(key) == null) {
            return false;
        }
        keys.add(key);
        return true;
    }

    static Set<String> getKeys(QueryCollector collector) {
        return collector.keys;
    }
}
