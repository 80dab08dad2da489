/*
 * Builds an upload-response event. The three numbers are copied from the builder at construction
 * and written into the event JSON as serverTime, firstSeq and lastSeq. create returns a builder
 * preset to the upload-response type.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Event record built by TimingBuilder.
class ResponseEventFactory extends JsonRequest {
    private final long serverTime, firstSequence, lastSequence;

    protected ResponseEventFactory(TimingBuilder<?> b) {
        super(b);
        serverTime = b.getServerTime();
        firstSequence = b.getFirstSequence();
        lastSequence = b.getLastSequence();
    }

    static TimingRequestBuilder create() {
        return new TimingRequestBuilder(EventType.UPLOAD_RESPONSE);
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        json.put("serverTime", serverTime).put("firstSeq", firstSequence).put("lastSeq", lastSequence);
    }
}
