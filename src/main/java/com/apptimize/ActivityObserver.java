/*
 * A listener factory that also registers ActivityCallbacks and reports whether an activity is
 * resumed.
 */
package com.apptimize;

interface ActivityObserver extends ListenerFactory {
    void addListener(ActivityCallbacks listener);

    boolean isResumed();
}
