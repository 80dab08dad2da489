/*
 * Saves and restores an ExperimentRegistry's entries as a setting keyed by the registry's log tag.
 * getValue turns each entry's string set into a JSON array. setValue rebuilds the map from such an
 * object and swaps it into the registry under the registry's lock. The saved value is never
 * cleared.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The registry's saved setting: its entries as {key: [strings]}.
class RegistryLoadHandler implements SettingCallback<JSONObject> {
    final ExperimentRegistry registry;

    RegistryLoadHandler(ExperimentRegistry registry) {
        this.registry = registry;
    }

    @Override
    public String getKey() {
        return ExperimentRegistry.logTag;
    }

    @Override
    public JSONObject getValue() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Set<String>> entry : registry.getEntries().entrySet()) {
            json.put(entry.getKey(), new JSONArray(entry.getValue()));
        }
        return json;
    }

    @Override
    public void setValue(JSONObject value) {
        // A null value yields an empty map. A key whose value is not an array gets an empty set.
        // Elements are read with optString, so [1, true] becomes the strings "1" and "true".
        Map<String, Set<String>> map = new HashMap<String, Set<String>>();
        if (value != null) {
            for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray array = value.optJSONArray(key);
                Set<String> set = new HashSet<String>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    set.add(array.optString(i));
                }
                map.put(key, set);
            }
        }
        // The new unmodifiable map replaces the old entries entirely rather than merging with
        // them.
        synchronized (registry) {
            registry.entries = Collections.unmodifiableMap(map);
        }
    }

    @Override
    public boolean shouldClear() {
        return false;
    }
}
