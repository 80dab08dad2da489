/*
 * Parses and writes a code-block item's id and name, with id required and name optional. Items
 * compare by value: two are equal when both id and name match, and hashCode uses the same two
 * fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A code-block (plan) item carried by a variant: its id and name.
public class ExperimentItem {
    static int counter;

    // JSON keys: id, name (distinct from the name key Flags.fromJson tells named elements by).
    private static final String[] KEYS = {"itemId", "itemName"};

    private final long id;
    private final String name;

    public ExperimentItem(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public static ExperimentItem fromJson(JSONObject json) throws JSONException {
        // getLong throws when the id key is missing; a missing name becomes null.
        return new ExperimentItem(json.getLong(KEYS[0]), json.optString(KEYS[1], null));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        applyJson(json);
        return json;
    }

    // Writes the item's fields into the given object.
    void applyJson(JSONObject json) {
        try {
            json.put(KEYS[0], id);
            // A null name is written as JSONObject.NULL, so the key is present either way.
            json.put(KEYS[1], name == null ? JSONObject.NULL : name);
        } catch (JSONException e) {
            // The failure is only logged at debug level, and the object may then lack the fields.
            ApptimizeLogger.debug(ExperimentItem.class.getSimpleName(), e.toString());
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExperimentItem && ((ExperimentItem) o).id == id && ObjectUtils.equal(name, ((ExperimentItem) o).name);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id as Long.hashCode does: id 0x100000001 folds to 0, and the name's
        // hash is then added.
        return (int) (id ^ (id >>> 32)) * 31 + (name == null ? 0 : name.hashCode());
    }
}
