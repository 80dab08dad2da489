/*
 * Three hooks that a lifecycle tracker calls on its listeners; only onStop carries no activity.
 */
package com.apptimize;

import android.app.Activity;

// Lifecycle events as the SDK sees them: the app went to the background, an activity resumed, the app came to the foreground.
interface ActivityCallbacks {
    void onStop();

    void onResume(Activity activity);

    void onStart(Activity activity);
}
