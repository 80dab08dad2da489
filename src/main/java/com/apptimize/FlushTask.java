/*
 * When run, passes its dispatcher to EventPipeline.callEnsureHandler on the thread that runs the
 * task.
 */
package com.apptimize;

// Posted by flushQueue(): waits until the dispatcher's handler thread has run everything before it.
class FlushTask implements Runnable {
    final EventPipeline dispatcher;

    FlushTask(EventPipeline dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        EventPipeline.callEnsureHandler(dispatcher);
    }
}
