/*
 * Records the current wall-clock time in the tracker whenever an activity resumes, and ignores
 * stop and start.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Calendar;

class LastActiveTimeListener implements ActivityCallbacks {
    final LifecycleTracker tracker;

    LastActiveTimeListener(LifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onResume(Activity activity) {
        this.tracker.setLastActiveTime(Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onStart(Activity activity) {
    }

}
