/*
 * An Android Handler on the given looper that handles each message at once, on that looper's
 * thread, through a new ControlMessageTask.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Receives the hub's replies for a ServiceMessenger; each one is run as a ControlMessageTask.
class MessageHandler extends Handler {
    final ServiceMessenger messenger;

    MessageHandler(ServiceMessenger messenger, Looper looper) {
        super(looper);
        this.messenger = messenger;
    }

    @Override
    public void handleMessage(Message msg) {
        new ControlMessageTask(this, msg).run();
    }

    /**
     * Lets ControlMessageTask fall back to Handler's own handleMessage, skipping the override so
     * it does not loop into a new task.
     */
    static void dispatchUnknown(MessageHandler handler, Message msg) {
        handler.handleUnknown(msg);
    }

    private void handleUnknown(Message msg) {
        super.handleMessage(msg);
    }
}
