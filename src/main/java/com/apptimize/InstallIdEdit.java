/*
 * A preference edit that writes its single string value under one fixed key.
 */
package com.apptimize;

import android.content.SharedPreferences;

// Stores the value that getStoredInstallId reads back.
class InstallIdEdit implements PreferenceEditor {
    final String value;

    InstallIdEdit(String value) {
        this.value = value;
    }

    @Override
    public void edit(SharedPreferences preferences, SharedPreferences.Editor editor) {
        // Only adds the value to the editor. Committing or applying the change is up to whoever
        // runs the edit.
        editor.putString(AppUtils.strings[8], value);
    }
}
