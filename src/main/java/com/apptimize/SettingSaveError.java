/*
 * Built as a map so it can be reported directly. The constructor fills two entries: the setting's
 * key, obtained through ReferenceHolder's listener holder, and the exception's message.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

// Report data for a setting that could not be saved: its key and the error message.
final class SettingSaveError extends HashMap<String, Object> {
    private static final String[] keys = {"", ""};

    SettingSaveError(SettingsStore store, ReferenceHolder<?> setting, JSONException error) {
        put(keys[0], ReferenceHolder.getListenerHolder(setting).getKey());
        put(keys[1], error.getMessage());
    }
}
