/*
 * A runnable whose only effect is to count a latch down once, so a thread waiting on that latch
 * can continue after this task has run.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class PostedLatchTask implements Runnable {
    final EventPipeline dispatcher;
    final CountDownLatch latch;

    PostedLatchTask(EventPipeline dispatcher, CountDownLatch latch) {
        this.dispatcher = dispatcher;
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
