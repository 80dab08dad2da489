package com.apptimize;

import java.util.concurrent.CountDownLatch;

class PostedLatchTask implements Runnable {
    final EventDispatcher2 dispatcher;
    final CountDownLatch latch;

    PostedLatchTask(EventDispatcher2 dispatcher, CountDownLatch latch) {
        this.dispatcher = dispatcher;
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
