/*
 * Holds one key and value and, when its edit callback runs, puts the value as a string on the
 * given editor; committing the editor is left to its caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Writes a string to SharedPreferences.
 */
class SharedPrefsStringWriter implements PreferenceEditor {

    final PreferencesStore owner;
    final String key;
    final String value;

    SharedPrefsStringWriter(PreferencesStore owner, String key, String value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public void edit(SharedPreferences prefs,
                        SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
