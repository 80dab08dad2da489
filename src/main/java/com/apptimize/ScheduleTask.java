/*
 * Schedules a ScheduleInnerTask under the database's TAG, so opening the database happens in that
 * later task, not in this run.
 */
package com.apptimize;

class ScheduleTask extends AsyncTask {

  final EventDatabase database;

  ScheduleTask(EventDatabase database0) {
    database = database0;

  }

  @Override
  public void run() {
    TaskScheduler.schedule(EventDatabase.TAG,
        new ScheduleInnerTask(this));

  }

}
