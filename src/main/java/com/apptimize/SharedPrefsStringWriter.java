package com.apptimize;

import android.content.SharedPreferences;

/**
 * Writes a string to SharedPreferences.
 */
class SharedPrefsStringWriter implements PreferenceEditor {

    final PreferenceStore owner;
    final String key;
    final String value;

    SharedPrefsStringWriter(PreferenceStore owner, String key, String value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public void writeTo(SharedPreferences prefs,
                        SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
