package com.apptimize;

import android.app.Activity;

import java.util.Calendar;

class ActivityLifecycleListener2 implements ActivityCallbacks {
    final LifecycleTracker tracker;

    ActivityLifecycleListener2(LifecycleTracker tracker) {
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
