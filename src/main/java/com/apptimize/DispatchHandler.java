/*
 * An Android Handler on the given looper that wraps every message in a new MessageDispatchTask and
 * runs it at once on that looper's thread.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Receives the clients' messages for the hub (MessageRelay); each one is run as a MessageDispatchTask.
class DispatchHandler extends Handler {
    final MessageRelay owner;

    DispatchHandler(MessageRelay owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        new MessageDispatchTask(this, msg).run();
    }

    /**
     * A static way into the base Handler.handleMessage, which the override in this class would
     * otherwise hide.
     */
    static void dispatchUnknown(DispatchHandler handler, Message msg) {
        handler.handleUnknown(msg);
    }

    private void handleUnknown(Message msg) {
        super.handleMessage(msg);
    }
}
