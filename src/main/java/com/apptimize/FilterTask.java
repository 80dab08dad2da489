package com.apptimize;

import java.util.Set;

class FilterTask implements Runnable {
    final EventDispatcher2 dispatcher;
    final Set<EventKey> allowed;

    FilterTask(EventDispatcher2 dispatcher, Set<EventKey> allowed) {
        this.dispatcher = dispatcher;
        this.allowed = allowed;
    }

    @Override
    public void run() {
        EventDispatcher2.callReplayQueued(dispatcher, allowed);
    }
}
