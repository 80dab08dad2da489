/*
 * Forwards lifecycle events to a delegate only while the guarding `StateStore` is missing or not
 * yet ready. After each forwarded event it checks readiness again and calls
 * `ReadyNotifier.notifyReady` if the store has just become ready. Once ready, later events are
 * ignored.
 */
package com.apptimize;

import android.app.Activity;

class GuardedLifecycleCallback implements LifecycleListener {
    private final StateStore guard;
    private final ActivityCallbacks delegate;

    public GuardedLifecycleCallback(StateStore guard, ActivityCallbacks delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onStop() {
        // With a null guard, events are always forwarded and notification never fires.
        if(guard == null || !guard.isReady()) {
            delegate.onStop();
            // Checked after the delegate runs because handling the event may be what makes the
            // store ready.
            if(guard != null && guard.isReady()) ReadyNotifier.notifyReady();
        }
    }

    @Override
    public void onResume(Activity activity) {
        if(guard == null || !guard.isReady()) {
            delegate.onResume(activity);
            if (guard != null && guard.isReady()) ReadyNotifier.notifyReady();
        }
    }

    @Override
    public void onStart(Activity activity) {
        if(guard == null || !guard.isReady()) {
            delegate.onStart(activity);
            if (guard != null && guard.isReady()) ReadyNotifier.notifyReady();
        }
    }
}
