package com.dynatrace.tools.android.manifest;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;

/**
 * Manifest task action for a variant that no configuration serves in strict mode: fails the build.
 */
public class StrictErrorAction implements Action<Task> {
  private final String variantName;

  public StrictErrorAction(String variantName) {
    this.variantName = variantName;
  }

  @Override
  public void execute(Task task) {
    throw new GradleException("Variant '" + variantName + "' has no matching configuration of the Dynatrace Android Gradle plugin. "
        + "In strict mode every variant needs one; add a configuration for it or disable the strict mode.");
  }
}
