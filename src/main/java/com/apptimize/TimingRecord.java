package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A timed entry of an event list: an id with its start and end time (-1 when unset).
class TimingRecord {
    private final long first, second, third;

    TimingRecord(long first, long second, long third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    long getFirst() { return first; }

    long getSecond() { return second; }

    long getThird() { return third; }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", first).put("start", second).put("end", third);
    }
}
