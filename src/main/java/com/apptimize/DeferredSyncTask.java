/*
 * When run, posts a new SyncTask to the shared scheduler's executor.
 */
package com.apptimize;

final class DeferredSyncTask extends AsyncTask {

  DeferredSyncTask() {
  }

  @Override
  public void run() {
    Apptimize.scheduler.getExecutor()
        .post(new SyncTask(this));

  }

}
