/*
 * Runs a thread that prepares an Android Looper and then loops; getLooper blocks on a one-shot
 * latch until run has published the looper, or returns null if interrupted.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

class LooperThread extends Thread {
    final EventPipeline dispatcher;
    private Looper looper;
    private CountDownLatch readyLatch = new CountDownLatch(1);

    LooperThread(EventPipeline dispatcher) {
        this.dispatcher = dispatcher;
    }

    static LooperThread create() {
        LooperThread thread = new LooperThread(null);
        thread.start();
        return thread;
    }

    public Looper getLooper() {
        try {
            readyLatch.await(); // Wait until the looper is created
        } catch (InterruptedException e) {
            return null;
        }
        return looper;
    }

    @Override
    public void run() {
        Looper.prepare();
        looper = Looper.myLooper();
        // Counting down only after assigning looper makes it visible to getLooper callers, because
        // Looper.loop below does not return while the loop runs.
        readyLatch.countDown();
        Looper.loop();
    }
}
