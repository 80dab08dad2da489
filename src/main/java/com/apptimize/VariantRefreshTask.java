/*
 * When run, posts a VariantRefreshSubTask built from this task, carrying its variant id, to the
 * shared scheduler's executor.
 */
package com.apptimize;

final class VariantRefreshTask extends AsyncTask {

  final Long variantId;

  VariantRefreshTask(Long variantId0) {
    variantId = variantId0;

  }

  @Override
  public void run() {
    Apptimize.scheduler.getExecutor()
        .post(new VariantRefreshSubTask(this));

  }

}
