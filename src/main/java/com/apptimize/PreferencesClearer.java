/*
 * PreferenceEditor that removes every entry by calling clear on the editor it is given; it doesn't
 * commit or apply the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PreferencesClearer implements PreferenceEditor {
    final PreferencesStore owner;

    PreferencesClearer(PreferencesStore owner) {
        this.owner = owner;
    }

    @Override
    public void edit(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
