/*
 * Holds a node's hide list and moves it to and from JSON under a single key. Reading a missing or
 * empty array gives the shared DEFAULT instance, and writing an empty list leaves the key out, so
 * an empty list survives a round trip without adding the key. The list is copied and wrapped as
 * unmodifiable, so instances do not change after creation.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The "alternate" criteria of a node: when any of them matches, the node is hidden (see TargetingEvaluator).
public class HideCriteria {
    // JSON key.
    private static final String[] KEYS = {"hideIf"};

    public static final HideCriteria DEFAULT = new HideCriteria(Collections.<Criterion>emptyList());

    private final List<Criterion> all;

    private HideCriteria(List<Criterion> all) {
        this.all = Collections.unmodifiableList(new ArrayList<>(all));
    }

    static HideCriteria fromJson(JSONObject json, AppConfig config) throws JSONException {
        JSONArray array = json.optJSONArray(KEYS[0]);
        // Both missing and empty arrays give the same shared instance, so no empty lists are
        // allocated.
        if (array == null || array.length() == 0) {
            return DEFAULT;
        }
        List<Criterion> all = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException when an entry is not an object, and that aborts
            // the whole parse.
            all.add(Criterion.fromJson(array.getJSONObject(i), config));
        }
        return new HideCriteria(all);
    }

    void toJson(JSONObject json) throws JSONException {
        if (!all.isEmpty()) {
            json.put(KEYS[0], Criterion.toJsonArray(all));
        }
    }

    List<Criterion> getAll() {
        return all;
    }
}
