/*
 * Runs on the worker's thread, records that thread and its id in the worker, releases the latch,
 * then enters the worker's loop.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ThreadStartTask extends AsyncTask {

  final Worker worker;

  final CountDownLatch threadConditionLatch;

  ThreadStartTask(Worker worker0,
      CountDownLatch threadConditionLatch0) {
    worker = worker0;
    threadConditionLatch = threadConditionLatch0;

  }

  @Override
  public void run() {
    worker.thread = Thread.currentThread();
    worker.threadId = worker.thread.getId();

    // signal that the thread fields are set
    threadConditionLatch.countDown();

    worker.loop();

  }

}
