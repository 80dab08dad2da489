/*
 * Immutable snapshot of experiment data: a map of Value objects keyed by id, a list of tests, and
 * a version number. fromJson and parse build it from a JSON object with those three parts and
 * require each map key to be a number equal to the value's descriptor id. toJson and toJsonString
 * write it back as a three-part JSON object. Both collections are copied and wrapped read-only.
 * When DebugFlags.active is set, every parse and serialize loop stops after one element.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentState {

    private static final String TAG;
    /**
     * When built through fromJson, each value's descriptor id equals its key.
     */
    private final Map<Long, Value> variantsById;
    private final List<Value> tests;
    private final long version;
    private static final String[] STRINGS;

    /**
     * Empty state with version 1.
     */
    ExperimentState() {
        this.variantsById = Collections.unmodifiableMap(new HashMap<Long, Value>());
        this.tests = Collections.unmodifiableList(new ArrayList<Value>());
        this.version = 1L;
    }

    ExperimentState(Map<Long, Value> variants, List<Value> tests, long version) {
        this.variantsById = Collections.unmodifiableMap(new HashMap(variants));
        this.tests = Collections.unmodifiableList(new ArrayList(tests));
        this.version = version;
        if (variants == null || tests == null) {
            throw new NullPointerException();
        }
    }

    /**
     * The returned map is read-only, so attempts to change it throw UnsupportedOperationException.
     */
    public Map<Long, Value> getVariantsById() {
        return this.variantsById;
    }

    /**
     * Reads the map, then the list, then the version; a JSONException from a missing part or a bad
     * entry propagates to the caller.
     */
    public static ExperimentState fromJson(JSONObject json, AppConfig config) throws JSONException {
        Map variants = parseVariantsById(json, config);
        List tests = parseList(json, config);
        long version = json.getLong(STRINGS[5]);
        return new ExperimentState(variants, tests, version);
    }

    private static Map<Long, Value> parseVariantsById(JSONObject root, AppConfig config) throws JSONException {
        boolean stopAfterFirst = DebugFlags.active;
        HashMap tests = new HashMap();
        JSONObject variants = root.getJSONObject(STRINGS[2]);
        Iterator variantIdIterator = variants.keys();

        while (variantIdIterator.hasNext()) {
            String variantIdStr = (String) variantIdIterator.next();

            Long variantId;
            try {
                // A key such as "abc" fails to parse and is rethrown as a JSONException carrying
                // the key, so callers only need to handle JSONException.
                variantId = Long.parseLong(variantIdStr);
            } catch (NumberFormatException e) {
                throw new JSONException(STRINGS[4] + variantIdStr);
            }

            Value variant = Value.fromJson(variants.getJSONObject(variantIdStr), config);

            try {
                // For example, key "12" holding a value whose descriptor id is 13 is rejected,
                // which keeps map keys and descriptor ids in step.
                if (!variantId.equals(variant.descriptor.getId())) {
                    throw new JSONException(STRINGS[3]);
                }
            } catch (NumberFormatException e) {
                throw e;
            }

            tests.put(Long.parseLong(variantIdStr), variant);
            if (stopAfterFirst) {
                break;
            }
        }

        return tests;
    }

    private static List<Value> parseList(JSONObject root, AppConfig config) throws JSONException {
        boolean stopAfterFirst = DebugFlags.active;
        ArrayList tests = new ArrayList();
        JSONArray variants = root.getJSONArray(STRINGS[1]);
        int idx = 0;

        while (idx < variants.length()) {
            Value test;
            // An entry that Value.fromJson can't parse is logged and retried through ValueFactory
            // on the wrapped raw object; if that also gives null, the entry is dropped and the
            // rest of the list still loads.
            try {
                test = Value.fromJson(variants.getJSONObject(idx), config);
            } catch (JSONException e) {
                test = null;
                ApptimizeLogger.debug(TAG, STRINGS[0]);
            }

            if (test == null) {
                test = ValueFactory.create(JsonObjectWrapper.wrap(variants.getJSONObject(idx)));
            }

            if (test != null) {
                tests.add(test);
            }

            ++idx;
            if (stopAfterFirst) {
                break;
            }
        }

        return tests;
    }

    /**
     * Returns null for a null state or a serialization failure, so callers check for null instead
     * of catching.
     */
    public static synchronized String toJsonString(ExperimentState state) {
        if (state == null) {
            return null;
        } else {
            try {
                return state.toJson().toString();
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Malformed JSON, a missing part or a mismatched id all yield null rather than an exception.
     */
    public static synchronized ExperimentState parse(String json, AppConfig config) {
        try {
            return fromJson(new JSONObject(json), config);
        } catch (JSONException e) {
            return null;
        }
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(STRINGS[8], this.variantsToJson());
        json.put(STRINGS[7], this.testsToJson());
        json.put(STRINGS[6], this.version);
        return json;
    }

    private synchronized JSONObject variantsToJson() throws JSONException {
        boolean stopAfterFirst = DebugFlags.active;
        JSONObject variantsJson = new JSONObject();

        for (Map.Entry<Long, Value> entry : this.variantsById.entrySet()) {
            // Map keys are written as decimal strings, so 42L becomes "42", the form that
            // parseVariantsById parses back.
            variantsJson.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
            if (stopAfterFirst) {
                break;
            }
        }

        return variantsJson;
    }

    private synchronized JSONArray testsToJson() throws JSONException {
        boolean stopAfterFirst = DebugFlags.active;
        JSONArray testsJson = new JSONArray();

        // Iterating in list order keeps the tests in the same order in the array.
        for (Value test : this.tests) {
            testsJson.put(test.toJson());
            if (stopAfterFirst) {
                break;
            }
        }

        return testsJson;
    }

    /**
     * Read-only list; calls that try to modify it throw UnsupportedOperationException.
     */
    public List<Value> getTests() {
        return this.tests;
    }

    public long getVersion() {
        return this.version;
    }

    static {
        STRINGS = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
        TAG = ExperimentState.class.getSimpleName();
    }

    // Decodes an XOR-encoded string literal.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int key;
            // The key is chosen by index mod 5, so index 6 uses 124.
            switch (index % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
