/*
 * Async task that, when run, asks the settings store to save.
 */
package com.apptimize;

class SaveTask extends AsyncTask {
    final SettingsStore store;

    SaveTask(SettingsStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.save();
    }
}
