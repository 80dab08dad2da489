/*
 * A single notification method with no arguments and no result.
 */
package com.apptimize;

// Told after SettingsStore wrote its settings.
interface StorageListener {
    void onChanged();
}
