/*
 * Builds a key-changed event: create() starts a builder of that event type, the constructor copies
 * the builder's key, and populateJson writes it under "key".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Event record built by NameBuilder.
class StateEventFactory extends JsonRequest {
    private final String key;

    protected StateEventFactory(NameBuilder<?> b) {
        super(b);
        key = b.getKey();
    }

    static NameRequestBuilder create() {
        return new NameRequestBuilder(EventType.KEY_CHANGED);
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        json.put("key", key);
    }
}
