/*
 * Passes Android's per-activity lifecycle callbacks on to ActivityTracker, using only start,
 * resume and stop; created, paused, save-state and destroyed are ignored. It also implements
 * ActivityLifecycleEvent so it can be handed to an EventListener.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

// Feeds the Application's activity callbacks into an ActivityTracker: started/stopped = visible/hidden.
class ApplicationCallbacks implements Application.ActivityLifecycleCallbacks, ActivityLifecycleEvent {
    final ActivityTracker tracker;

    /**
     * The second argument is not stored.
     */
    ApplicationCallbacks(ActivityTracker tracker, Object unused) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.trackActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume is forwarded separately from start, so the tracker can tell a resumed activity
        // from one that is merely started.
        tracker.notifyResumed(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.untrackActivity(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
