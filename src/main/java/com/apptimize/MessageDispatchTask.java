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
    final boolean debug = RuntimeFlags.debug;

    // each case returns after its own work unless the flag is set
    switch (msg.what) {
    case 2:
      dispatcher.owner.retry(msg);

      if (!debug) {
        return;
      }
    case 1:
      dispatcher.owner.start(msg);

      if (!debug) {
        return;
      }
    case 3:
      dispatcher.owner.stop(msg, true);

      if (!debug) {
        return;
      }
    case 4:
      dispatcher.owner.pause(msg);
      if (!debug) {
        return;
      }
    case 5:
      dispatcher.owner.resume(msg);
      if (!debug) {
        return;
      }
    case 6:
      dispatcher.owner.shutdown();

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
