/*
 * Keeps at most one PollingThread, held in an AtomicReference. start builds a thread with a 20000
 * ms interval and starts it only if no thread is installed. stop removes the installed thread,
 * then asks it to stop and interrupts it.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manages PollingThread.
 */
class PollingController {

    // Messages are stored XOR-encoded and decoded once when the class loads
    private static final String[] messages = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    static final String logTag = PollingController.class.getSimpleName();

    static final Set<String> names = new PollingExcludedClassSet();

    /**
     * The atomic slot lets start and stop race from different threads without two threads both
     * being installed.
     */
    private AtomicReference<PollingThread> threadRef = new AtomicReference<>(null);

    public PollingController() {
        ApptimizeLogger.debugLocal(logTag, messages[0]);
    }

    public void start() {
        startPolling();
    }

    public void stop() {
        stopPolling();

    }

    private void startPolling() {
        // An existing thread only triggers an error log. The compareAndSet below then fails, so
        // the new thread is built but never started.
        if (threadRef.get() != null) {
            ApptimizeLogger.error(logTag, messages[2]);
        }

        int pollInterval = 20000;
        PollingThread newThread = new PollingThread(this, pollInterval, null);
        if (threadRef.compareAndSet(null, newThread)) {
            ApptimizeLogger.debugLocal(logTag, messages[4]);
            newThread.setName(messages[3]);
            newThread.start();
        }
    }

    private void stopPolling() {
        // getAndSet empties the slot in one step. Only one of two concurrent stop calls gets the
        // thread, and a later start can install a fresh one.
        PollingThread currentThread = threadRef.getAndSet(null);
        if (currentThread != null) {
            ApptimizeLogger.debugLocal(logTag, messages[1]);
            // Both a stop request and an interrupt are sent. The interrupt cuts short any sleep or
            // wait the thread is blocked in.
            currentThread.requestStop();
            currentThread.interrupt();
        }
    }

    /* XORs each character with a five-value repeating key. */
    private static String decode(String encoded) {
        // XOR is its own inverse, so the same keys restore each character. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
