/*
 * Parses text into a JSONArray.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrayParser implements JsonParser<JSONArray> {
    @Override
    public JSONArray parse(String json) throws JSONException {
        // Throws JSONException when the text is not a JSON array.
        return new JSONArray(json);
    }
}
