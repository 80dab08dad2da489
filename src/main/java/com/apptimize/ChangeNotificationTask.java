/*
 * Runnable that passes a processed result, made of experiment state, experiment set and counts, to
 * the session's change callback.
 */
package com.apptimize;

import java.util.Map;

// Tells the app's callback about a processed result, off the SDK thread.
class ChangeNotificationTask implements Runnable {
    final SnapshotListener listener;
    private final ExperimentState experimentState;
    private final ExperimentSet experimentSet;
    private final Map<Integer, Integer> counts;

    ChangeNotificationTask(SnapshotListener listener, ExperimentState experimentState, ExperimentSet experimentSet, Map<Integer, Integer> counts) {
        this.listener = listener;
        this.experimentState = experimentState;
        this.experimentSet = experimentSet;
        this.counts = counts;
    }

    @Override
    public void run() {
        // The callback and the request id are read when the task runs, not when it is built, so a
        // callback set or cleared after posting is honoured; with no callback, nothing happens.
        final ChangeListener callback = listener.sessionState.callback;
        if (callback != null) {
            callback.onChange(listener.sessionState.getLastRequestId(), experimentState, experimentSet, counts);
        }
    }
}
