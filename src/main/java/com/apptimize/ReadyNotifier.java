/*
 * Holds one optional callback in a volatile field; notifyReady runs it on the caller's thread, or
 * does nothing while it is unset.
 */
package com.apptimize;

// Tells the running SDK that the StateStore became ready; the start sets the action.
final class ReadyNotifier {
    static volatile Runnable action;

    static void notifyReady() {
        Runnable r = action;
        if (r != null) {
            r.run();
        }
    }
}
