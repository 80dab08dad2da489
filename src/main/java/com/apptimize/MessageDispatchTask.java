/*
 * Routes one Message to the dispatcher's owner by msg.what: 2 handles an event, 1 a registration,
 * 3 broadcasts with true, 4 a state, 5 a state reset, 6 stops the owner, and other codes go to
 * DispatchHandler.dispatchUnknown.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends AsyncTask {

  final DispatchHandler dispatcher;

  final Message msg;

  MessageDispatchTask(DispatchHandler dispatcher, Message msg0) {
    this.dispatcher = dispatcher;
    msg = msg0;

  }

  @Override
  public void run() {
    // With the flag set no case returns, so a code of 1 also broadcasts, handles state and reset,
    // stops, and then reaches the unknown dispatch.
    final boolean debug = RuntimeFlags.debug;

    // each case returns after its own work unless the flag is set
    switch (msg.what) {
    case 2:
      dispatcher.owner.handleEvent(msg);

      if (!debug) {
        return;
      }
    case 1:
      dispatcher.owner.handleRegister(msg);

      if (!debug) {
        return;
      }
    case 3:
      dispatcher.owner.broadcast(msg, true);

      if (!debug) {
        return;
      }
    case 4:
      dispatcher.owner.handleState(msg);
      if (!debug) {
        return;
      }
    case 5:
      dispatcher.owner.handleStateReset(msg);
      if (!debug) {
        return;
      }
    case 6:
      dispatcher.owner.stop();

      if (!debug) {
        return;
      }

    default: {
      DispatchHandler.dispatchUnknown(dispatcher, msg);
      return;
    }

    }

  }

}
