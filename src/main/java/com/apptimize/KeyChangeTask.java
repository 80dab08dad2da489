package com.apptimize;

class KeyChangeTask implements Runnable {
    final EventDispatcher2 dispatcher;
    final String key;

    KeyChangeTask(EventDispatcher2 dispatcher, String key) {
        this.dispatcher = dispatcher;
        this.key = key;
    }

    @Override
    public void run() {
        EventDispatcher2.callRecordKey(dispatcher, key);
    }
}
