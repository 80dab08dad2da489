/*
 * Wraps one SharedPreferences file as a lazily created, process-wide singleton. The file is named
 * after this class and opened from the application context. Reads fall back to the caller's
 * default when the stored value has another type. Writes go through edit, which builds a
 * PrefsModifyTask and runs it on the calling thread.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

// The SDK's SharedPreferences: typed reads and committed writes, finished before returning.
class PreferencesStore {
    private static PreferencesStore instance;

    static synchronized void initialize(AppConfig config) {
        getInstance();
    }

    /**
     * Synchronized, so two threads racing on the first call still end up sharing one instance.
     */
    static synchronized PreferencesStore getInstance() {
        if (instance == null) {
            instance = new PreferencesStore();
        }
        return instance;
    }

    /**
     * Going through the application context means every caller reaches the same file, whichever
     * context it passes.
     */
    SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PreferencesStore.class.getName(), Context.MODE_PRIVATE);
    }

    void edit(Context context, PreferenceEditor editor) {
        new PrefsModifyTask(this, context, editor).run();
    }

    String getString(Context context, String key, String defValue) {
        AtomicReference<Object> value = new AtomicReference<>();
        try {
            new GetStringPrefTask(this, value, context, key, defValue).run();
        } catch (ClassCastException e) { // the key holds another type
            return defValue;
        }
        return (String) value.get();
    }

    void putString(Context context, String key, String value) {
        edit(context, new SharedPrefsStringWriter(this, key, value));
    }

    boolean getBoolean(Context context, String key, boolean defValue) {
        try {
            return getPrefs(context).getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    void putBoolean(Context context, String key, boolean value) {
        edit(context, (prefs, editor) -> editor.putBoolean(key, value));
    }

    Date getDate(Context context, String key, Date defValue) {
        AtomicReference<Object> value = new AtomicReference<>();
        try {
            // Long.MIN_VALUE is the default and marks a missing key. A date saved at exactly that
            // millisecond therefore reads back as defValue rather than as a Date.
            new GetLongPrefTask(this, value, context, key, Long.MIN_VALUE).run();
        } catch (ClassCastException e) {
            return defValue;
        }
        long time = (Long) value.get();
        return time == Long.MIN_VALUE ? defValue : new Date(time);
    }

    void putDate(Context context, String key, Date value) {
        edit(context, (prefs, editor) -> editor.putLong(key, value.getTime()));
    }
}
