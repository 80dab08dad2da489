/*
 * A Condition holding one fixed text; its JSON form is a new object with a single "text" entry.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class StringCondition extends Condition {
    private final String text;

    public StringCondition(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("text", text);
    }
}
