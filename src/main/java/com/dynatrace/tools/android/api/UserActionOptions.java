/*
 * Holds the user-action DSL settings: a switch, a nested UserActionSensors, a 500 ms timeout, a
 * 60000 ms maximum duration and an emptyActions flag. sensors(action) configures the nested object
 * in place.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

import org.gradle.api.Action;

/**
 * User action monitoring. The timeout and maximum duration, in milliseconds, default to the agent
 * preset's grace and wait times.
 */
public class UserActionOptions implements Serializable {
  private boolean enabled = true;
  private final UserActionSensors sensors = new UserActionSensors();
  /**
   * No range check is made; any int, including zero or a negative value, is stored as given.
   */
  private int timeout = 500;
  private int maxDuration = 60000;
  private boolean emptyActions = true;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public UserActionSensors getSensors() {
    return sensors;
  }

  public void sensors(Action<? super UserActionSensors> action) {
    action.execute(sensors);
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public int getMaxDuration() {
    return maxDuration;
  }

  public void setMaxDuration(int maxDuration) {
    this.maxDuration = maxDuration;
  }

  public boolean isEmptyActions() {
    return emptyActions;
  }

  public void setEmptyActions(boolean emptyActions) {
    this.emptyActions = emptyActions;
  }
}
