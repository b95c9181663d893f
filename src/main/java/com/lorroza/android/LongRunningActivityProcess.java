/*
 * Runs runProcess on a new thread, then posts updateUi to the Handler, which belongs to the thread
 * that constructed the object, and finally calls the activity's finishLongRunningProcess.
 * setActivity must be called before start, because the UI step always calls back into the
 * activity. The finally blocks make updateUi and the finish call happen even if runProcess or
 * updateUi throws.
 */
package com.lorroza.android;

import android.os.Handler;

public abstract class LongRunningActivityProcess {
  protected boolean showLoadingIndicator = true;
  protected boolean autoCloseBusyIndicator = true;
  protected String busyIndicatorMessage;
  protected AbstractSquareSpaceActivity activity;
  protected Handler handler = new Handler();

  protected LongRunningActivityProcess(boolean showBusyIndicator, boolean autoCloseBusyIndicator, String busyIndicatorMessage) {
    this.showLoadingIndicator = showBusyIndicator;
    this.autoCloseBusyIndicator = autoCloseBusyIndicator;
    this.busyIndicatorMessage = busyIndicatorMessage;
  }

  public abstract void runProcess();
  public abstract void updateUi();

  public boolean requiresBusyIndicator() {
    return showLoadingIndicator;
  }

  public void setActivity(AbstractSquareSpaceActivity activity) {
    this.activity = activity;
  }

  public void start() {
    Thread t = new Thread(new GoProcess());
    t.start();
  }

  public class GoUi implements Runnable {
    public void run() {
      try {
        updateUi();
      } finally {
        activity.finishLongRunningProcess(LongRunningActivityProcess.this);
      }
    }
  }

  public class GoProcess implements Runnable{
    public void run() {
      try {
        runProcess();
      } finally {
        handler.post(new GoUi());
      }
    }
  }
}
