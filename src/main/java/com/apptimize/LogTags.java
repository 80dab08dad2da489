/*
 * Holds a log context's name and its map of values; tag is the class's simple name.
 */
package com.apptimize;

import java.util.Map;

// A named log context with its stored values.
class LogTags {
    static final String tag = LogTags.class.getSimpleName();
    final String name;
    final Map<String, ?> store;

    LogTags(String name, Map<String, ?> store) {
        this.name = name;
        this.store = store;
    }
}
