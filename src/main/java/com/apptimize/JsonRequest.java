/*
 * Holds the fields every event shares and writes them as JSON, with each subclass adding its own
 * fields through populateJson. Each field is copied once from the builder in the constructor, and
 * toJson only reads them afterward.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// An immutable event record built from a builder; subclasses add their own fields to the JSON.
abstract class JsonRequest extends EventKey {
    final EventType type;
    final String name;
    final long sequence, time, wallTime, startTime, endTime;
    final Map<String, Object> attributes;

    protected JsonRequest(BaseBuilder<?, ?> b) {
        // The EventKey base is given null here, and the inherited timestamp is set separately
        // below.
        super(null);
        type = b.getType();
        name = b.getName();
        // The builder getters map to fields as written: the delay becomes sequence, the interval
        // becomes time, and the duration becomes wallTime.
        sequence = b.getDelay();
        time = b.getInterval();
        wallTime = b.getDuration();
        startTime = b.getStartTime();
        endTime = b.getEndTime();
        attributes = b.getAttributes();
        // The inherited timestamp takes the sequence value, not time.
        timestamp = sequence;
    }

    protected abstract void populateJson(JSONObject json) throws JSONException;

    @Override
    JSONObject toJson() throws JSONException {
        // The common fields are written first, so a subclass writing the same key in populateJson
        // replaces them.
        JSONObject json = new JSONObject().put(TYPE, type.name()).put(NAME, name).put(SEQUENCE, sequence).put(TIMESTAMP, time)
                .put(WALL_TIME, wallTime).put(START, startTime).put(END, endTime);
        if (attributes != null) {
            // The attributes map is converted into a nested JSON object, and a null map leaves the
            // key out.
            json.put(ATTRIBUTES, new JSONObject(attributes));
        }
        populateJson(json);
        return json;
    }
}
