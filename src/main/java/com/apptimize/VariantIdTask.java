/*
 * When run, posts a VariantIdSubTask built from this task, and so its variant id, to the shared
 * executor.
 */
package com.apptimize;

final class VariantIdTask extends AsyncTask {

  final Long variantId;

  VariantIdTask(Long variantId0) {
    variantId = variantId0;

  }

  @Override
  public void run() {
    Apptimize.scheduler.getExecutor()
        .post(new VariantIdSubTask(this));

  }

}
