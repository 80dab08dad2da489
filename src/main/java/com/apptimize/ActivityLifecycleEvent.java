package com.apptimize;

// An activity-lifecycle event collected by EventCollector.
interface ActivityLifecycleEvent {
}
