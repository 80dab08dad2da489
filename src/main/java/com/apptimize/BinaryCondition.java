/*
 * Condition whose JSON form is always a new, empty object.
 */
package com.apptimize;

import org.json.JSONObject;

public class BinaryCondition extends Condition {
    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }
}
