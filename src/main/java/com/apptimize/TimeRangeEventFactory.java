/*
 * Builds a clock-gap event: create() starts a builder of that type, and the constructor copies the
 * gap bounds and source from the builder's minimum, maximum and source.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Event record built by RangeBuilder.
class TimeRangeEventFactory extends JsonRequest {
    private final long gapStart, gapEnd;
    private final String source;

    protected TimeRangeEventFactory(RangeBuilder<?> b) {
        super(b);
        gapStart = b.getMinValue();
        gapEnd = b.getMaxValue();
        source = b.getSource();
    }

    static RangeRequestBuilder create() {
        return new RangeRequestBuilder(EventType.CLOCK_GAP);
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        // All three entries are written, even when source is null.
        json.put("gapStart", gapStart).put("gapEnd", gapEnd).put("source", source);
    }
}
