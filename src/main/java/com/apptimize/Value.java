/*
 * Pairs an Experiment with an optional source tag and converts both to and from a two-key JSON
 * object. create starts with no source, and merge carries the old source over to a new experiment.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// The resolved value of one variant: the variant (descriptor) and the tag of where it came from (null: the config).
public class Value {
    // JSON keys: variant, source.
    private static final String[] KEYS = {"variant", "source"};

    final Experiment descriptor;
    final String source;

    public Value(Experiment descriptor, String source) {
        this.descriptor = descriptor;
        this.source = source;
    }

    public static Value create(Experiment experiment) {
        return new Value(experiment, null);
    }

    // The new variant keeps the source of the value it replaces.
    public static Value merge(Experiment experiment, Value previous) {
        // previous must not be null.
        return new Value(experiment, previous.source);
    }

    public static Value fromJson(JSONObject json, AppConfig config) throws JSONException {
        // A missing source key reads as null. Because toJson omits a null source through putOpt, a
        // value without a source comes back unchanged.
        return new Value(Experiment.fromJson(json.getJSONObject(KEYS[0]), config), json.optString(KEYS[1], null));
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put(KEYS[0], descriptor.toJson()).putOpt(KEYS[1], source);
    }
}
