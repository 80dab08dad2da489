/*
 * Contract for collecting activity lifecycle events and dispatching them to a given HookListener.
 */
package com.apptimize;

interface EventListener {
    void addEvent(ActivityLifecycleEvent event);

    void dispatch(HookListener listener);
}
