/*
 * Carries a name, a value and a boolean flag on top of the segment rules and hide criteria held by
 * Flags. It writes these three into JSON through applyJson, and takes part in equals and hashCode
 * next to the Flags state.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A named variant value (dynamic variable), keyed by its qualified name.
public class NamedElement extends Flags {
    // Type name (left empty), then the JSON keys name, value, flag (same slots as Flags.fromJson reads).
    private static final String[] KEYS = {"", "name", "value", "flag"};

    private final String name;
    private final Object value;
    private final boolean flag;

    public NamedElement(String name, Object value, boolean flag, SegmentRules segmentRules, HideCriteria hideCriteria) {
        super(segmentRules, hideCriteria);
        this.name = name;
        this.value = value;
        this.flag = flag;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public boolean getFlag() {
        return flag;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ObjectUtils.equal(name, ((NamedElement) o).name)
                && ObjectUtils.equal(value, ((NamedElement) o).value) && flag == ((NamedElement) o).flag;
    }

    @Override
    public int hashCode() {
        // flag is left out of the hash; objects that are equal under equals still get equal
        // hashes.
        return super.hashCode() * 31 + (name == null ? 0 : name.hashCode()) * 17 + (value == null ? 0 : value.hashCode());
    }

    @Override
    protected void applyJson(JSONObject json) throws JSONException {
        json.put(KEYS[1], name);
        // JSONObject.NULL keeps the "value" key present for a null value, where putting null would
        // remove the key.
        json.put(KEYS[2], value == null ? JSONObject.NULL : value);
        json.put(KEYS[3], flag);
    }

    @Override
    public String getType() {
        return KEYS[0];
    }
}
