/*
 * Runs a flush of the given Counters whenever the task is executed.
 */
package com.apptimize;

class InvokeFlushTask extends AsyncTask {

  final Counters counters;

  InvokeFlushTask(Counters counters0) {
    counters = counters0;

  }

  @Override
  public void run() {
    counters.flush();

  }

}
