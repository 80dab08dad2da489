/*
 * A Runnable that, when run, passes its dispatcher and allowed key set to
 * EventPipeline.callReplayQueued.
 */
package com.apptimize;

import java.util.Set;

class FilterTask implements Runnable {
    final EventPipeline dispatcher;
    final Set<EventKey> allowed;

    FilterTask(EventPipeline dispatcher, Set<EventKey> allowed) {
        this.dispatcher = dispatcher;
        this.allowed = allowed;
    }

    @Override
    public void run() {
        EventPipeline.callReplayQueued(dispatcher, allowed);
    }
}
