/*
 * Calls the worker's process method once each time the task runs.
 */
package com.apptimize;

class PerformTask extends AsyncTask {

  final Worker worker;

  PerformTask(Worker worker0) {
    worker = worker0;

  }

  @Override
  public void run() {
    worker.process();

  }

}
