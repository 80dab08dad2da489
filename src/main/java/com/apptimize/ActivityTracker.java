/*
 * Turns per-activity visibility into app-level foreground and background callbacks for registered
 * listeners. trackActivity and untrackActivity maintain a weakly held set of visible activities.
 * The first activity added moves the state to ACTIVE through dispatchVisible, and removing the
 * last one marks it PENDING and schedules delayedTask. notifyBackground then moves PENDING to IDLE
 * and fires onStop, unless an activity reappeared and reset the state to ACTIVE. The state and the
 * set are guarded by this object's monitor, while listener callbacks run outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker implements ActivityObserver {
    private static final String TAG;
    private static final String[] stringTable;

    // Decodes the string table: every character is XORed with a five-value key.
    static {
        String[] strings = new String[2];
        for (int i = 0; i < strings.length; i++) {
            String chars = "";
            char[] chars_array = chars.toCharArray();
            int j = 0;
            if (chars_array.length > 0) do {
                int xor_key;
                switch(j % 5) {
                    case 0:
                        xor_key = 35;
                        break;
                    case 1:
                        xor_key = 21;
                        break;
                    case 2:
                        xor_key = 42;
                        break;
                    case 3:
                        xor_key = 11;
                        break;
                    default:
                        xor_key = 101;
                }
                chars_array[j] = (char)(chars_array[j]^xor_key);
                j++;
            } while(j < chars_array.length);
            strings[i] = new String(chars_array).intern();
        }
        stringTable = strings;
        TAG = ActivityTracker.class.getSimpleName();
    }

    private final StateStore stateStore;

    /**
     * Copy-on-write list, so the notify loops can iterate outside the lock while create adds
     * entries concurrently without a ConcurrentModificationException.
     */
    private List<ActivityCallbacks> listeners;
    /**
     * Backed by a WeakHashMap, so an activity that is garbage collected drops out of the set even
     * if untrackActivity was never called for it.
     */
    private Set<Activity> visibleActivities;
    private Scheduler delayedTask;
    /**
     * IDLE means background and ACTIVE means some activity is visible; PENDING means the last one
     * just went away and onStop is waiting on delayedTask.
     */
    private LifecycleState state;

    public ActivityTracker(EventListener listener, AppConfig cfg, StateStore stateStore) {
        int i = Counters.count;
        this.listeners = new CopyOnWriteArrayList<>();
        this.visibleActivities = Collections.newSetFromMap(new WeakHashMap<>());
        this.delayedTask = cfg.getSchedulerFactory().create(new BackgroundNotifyTask(this));
        this.state = LifecycleState.IDLE;
        this.stateStore = stateStore;
        if (listener != null) {
            listener.addEvent(new ApplicationCallbacks(this, null));
        }
        if (FlowSwitch.value != 0) {
            i++;
            Counters.count = i;
        }
    }

    @Override
    public void addListener(ActivityCallbacks listener) {
        create(listener);
    }

    @Override
    public LifecycleListener create(ActivityCallbacks delegate) {
        // Each delegate is wrapped together with stateStore, and the wrapper is what gets stored
        // and notified; addListener discards the returned handle.
        GuardedLifecycleCallback entry = new GuardedLifecycleCallback(this.stateStore, delegate);
        this.listeners.add(entry);
        return entry;
    }

    @Override
    public synchronized boolean isResumed() {
        // PENDING also counts as resumed, so the short grace period after the last activity hides
        // does not report background.
        return this.state != LifecycleState.IDLE;
    }

    final void notifyBackground() {
        int i = Counters.count;
        boolean shouldMaybeNotifyListeners = false;
        synchronized (this) {
            // Only a pending transition leads to onStop; if dispatchVisible has meanwhile reset
            // the state to ACTIVE, this call changes nothing.
            if (this.state == LifecycleState.PENDING) {
                this.state = LifecycleState.IDLE;
                shouldMaybeNotifyListeners = true;
                if(i != 0) return;
            }
        }
        if (shouldMaybeNotifyListeners) {
            Iterator it = this.listeners.iterator();
            do {
                if (!it.hasNext()) {
                    return;
                }
                ((ActivityCallbacks) it.next()).onStop();
            } while (i == 0);
        }
    }

    private synchronized void scheduleBackground() {
        // A transition that is already pending or done only logs a warning and keeps the existing
        // schedule.
        if (this.state == LifecycleState.PENDING || this.state == LifecycleState.IDLE) {
            ApptimizeLogger.warningRemote(TAG, stringTable[0]);
            return;
        }

        this.state = LifecycleState.PENDING;
        // Move to idle only after a short delay without visible activities.
        this.delayedTask.schedule(600L);
    }

    private void dispatchVisible(Activity activity) {
        boolean shouldMaybeNotifyListeners = false;
        int i = Counters.count;
        synchronized (this) {
            // From IDLE it sets ACTIVE and notifies onStart; from PENDING it only sets ACTIVE, so
            // the scheduled background step finds nothing to do; ACTIVE only logs a warning.
            switch (this.state) {
                case ACTIVE:
                    ApptimizeLogger.warningRemote(TAG, stringTable[1]);
                    if (i == 0) break;
                    // fall through
                case PENDING:
                    this.state = LifecycleState.ACTIVE;
                    if (i == 0) break;
                    // fall through
                case IDLE:
                    this.state = LifecycleState.ACTIVE;
                    shouldMaybeNotifyListeners = true;
                    break;
                default:
                    break;
            }
        }
        if (shouldMaybeNotifyListeners) {
            Iterator it = this.listeners.iterator();
            do {
                if (!it.hasNext()) {
                    return;
                }
                ((ActivityCallbacks) it.next()).onStart(activity);
            } while (i == 0);
        }
    }

    final void trackActivity(Activity activity) {
        boolean showing = false;
        synchronized (this) {
            // Only the step from an empty set dispatches, so switching between activities does not
            // fire onStart again.
            if (this.visibleActivities.isEmpty()) {
                showing = true;
            }
            this.visibleActivities.add(activity);
        }
        if (showing) {
            dispatchVisible(activity);
        }
    }

    final void notifyResumed(Activity activity) {
        for (ActivityCallbacks listener : this.listeners) {
            listener.onResume(activity);
        }
    }

    final void untrackActivity(Activity activity) {
        boolean hiding = false;
        synchronized (this) {
            // Unknown or already collected activities are ignored, so a stray stop cannot schedule
            // a background transition.
            if (!this.visibleActivities.contains(activity)) {
                return;
            }
            this.visibleActivities.remove(activity);
            hiding = this.visibleActivities.isEmpty();
        }
        if (hiding) {
            scheduleBackground();
        }
    }
}
