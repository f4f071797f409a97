/*
 * A Gradle DSL block with a switch that is on by default and a nested WebRequestSensors, which
 * sensors(action) configures in place.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

import org.gradle.api.Action;

/**
 * Web request monitoring.
 */
public class WebRequestOptions implements Serializable {
  private boolean enabled = true;
  /**
   * Final, so getSensors and sensors(action) always work on this one instance.
   */
  private final WebRequestSensors sensors = new WebRequestSensors();

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public WebRequestSensors getSensors() {
    return sensors;
  }

  public void sensors(Action<? super WebRequestSensors> action) {
    action.execute(sensors);
  }
}
