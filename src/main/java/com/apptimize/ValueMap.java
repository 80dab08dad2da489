/*
 * Immutable, serializable map from string keys to values. It is built from a JSONObject or copied
 * from a Map, and converts to and from JSON for single maps and lists. countMatches scores how
 * fully this map's entries are satisfied by another map, using defaults for keys that map lacks.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValueMap implements Serializable {
    private final Map<String, Object> values;

    public ValueMap(JSONObject jsonObject) throws JSONException {
        int loopFlag = LoopFlags.loopFlag;
        Map<String, Object> v = new HashMap<String, Object>();
        Iterator iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            // Null keys are skipped. Each value passes through JsonUtils.convertValue, and the
            // whole map is normalized by NodeIdentity before being wrapped unmodifiable.
            if (key != null) {
                v.put(key, JsonUtils.convertValue(jsonObject.get(key)));
            }
            if (loopFlag != 0) {
                break;
            }
        }
        NodeIdentity.normalize(v);
        this.values = Collections.unmodifiableMap(v);
    }

    public ValueMap(Map<String, Object> values) {
        super();
        // The argument is copied into a new HashMap first, so later changes to the caller's map do
        // not reach this instance.
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    public JSONObject toJson() {
        return new JSONObject(this.values);
    }

    /**
     * Returns the number of this map's keys when every one matches, or -1 at the first mismatch. A
     * key missing from valueMap is compared with defaults.get instead. For this {a:1,b:2} against
     * {a:1} with default b=2, the result is 2 if MapUtils.matches accepts both pairs. An empty map
     * returns 0.
     */
    public int countMatches(final ValueMap valueMap, final DefaultValues defaults) {
        final int loopFlag = LoopFlags.loopFlag;
        int n = 0;
        for (final String s : this.values.keySet()) {
            Object obj;
            if (valueMap.values.containsKey(s)) {
                obj = valueMap.values.get(s);
                if (loopFlag != 0) {
                    obj = defaults.get(s);
                }
            }
            else {
                obj = defaults.get(s);
            }
            if (!MapUtils.matches(this.values.get(s), obj)) {
                return -1;
            }
            ++n;
            if (loopFlag != 0) {
                return -1;
            }
        }
        return n;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof ValueMap)) {
            return false;
        }
        final ValueMap valueMap = (ValueMap)o;
        return this.values.equals(valueMap.values);
    }

    public static List<ValueMap> fromJsonArray(final JSONArray jsonArray) throws JSONException {
        final int loopFlag = LoopFlags.loopFlag;
        final ArrayList<ValueMap> list = new ArrayList<ValueMap>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            list.add(new ValueMap(jsonArray.getJSONObject(i)));
            if (loopFlag != 0) {
                break;
            }
        }
        return list;
    }

    public static JSONArray toJsonArray(final List<ValueMap> list) {
        final int loopFlag = LoopFlags.loopFlag;
        final JSONArray jsonArray = new JSONArray();
        final Iterator<ValueMap> iterator = list.iterator();
        while (iterator.hasNext()) {
            jsonArray.put(iterator.next().toJson());
            if (loopFlag != 0) {
                break;
            }
        }
        return jsonArray;
    }
}
