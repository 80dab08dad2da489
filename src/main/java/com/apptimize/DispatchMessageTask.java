/*
 * Wraps a ServiceMessenger and a Message so that sending the message can be queued and run later
 * as a task.
 */
package com.apptimize;

import android.os.Message;

class DispatchMessageTask extends AsyncTask {

  final ServiceMessenger messenger;

  final Message msg;

  DispatchMessageTask(ServiceMessenger messenger0, Message msg0) {
    messenger = messenger0;
    msg = msg0;

  }

  @Override
  public void run() {
    messenger.sendMessage(msg);

  }

}
