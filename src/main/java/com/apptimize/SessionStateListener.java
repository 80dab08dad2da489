/*
 * A single callback: on each state change it asks the controller whether it is connected and, only
 * then, has it send its variables.
 */
package com.apptimize;

// Told by the session state when it changed: a connected dashboard gets the variables again.
class SessionStateListener {
    final SyncController controller;

    SessionStateListener(SyncController controller) {
        this.controller = controller;
    }

    void onStateChanged() {
        if (controller.isConnected()) {
            controller.sendVariables();
        }
    }
}
