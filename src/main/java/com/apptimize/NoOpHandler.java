package com.apptimize;

public class NoOpHandler extends AsyncTask2 {

  @Override
  public void execute() {
    return;
  }

  @Override
  public void cancel() {
    return;
  }
}
