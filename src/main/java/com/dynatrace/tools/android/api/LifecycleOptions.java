/*
 * A Gradle DSL block holding a switch that is on by default and a nested LifecycleSensors.
 * sensors(action) configures that nested object in place.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

import org.gradle.api.Action;

/**
 * Lifecycle monitoring of the application and its activities.
 */
public class LifecycleOptions implements Serializable {
  private boolean enabled = true;
  private final LifecycleSensors sensors = new LifecycleSensors();

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public LifecycleSensors getSensors() {
    return sensors;
  }

  /**
   * The action changes the same instance that getSensors returns; the object is never replaced.
   */
  public void sensors(Action<? super LifecycleSensors> action) {
    action.execute(sensors);
  }
}
