/*
 * The event record for KEY_PREVIOUS, which carries the previous text from the builder.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Event record built by TextBuilder.
class KeyEventFactory extends JsonRequest {
    private final String previous;

    protected KeyEventFactory(TextBuilder<?> b) {
        super(b);
        previous = b.getText();
    }

    /**
     * Returns a builder already set to this event type.
     */
    static TextRequestBuilder create() {
        return new TextRequestBuilder(EventType.KEY_PREVIOUS);
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        // A null text removes the key, through org.json's put with null.
        json.put("previous", previous);
    }
}
