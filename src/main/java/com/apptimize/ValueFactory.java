/*
 * Rebuilds a Value from a flat JSON wrapper. It reads each variant field by key into a new
 * Experiment that has empty segment rules, default hide criteria and two null fields, and takes
 * the source from the last key.
 */
package com.apptimize;

// Fallback parser for a stored value in the older flat form (the variant's own fields, no elements):
// keeps the variant's identity so the value is carried over; null when there is no variant id.
final class ValueFactory {
    // JSON keys as Experiment writes them: id, experiment id, key, variant name, experiment name, timestamp, revision; then source.
    private static final String[] KEYS = {"id", "experimentId", "key", "variantName", "experimentName", "timestamp", "revision", "source"};

    private ValueFactory() {
    }

    static Value create(JsonObjectWrapper json) {
        // A null wrapper, or one without the id key, gives null rather than a Value.
        if (json == null || !json.has(KEYS[0])) {
            return null;
        }
        return new Value(new Experiment(SegmentRules.EMPTY, HideCriteria.DEFAULT, json.optLong(KEYS[0]),
                json.has(KEYS[1]) ? Long.valueOf(json.optLong(KEYS[1])) : null, json.optString(KEYS[2]),
                json.optString(KEYS[3]), json.optString(KEYS[4]), null, null, json.optInt(KEYS[5]), json.optInt(KEYS[6])),
                json.optString(KEYS[7]));
    }
}
