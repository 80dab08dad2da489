/*
 * Single-method callback that gets the current preferences for reading and the open editor for
 * writing.
 */
package com.apptimize;

import android.content.SharedPreferences;

// One change made inside a SharedPreferences edit (committed by PrefsModifyTask).
interface PreferenceEditor {
    void edit(SharedPreferences preferences, SharedPreferences.Editor editor);
}
