/*
 * A ChangeEvent built straight from a JSON object, adding nothing.
 */
package com.apptimize;

import org.json.JSONObject;

// A change described by the whole change-list object (when it carries both of its object keys).
public class ObjectChangeEvent extends ChangeEvent {
    public ObjectChangeEvent(JSONObject json) {
        super(json);
    }
}
