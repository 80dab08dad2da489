/*
 * Cancellable task whose execute and cancel both return immediately, doing nothing.
 */
package com.apptimize;

public class NoOpHandler extends CancellableTask {

  @Override
  public void execute() {
    return;
  }

  @Override
  public void cancel() {
    return;
  }
}
