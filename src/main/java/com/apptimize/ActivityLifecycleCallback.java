/*
 * Subclasses supply onActivity; describe returns the concrete subclass's simple class name.
 */
package com.apptimize;

import android.app.Activity;

// Work to run against an Activity once it is available.
abstract class ActivityLifecycleCallback {
    public abstract void onActivity(Activity activity);

    String describe() {
        return getClass().getSimpleName();
    }
}
