/*
 * A preference edit that creates the stored key on first use and reports it back.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

// Reads the stored key inside the edit, creates and stores one when there is none, and hands it back.
class KeyReferenceEdit implements PreferenceEditor {
    final AtomicReference<String> result;

    KeyReferenceEdit(AtomicReference<String> result) {
        this.result = result;
    }

    @Override
    public void edit(SharedPreferences preferences, SharedPreferences.Editor editor) {
        // The read comes from the current preferences, not from pending edits in the editor.
        String key = preferences.getString(AppUtils.strings[39], null);
        if (key == null) {
            // A random UUID is made only when no key is stored, so later runs keep returning the
            // same key.
            key = UUID.randomUUID().toString();
            editor.putString(AppUtils.strings[39], key);
        }
        // The result is set in both branches. The AtomicReference lets the caller read it after
        // the edit has run, possibly on another thread.
        result.set(key);
    }
}
