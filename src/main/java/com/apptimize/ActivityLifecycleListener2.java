package com.apptimize;

import android.app.Activity;

import java.util.Calendar;

class ActivityLifecycleListener2 implements ActivityCallbacks {
    final LifecycleTracker tracker;

    private ActivityLifecycleListener2(LifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.tracker.setLastActiveTime(Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

}
