/*
 * A change event that is told apart from others by the presence of a screen key.
 */
package com.apptimize;

import org.json.JSONObject;

// The optional first entry of a change list naming the screen the changes apply to; built with null when absent.
public class LeadingChangeEvent extends ChangeEvent {
    // JSON key: screen.
    private static final String SCREEN_KEY = "screen";

    public LeadingChangeEvent(JSONObject json) {
        super(json);
    }

    static boolean accepts(JSONObject json) {
        // Null input and objects without the key are both rejected.
        return json != null && json.has(SCREEN_KEY);
    }
}
