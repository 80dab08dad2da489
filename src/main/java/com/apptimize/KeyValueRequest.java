/*
 * An event record carrying a key and an optional map of values.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.Map;

// Event record built by KeyValueBuilder.
class KeyValueRequest extends JsonRequest {
    private final String key;
    private final Map<String, Object> values;

    protected KeyValueRequest(KeyValueBuilder<?> b) {
        super(b);
        key = b.getKey();
        values = b.getValues();
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        // A null key or a null values map leaves the corresponding JSON key out.
        json.put("key", key);
        if (values != null) {
            json.put("values", new JSONObject(values));
        }
    }
}
