/*
 * Stores the last-active timestamp in a volatile field. Resumes are fed in through
 * LastActiveTimeListener, which is registered by attach, and the other two triggers call their
 * methods directly.
 */
package com.apptimize;

import android.content.Context;

// Keeps the time the app was last active: an activity resumed or changed, or the app went to the background.
class LifecycleTracker {
    final Context context;
    /**
     * Stays 0 until the first update. volatile lets readers on other threads see the latest write.
     */
    private volatile long lastActiveTime;

    LifecycleTracker(Context context) {
        this.context = context;
    }

    void attach(ListenerFactory factory) {
        // The factory receives a listener that writes into this tracker on every resume.
        factory.create(new LastActiveTimeListener(this));
    }

    void setLastActiveTime(long time) {
        lastActiveTime = time;
    }

    long getLastActiveTime() {
        return lastActiveTime;
    }

    void onActivityChange() {
        // Uses the same epoch-millisecond clock as the Calendar time in LastActiveTimeListener, so
        // all updates are comparable.
        setLastActiveTime(System.currentTimeMillis());
    }

    void onBackground() {
        setLastActiveTime(System.currentTimeMillis());
    }
}
