/*
 * Applies a PreferenceEditor's changes to the store's preferences and commits them before
 * returning.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class PrefsModifyTask extends AsyncTask {

  final PreferencesStore helper;

  final Context appContext;

  final PreferenceEditor modifier;

  PrefsModifyTask(PreferencesStore helper0, Context appContext0,
      PreferenceEditor modifier0) {
    helper = helper0;
    appContext = appContext0;
    modifier = modifier0;

  }

  @Override
  public void run() {
    final SharedPreferences preferences = helper.getPrefs(appContext);

    // temporarily allow disk write
    final StrictMode.ThreadPolicy oldPolicy =
        StrictMode.allowThreadDiskWrites();

    try {
      final SharedPreferences.Editor editor = preferences.edit();
      modifier.edit(preferences, editor);

      // commit writes synchronously, which is why writes are allowed here; the finally restores
      // the policy even if the modifier throws.
      editor.commit();
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }

  }

}
