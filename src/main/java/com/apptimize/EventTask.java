package com.apptimize;

class EventTask implements Runnable {
    final EventDispatcher2 dispatcher;
    final BaseBuilder<?, ?> event;
    final EventFlag flag;

    EventTask(EventDispatcher2 dispatcher, BaseBuilder<?, ?> event, EventFlag flag) {
        this.dispatcher = dispatcher;
        this.event = event;
        this.flag = flag;
    }

    @Override
    public void run() {
        EventDispatcher2.callHandleEvent(dispatcher, event, flag);
    }
}
