/*
 * Hands each received command straight to the controller's handleCommand, together with the
 * controller's current config, and keeps no state besides the controller.
 */
package com.apptimize;

import org.json.JSONObject;

// Takes each command the dashboard sends to the sync controller.
class TransportCallback {
    final SyncController controller;

    TransportCallback(SyncController controller) {
        this.controller = controller;
    }

    void onCommand(JSONObject command) {
        controller.handleCommand(command, controller.config);
    }
}
