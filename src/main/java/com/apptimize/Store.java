/*
 * Read-only access to keyed values: all entries, a single value, or presence checks.
 */
package com.apptimize;

import java.util.Map;

public interface Store {
    Map<String, Object> getAll();
    Object get(String key);
    boolean hasBoolean(String key);
    boolean contains(String key);
}
