/*
 * Listener that appends each added lifecycle event to an in-memory list and hands hook listeners
 * on to a delegate; dispatch does nothing while the delegate is null.
 */
package com.apptimize;

import java.util.List;

public class EventCollector implements EventListener {
    private static final String TAG = EventCollector.class.getSimpleName();

    private LifecycleHooks delegate;
    private List<ActivityLifecycleEvent> events = new java.util.ArrayList<>();

    @Override
    public void addEvent(ActivityLifecycleEvent event) {
        events.add(event);
    }

    @Override
    public void dispatch(HookListener listener) {
        if (delegate != null) {
            delegate.addListener(listener);
        }
    }
}
