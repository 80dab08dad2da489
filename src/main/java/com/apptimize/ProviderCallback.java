/*
 * Lets several providers report into one shared latch and flag. Each completion counts the latch
 * down once. Any failure clears the shared success flag, and no later success sets it back.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

// Answer of one StateProvider to ChangeProcessor.awaitProviders.
class ProviderCallback {
    final ChangeProcessor processor;
    private final CountDownLatch latch;
    private final AtomicBoolean success;

    ProviderCallback(ChangeProcessor processor, CountDownLatch latch, AtomicBoolean success) {
        this.processor = processor;
        this.latch = latch;
        this.success = success;
    }

    void onComplete(boolean ok) {
        if (!ok) {
            success.set(false);
        }
        latch.countDown();
    }
}
