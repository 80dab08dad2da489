/*
 * A Runnable that, when run, passes its dispatcher to EventPipeline.callLoadState.
 */
package com.apptimize;

class InitialLoadTask implements Runnable {
    final EventPipeline dispatcher;

    InitialLoadTask(EventPipeline dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        EventPipeline.callLoadState(dispatcher);
    }
}
