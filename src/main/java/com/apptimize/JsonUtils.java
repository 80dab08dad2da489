/*
 * Converts between org.json trees and plain Java collections in both directions. convertValue,
 * jsonArrayToList and jsonObjectToMap recurse into one another to turn JSONArray into ArrayList,
 * JSONObject into HashMap, Integer into Long and JSONObject.NULL into null; mapToJson,
 * collectionToJsonArray and toJsonValue recurse the other way. The typed-map helpers copy only
 * top-level values of the requested class, without conversion. jsonEquals normalizes both sides
 * through convertValue before handing them to MapUtils.equalValues.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private static final String nullKeyMessage;

    static {
        // Message for the NullPointerException that mapToJson throws on a null key.
        nullKeyMessage = decode("");
    }

    // Decodes an XOR-encoded string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The key repeats every five characters, so indices 0, 5 and 10 share one key; XOR with
        // the same key reverses itself.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Only Integer is widened, so an Integer 7 becomes Long 7L and equals a Long 7L by
     * Long.equals; any value not matched below passes through unchanged.
     */
    public static Object convertValue(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            return jsonArrayToList((JSONArray) value);
        } else if (value instanceof JSONObject) {
            return jsonObjectToMap((JSONObject) value);
        } else if (value instanceof Integer) {
            return Long.valueOf(((Integer) value).longValue());
        } else if (JSONObject.NULL.equals(value)) {
            return null;
        } else {
            return value;
        }
    }

    public static List<Object> jsonArrayToList(JSONArray jsonArray) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(convertValue(jsonArray.get(i)));
        }
        return list;
    }

    public static Map<Object, Object> jsonObjectToMap(JSONObject jsonObject) throws JSONException {
        Map<Object, Object> map = new HashMap<>();
        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext();) {
            String key = keys.next();
            // Keys whose value is JSONObject.NULL are kept and map to null after conversion; the
            // result is a new HashMap, so key order is not preserved.
            if (key != null && jsonObject.get(key) != null) {
                final Object converted = convertValue(jsonObject.get(key));
                map.put(key, converted);
            }
        }
        return map;
    }

    public static Map<String, Object> jsonObjectToStringMap(JSONObject jsonObject) throws JSONException {
        return jsonObjectToTypedMap(jsonObject, Object.class);
    }

    public static <T> Map<String, T> jsonObjectToTypedMap(JSONObject jsonObject, Class<T> type) throws JSONException {
        Map<String, T> map = new HashMap<>();
        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            // Values not of the requested class are skipped without error, and matching ones are
            // stored as they are, so nested JSONObject or JSONArray values stay org.json types.
            if (type.isInstance(value)) {
                map.put(key, type.cast(value));
            }
        }
        return map;
    }

    /**
     * A missing key gives an empty mutable map; a present key whose value is not an object makes
     * getJSONObject throw JSONException.
     */
    public static <T> Map<String, T> getTypedMap(String key, JSONObject fromObject, Class<T> type) throws JSONException {
        if (!fromObject.has(key)) {
            return new HashMap<>();
        }
        JSONObject map = fromObject.getJSONObject(key);
        return jsonObjectToTypedMap(map, type);
    }

    public static JSONObject mapToJson(Map<?, ?> map) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are cast to String, so a map with any other key type fails here with
            // ClassCastException.
            String key = (String) entry.getKey();
            if (key == null) {
                throw new NullPointerException(nullKeyMessage);
            }
            jsonObject.put(key, toJsonValue(entry.getValue()));
        }
        return jsonObject;
    }

    public static JSONArray collectionToJsonArray(Collection<Object> collection) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Object item : collection) {
            jsonArray.put(toJsonValue(item));
        }
        return jsonArray;
    }

    /**
     * Nested collections and maps are converted depth-first; any other value, null included, goes
     * to put unchanged.
     */
    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Collection) {
            return collectionToJsonArray((Collection<Object>) value);
        } else if (value instanceof Map) {
            return mapToJson((Map<?, ?>) value);
        } else {
            return value;
        }
    }

    /**
     * A JSONArray holding Integer 1 and a List holding Long 1L both reach the comparison as lists
     * of Long.
     */
    public static boolean jsonEquals(Object o1, Object o2) throws JSONException {
        Object left = convertValue(o1);
        Object right = convertValue(o2);
        return MapUtils.equalValues(left, right);
    }
}
