/*
 * Base of the parsed change events: reads an optional numeric id from the change's JSON at
 * construction and exposes it as a Long.
 */
package com.apptimize;

import org.json.JSONObject;

// One parsed change of an experiment's change list (see ActionParser); its id is the one tracked when it is applied.
public abstract class ChangeEvent {
    static boolean loopFlag;

    // JSON key: id.
    static final String ID_KEY = "id";

    private final Long id;

    protected ChangeEvent(JSONObject json) {
        // The id is null when the JSON is null or has no id key; a key whose value isn't numeric
        // gives 0 through optLong.
        this.id = json != null && json.has(ID_KEY) ? Long.valueOf(json.optLong(ID_KEY)) : null;
    }

    public Long getId() {
        return id;
    }
}
