/*
 * Change listener that first applies each change to the shared session state. When options are
 * enabled and a callback is set, it then hands the change and the execution counts to a background
 * notification task.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

class SnapshotListener implements ChangeListener
{
  final SessionState sessionState;

  SnapshotListener(SessionState sessionState)
  {
    this.sessionState = sessionState;
  }


  @Override
  public void onChange(int lastAppliedLogMessageSeq,
                       ExperimentState experimentState,
                       ExperimentSet experimentSet,
                       Map<Integer, Integer> experimentActionExecutionCounts)
  {
    sessionState.applyChange(lastAppliedLogMessageSeq, experimentState, experimentSet);

    if (sessionState.settings.getOptions().isEnabled() && sessionState.callback != null)
    {
      Map<Integer, Integer> counts = experimentActionExecutionCounts;
      // Unless the session uses the provided counts, an unmodifiable view of the session's own
      // counts replaces them; that view still shows later changes to the map.
      synchronized (this) {
        if (!sessionState.usesProvidedCounts()) {
          counts = Collections.unmodifiableMap(sessionState.executionCounts);
        }
      }

      TaskExecutors.background.submit(new ChangeNotificationTask(this, experimentState, experimentSet, counts));
    }
  }

}
