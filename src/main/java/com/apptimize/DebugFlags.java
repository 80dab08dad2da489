/*
 * Base of stored event records. Each subclass writes itself as JSON, and the static helpers read
 * the shared fields back, using the sequence number as the checksum and the name as the group key.
 * prepare strips the name from each event, so groupKey must be read before prepare; afterwards
 * parseKey finds no name and returns null.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Base of stored event records, with the static readers of their JSON. The static booleans are opaque flags (false).
abstract class DebugFlags {
    static boolean enabled, active, debug;
    static final String TYPE = "type", NAME = "name", SEQUENCE = "seq", TIMESTAMP = "ts", WALL_TIME = "wall", START = "start", END = "end", ATTRIBUTES = "attrs";

    long timestamp; // row id in the store: the record's sequence number

    abstract JSONObject toJson() throws JSONException;

    /**
     * The class's simple name followed directly by the number, for example "EventKey42".
     */
    String describe() {
        return getClass().getSimpleName() + timestamp;
    }

    static long parseSequence(JSONObject json) throws JSONException {
        return json.getLong(SEQUENCE);
    }

    static long parseTimestamp(JSONObject json) throws JSONException {
        return json.getLong(TIMESTAMP);
    }

    static Map<String, Object> parseAttributes(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        JSONObject attrs = json.optJSONObject(ATTRIBUTES);
        // A missing or non-object "attrs" gives an empty map; otherwise values are copied as the
        // JSON library returns them.
        for (Iterator<String> it = attrs == null ? null : attrs.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            map.put(key, attrs.get(key));
        }
        return map;
    }

    static String parseKey(JSONObject json) throws JSONException {
        // A missing name and a JSON null name both give null instead of throwing.
        return json.isNull(NAME) ? null : json.getString(NAME);
    }

    static long checksum(JSONObject json) throws JSONException {
        return parseSequence(json);
    }

    static String groupKey(JSONObject json) throws JSONException {
        return parseKey(json);
    }

    // The group key travels once per request, not in every event.
    static void prepare(List<JSONObject> events) throws JSONException {
        for (JSONObject event : events) {
            event.remove(NAME);
        }
    }
}
