/*
 * Factory that wraps an `ActivityCallbacks` delegate in a `LifecycleListener`.
 */
package com.apptimize;

public interface ListenerFactory {

    LifecycleListener create(ActivityCallbacks delegate);
}
