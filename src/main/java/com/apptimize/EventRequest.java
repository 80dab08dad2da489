/*
 * Copies name, source key and extras from its builder at construction and writes them as the
 * event, source and extras fields. A null source is put as null, which JSONObject.put treats as
 * removing the key; extras appear only when present.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.Map;

// Event record built by EventBuilder.
class EventRequest extends JsonRequest {
    private final String eventName;
    private final EventKey source;
    private final Map<String, Object> extras;

    protected EventRequest(EventBuilder<?> b) {
        super(b);
        eventName = b.getEventName();
        source = b.getExtras();
        extras = b.getExtrasMap();
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        json.put("event", eventName).put("source", source == null ? null : source.getKey());
        if (extras != null) {
            json.put("extras", new JSONObject(extras));
        }
    }
}
