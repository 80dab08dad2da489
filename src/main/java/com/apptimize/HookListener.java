package com.apptimize;

// Listener registered on LifecycleHooks.
interface HookListener {
}
