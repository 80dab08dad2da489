/*
 * An immutable triple of an id, a start and an end, with getters and a three-entry JSON form.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A timed entry of an event list: an id with its start and end time (-1 when unset).
class TimingRecord {
    private final long id, start, end;

    TimingRecord(long id, long start, long end) {
        this.id = id;
        this.start = start;
        this.end = end;
    }

    long getId() { return id; }

    long getStart() { return start; }

    long getEnd() { return end; }

    JSONObject toJson() throws JSONException {
        // A new object each call, with all three values, unset ones included.
        return new JSONObject().put("id", id).put("start", start).put("end", end);
    }
}
