/*
 * Carries one event and its flag, as posted by EventPipeline.onEvent; run() hands both to
 * handleEvent on the dispatcher's thread.
 */
package com.apptimize;

class EventTask implements Runnable {
    final EventPipeline dispatcher;
    final BaseBuilder<?, ?> event;
    final EventFlag flag;

    EventTask(EventPipeline dispatcher, BaseBuilder<?, ?> event, EventFlag flag) {
        this.dispatcher = dispatcher;
        this.event = event;
        this.flag = flag;
    }

    @Override
    public void run() {
        EventPipeline.callHandleEvent(dispatcher, event, flag);
    }
}
