/*
 * A record identified by a name. Its JSON holds only that name, and equality and hashing go by the
 * name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A named event key (custom-event source, allowed-key filter) and the base of built event records.
class EventKey extends DebugFlags {
    private final String key;

    EventKey(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject().put(NAME, key);
    }

    @Override
    public boolean equals(Object o) {
        // Two keys are equal when their names are equal. A key with a null name equals only
        // itself, which matches the identity hash below.
        return o == this || (key != null && o instanceof EventKey && key.equals(((EventKey) o).key));
    }

    @Override
    public int hashCode() {
        return key == null ? System.identityHashCode(this) : key.hashCode();
    }
}
