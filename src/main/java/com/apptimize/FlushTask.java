package com.apptimize;

// Posted by flushQueue(): waits until the dispatcher's handler thread has run everything before it.
class FlushTask implements Runnable {
    final EventDispatcher2 dispatcher;

    FlushTask(EventDispatcher2 dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        EventDispatcher2.callEnsureHandler(dispatcher);
    }
}
