/*
 * Built from JSON exactly like its ChangeEvent parent, with no state of its own.
 */
package com.apptimize;

import org.json.JSONObject;

// A change that counts a goal (conversion) when its trigger fires.
public class ConversionEvent extends ChangeEvent {
    public ConversionEvent(JSONObject json) {
        super(json);
    }
}
