/*
 * Wraps a JSONObject behind a small read-only API whose getters never throw for a missing key.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

// Read-only view of a JSON object for the fallback value parser (ValueFactory).
class JsonObjectWrapper {
    private final JSONObject json;

    private JsonObjectWrapper(JSONObject json) {
        this.json = json;
    }

    static JsonObjectWrapper wrap(JSONObject json) {
        // A null object gives a null wrapper, so callers must check for null before using it.
        return json == null ? null : new JsonObjectWrapper(json);
    }

    JSONObject getJson() { return json; }
    boolean has(String key) { return json.has(key); }
    Object opt(String key) { return json.opt(key); }
    /**
     * A missing key gives null here, while org.json's own one-argument optString would give a
     * default string.
     */
    String optString(String key) { return json.optString(key, null); }
    /**
     * A missing or non-numeric value gives 0, and optBoolean gives false in that case.
     */
    long optLong(String key) { return json.optLong(key); }
    int optInt(String key) { return json.optInt(key); }
    boolean optBoolean(String key) { return json.optBoolean(key); }
    /**
     * Missing and non-object values both become a null wrapper through wrap.
     */
    JsonObjectWrapper optObject(String key) { return wrap(json.optJSONObject(key)); }
    JSONArray optJSONArray(String key) { return json.optJSONArray(key); }
}
