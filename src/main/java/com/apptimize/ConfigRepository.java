/*
 * Storage for downloaded config whose saving can be switched off through disableWrites.
 */
package com.apptimize;

// Where downloaded config is saved; the dashboard can stop the saving.
interface ConfigRepository {
    void disableWrites();
}
