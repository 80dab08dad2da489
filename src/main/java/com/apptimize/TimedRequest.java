/*
 * Builds an event that carries a time and an optional timing record, both copied from the builder.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Event record built by TimedRequestBuilder.
class TimedRequest extends JsonRequest {
    private final long time;
    private final TimingRecord source;

    protected TimedRequest(TimedRequestBuilder<?> b) {
        super(b);
        time = b.getTime();
        source = b.getSource();
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        json.put("time", time);
        // With no source, the JSON has only "time".
        if (source != null) {
            json.put("source", source.toJson());
        }
    }
}
