package com.apptimize;

// A lifecycle callback as registered through a ListenerFactory.
interface LifecycleListener extends ActivityCallbacks {
}
