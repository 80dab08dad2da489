/*
 * Carries out one control Message on the handler's messenger, chosen by msg.what: 2 schedules a
 * check, 3 processes the message, 1 signals ready, 4 and 5 tell the listener of connect and
 * disconnect, 6 marks the messenger started and calls the static disable(), and other codes go to
 * MessageHandler.dispatchUnknown.
 */
package com.apptimize;

import android.os.Message;

class ControlMessageTask extends AsyncTask {

  final MessageHandler handler;

  final Message msg;

  ControlMessageTask(MessageHandler handler0, Message msg0) {
    handler = handler0;
    msg = msg0;

  }

  @Override
  public void run() {
    // With the flag set, cases fall through: a code of 2 goes on through 3, 1, 4, 5, 6 and the
    // default, though case 4 or 5 stops there when no listener is set.
    final boolean debug = RuntimeFlags.debug;

    // each case returns after its own work unless the flag is set
    switch (msg.what) {
    case 2:
      handler.messenger.scheduleCheck(msg);

      if (!debug) {
        return;
      }
    case 3:
      handler.messenger.processMessage(msg);

      if (!debug) {
        return;
      }
    case 1:
      handler.messenger.onReady();

      if (!debug) {
        return;
      }
    case 4:
      if (handler.messenger.listener == null) {
        return;
      }

      handler.messenger.listener.onConnected();

      if (!debug) {
        return;
      }
    case 5:
      if (handler.messenger.listener == null) {
        return;
      }

      handler.messenger.listener.onDisconnected();

      if (!debug) {
        return;
      }
    case 6:
      handler.messenger.started = true;

      Apptimize.disable();

      if (!debug) {
        return;
      }

    default: {
      MessageHandler.dispatchUnknown(handler, msg);

      return;
    }

    }

  }

}
