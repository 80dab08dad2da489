/*
 * onPause runs every registered listener in order on the caller's thread; the copy-on-write list
 * lets listeners be added or removed while it iterates.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Tells the registered parts that the dashboard started taking messages ("go" command).
class PauseHandler {
    static final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    static void onPause() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
