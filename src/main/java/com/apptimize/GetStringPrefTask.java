/*
 * Reads one string preference into a shared AtomicReference, with defValue used when the key is
 * absent, so the holder of that reference can collect the result after the task runs.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class GetStringPrefTask extends AsyncTask {

  final PreferencesStore helper;

  final AtomicReference value;

  final Context appContext;

  final String key;

  final String defValue;

  GetStringPrefTask(PreferencesStore helper0, AtomicReference value0,
      Context appContext0, String key0, String defValue0) {
    helper = helper0;
    value = value0;
    appContext = appContext0;
    key = key0;
    defValue = defValue0;

  }

  @Override
  public void run() {
    // temporarily allow disk writes
    final StrictMode.ThreadPolicy oldPolicy =
        StrictMode.allowThreadDiskWrites();

    try {
      final SharedPreferences preferences = helper.getPrefs(appContext);
      value.set(preferences.getString(key, defValue));
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }

  }

}
