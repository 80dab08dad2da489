/*
 * Forwards activity lifecycle callbacks to a shared SessionState and ignores them once its
 * shutdown flag is set. Start and resume record an activity change. Resume also refreshes, unless
 * explicit-only mode is on and the activity is not explicitly enabled. Stop records backgrounding,
 * saves results, then runs the session's background handling.
 */
package com.apptimize;

import android.app.Activity;

class PageLifecycleListener implements ActivityCallbacks
{
    final SessionState sessionState;
    
    PageLifecycleListener(final SessionState sessionState) {
        this.sessionState = sessionState;
    }
    
    @Override
    public void onStart(final Activity activity) {
        if (this.sessionState.shutdown.get()) {
            return;
        }
        this.sessionState.activityTracker.onActivityChange();
    }
    
    @Override
    public void onResume(final Activity activity) {
        if (this.sessionState.shutdown.get()) {
            return;
        }
        this.sessionState.activityTracker.onActivityChange();
        if (this.sessionState.explicitActivitiesOnly && !AppUtils.isExplicitlyEnabled(activity)) {
            return;
        }
        this.sessionState.refresh(RefreshTrigger.ACTIVITY_RESUMED);
    }
    
    @Override
    public void onStop() {
        if (this.sessionState.shutdown.get()) {
            return;
        }
        this.sessionState.activityTracker.onBackground();
        this.sessionState.resultStore.save();
        this.sessionState.handleBackground();
    }
}
