/*
 * Defines a request type that carries only what the shared JsonRequest base writes, using a
 * path-based builder tagged SIMPLE_REQUEST.
 */
package com.apptimize;

import org.json.JSONObject;

class SimpleRequest extends JsonRequest {

    public static ResultBuilder<?> newRequest() {
        return new PathRequestBuilder(EventType.SIMPLE_REQUEST);
    }

    protected SimpleRequest(ResultBuilder<?> builder) {
        super(builder);
    }

    /**
     * Left empty on purpose: this request adds no fields of its own to the JSON object.
     */
    @Override
    protected void populateJson(JSONObject json) {

    }
}
