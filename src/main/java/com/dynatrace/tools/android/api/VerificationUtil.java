package com.dynatrace.tools.android.api;

import org.gradle.api.GradleException;

/**
 * Rejects a configuration that the transform could not turn into a working agent start.
 */
public final class VerificationUtil {

  private VerificationUtil() {
  }

  /**
   * A disabled configuration is not checked, since its variants are not instrumented.
   *
   * @param prefix                 starts the failure message, naming the configuration
   * @param configuration          the configuration to check
   * @param isSessionReplayEnabled whether the module is built with session replay
   * @throws GradleException when the configuration can't be used
   */
  public static void verifyVariantConfiguration(String prefix, Configuration configuration, boolean isSessionReplayEnabled) {
    StartOptions autoStart = configuration.getAutoStart();
    // A disabled auto start skips every check, the session replay one included.
    if (!configuration.isEnabled() || !autoStart.isEnabled()) {
      return;
    }
    // An empty id is rejected the same as null.
    if (autoStart.getApplicationId() == null || autoStart.getApplicationId().isEmpty()) {
      throw new GradleException(prefix + "auto start needs an application id");
    }
    // Only null is checked, so an empty beacon URL or agent path passes.
    if (autoStart.getBeaconUrl() == null && autoStart.getAgentPath() == null) {
      throw new GradleException(prefix + "auto start needs a beacon URL or an agent path");
    }
    // without a beacon URL the agent starts in AppMon mode, which has no session replay
    if (isSessionReplayEnabled && autoStart.getBeaconUrl() == null) {
      throw new GradleException(prefix + "session replay needs a beacon URL");
    }
  }
}
