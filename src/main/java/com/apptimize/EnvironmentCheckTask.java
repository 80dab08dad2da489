/*
 * Tells the uploader's listener it is ready, but only when the config's settings are enabled and a
 * listener is set; otherwise the task does nothing.
 */
package com.apptimize;

class EnvironmentCheckTask extends AsyncTask {

  final AppConfig env;

  final EventUploader uploader;

  EnvironmentCheckTask(EventUploader uploader0, AppConfig env0) {
    uploader = uploader0;
    env = env0;

  }

  @Override
  public void run() {
    // nothing to do while the settings are disabled
    if (!env.getSettings().isEnabled()) {
      return;
    }

    if (uploader.listener != null) {
      uploader.listener.notifyReady();
    }

  }

}
