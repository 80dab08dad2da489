/*
 * When run on the dispatcher's thread, blocks that thread until the latch reaches zero.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

// Holds the dispatcher thread until release() counts the latch down (start() pauses the queue).
class LatchReleaseTask implements Runnable {
    final EventPipeline dispatcher;
    final CountDownLatch latch;

    LatchReleaseTask(EventPipeline dispatcher, CountDownLatch latch) {
        this.dispatcher = dispatcher;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // On interrupt it restores the interrupt flag and returns, so the queue resumes before
            // release.
            Thread.currentThread().interrupt();
        }
    }
}
