/*
 * Implementations supply a key and a typed value; getValue may throw JSONException, and
 * shouldClear is a separate yes-or-no query.
 */
package com.apptimize;

import org.json.JSONException;

// One persisted setting: its key, and the value SettingsStore loads into it and saves from it.
interface SettingCallback<T> {
    String getKey();

    void setValue(T value);

    T getValue() throws JSONException;

    boolean shouldClear();
}
