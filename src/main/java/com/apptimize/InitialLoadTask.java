package com.apptimize;

class InitialLoadTask implements Runnable {
    final EventDispatcher2 dispatcher;

    InitialLoadTask(EventDispatcher2 dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        EventDispatcher2.callLoadState(dispatcher);
    }
}
