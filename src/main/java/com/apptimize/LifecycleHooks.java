/*
 * Accepts hook listeners to be registered.
 */
package com.apptimize;

// Where lifecycle hook listeners are registered.
interface LifecycleHooks {
    void addListener(HookListener listener);
}
