package com.apptimize;

class ClearTask extends AsyncTask {

  final ActivityTracker tracker;

  ClearTask(ActivityTracker tracker0) {
    tracker = tracker0;

  }

  @Override
  public void run() {
    tracker.notifyBackground();

  }

}
