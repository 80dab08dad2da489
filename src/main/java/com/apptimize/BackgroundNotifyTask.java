/*
 * Task that calls the tracker's notifyBackground when it runs, so that the call can be posted
 * wherever AsyncTasks run.
 */
package com.apptimize;

class BackgroundNotifyTask extends AsyncTask {

  final ActivityTracker tracker;

  BackgroundNotifyTask(ActivityTracker tracker0) {
    tracker = tracker0;

  }

  @Override
  public void run() {
    tracker.notifyBackground();

  }

}
