/*
 * A JsonRequest that copies the builder's count at construction and writes it as "count". create()
 * starts a CountRequestBuilder for a LIMIT_REACHED event.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Event record built by CountBuilder.
class CountEventFactoryHolder extends JsonRequest {
    private final int count;

    protected CountEventFactoryHolder(CountBuilder<?> b) {
        super(b);
        count = b.getCount();
    }

    static CountRequestBuilder create() {
        return new CountRequestBuilder(EventType.LIMIT_REACHED);
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        json.put("count", count);
    }
}
