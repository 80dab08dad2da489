/*
 * Holds a name, the checksum carried by a message, the locally computed checksum and the
 * messenger, and when run schedules a ChecksumLogTask under the messenger's log tag to log and
 * report them.
 */
package com.apptimize;

class ChecksumMismatchTask extends AsyncTask {

  final String name;

  final long msgChecksum;

  final long myChecksum;

  final ServiceMessenger messenger;

  ChecksumMismatchTask(ServiceMessenger messenger0, String name0,
      long msgChecksum0, long myChecksum0) {
    messenger = messenger0;
    name = name0;
    msgChecksum = msgChecksum0;
    myChecksum = myChecksum0;

  }

  @Override
  public void run() {
    TaskScheduler.schedule(ServiceMessenger.logTag,
        new ChecksumLogTask(this));

  }

}
