/*
 * Builds one seed part from JSON: a "text" value gives a StringCondition holding that text, and a
 * missing "text" gives a BinaryCondition.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A seed part of a RuleSet's bucket hash: a fixed text, or the context id (BinaryCondition).
public abstract class Condition {
    public static Condition fromJson(JSONObject json) {
        String text = json.optString("text", null);
        return text == null ? new BinaryCondition() : new StringCondition(text);
    }

    public abstract JSONObject toJson() throws JSONException;
}
