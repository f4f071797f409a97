package com.dynatrace.tools.android.api;

import java.io.Serializable;

/**
 * The lifecycles that lifecycle monitoring reports; both are on by default.
 */
public class LifecycleSensors implements Serializable {
  /**
   * Both fields start true, so a lifecycle is dropped only when its setter is called with false.
   */
  private boolean application = true;
  private boolean activity = true;

  public boolean isApplication() {
    return application;
  }

  public void setApplication(boolean application) {
    this.application = application;
  }

  public boolean isActivity() {
    return activity;
  }

  public void setActivity(boolean activity) {
    this.activity = activity;
  }
}
