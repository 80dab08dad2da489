/*
 * Holds a legacy rule's name and its list of elements, parsed from JSON, and exposes the elements
 * as its children for visitors.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A named legacy rule holding its elements (flags).
public class LegacyRule implements Entity {
    private final String name;
    private final List<Flags> flags;

    public LegacyRule(String name, List<Flags> flags) {
        this.name = name;
        // A null list stays null, so the absence of the flags key is kept apart from an empty
        // list.
        this.flags = flags == null ? null : Collections.unmodifiableList(new ArrayList<>(flags));
    }

    public static LegacyRule fromJson(JSONObject json, AppConfig config) throws JSONException {
        List<Flags> flags = null;
        // When the flags key is missing, flags stays null, and each entry that is present goes
        // through Flags.fromJson.
        JSONArray array = json.optJSONArray("flags");
        if (array != null) {
            flags = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                flags.add(Flags.fromJson(array.getJSONObject(i), config));
            }
        }
        // A missing name becomes optString's default value instead of throwing.
        return new LegacyRule(json.optString("name"), flags);
    }

    public String getName() {
        return name;
    }

    public List<Flags> getFlags() {
        return flags;
    }

    @Override
    public boolean accept(EntityVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Entity> getChildren() {
        // A null list reads as no children, so a walk never needs a null check.
        return flags == null ? Collections.<Entity>emptyList() : Collections.<Entity>unmodifiableList(flags);
    }
}
