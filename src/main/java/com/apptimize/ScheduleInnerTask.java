/*
 * Opens the event database held by the given ScheduleTask when run.
 */
package com.apptimize;

class ScheduleInnerTask extends AsyncTask {

  final ScheduleTask task;

  ScheduleInnerTask(ScheduleTask task0) {
    task = task0;

  }

  @Override
  public void run() {
    task.database.openDatabase();

  }

}
