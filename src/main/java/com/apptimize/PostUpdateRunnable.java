/*
 * Carries one processed result and, when run, hands it to every observer registered on the
 * processor. The references are captured at construction, so each observer receives the same
 * request id, state, set and hash map.
 */
package com.apptimize;

import java.util.Map;

// Delivers one processed result to ChangeProcessor's observers.
class PostUpdateRunnable implements Runnable {
    final ChangeProcessor processor;
    private final int requestId;
    private final ExperimentState experimentState;
    private final ExperimentSet experimentSet;
    private final Map<Integer, Integer> variableHashCodes;

    PostUpdateRunnable(ChangeProcessor processor, int requestId, ExperimentState experimentState, ExperimentSet experimentSet, Map<Integer, Integer> variableHashCodes) {
        this.processor = processor;
        this.requestId = requestId;
        this.experimentState = experimentState;
        this.experimentSet = experimentSet;
        this.variableHashCodes = variableHashCodes;
    }

    @Override
    public void run() {
        // The observer collection is read when run executes, not when the task is built, so an
        // observer added in between also hears this result.
        for (ChangeListener listener : processor.observers) {
            listener.onChange(requestId, experimentState, experimentSet, variableHashCodes);
        }
    }
}
