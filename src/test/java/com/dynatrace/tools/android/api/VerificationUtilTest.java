/*
 * Walks one VariantConfiguration through verifyVariantConfiguration: with an application id but no
 * server it fails, an agent path is enough unless session replay is on, and a disabled
 * configuration passes even with no id and session replay on.
 */
package com.dynatrace.tools.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dynatrace.tools.android.dsl.VariantConfiguration;

import org.gradle.api.GradleException;
import org.junit.Test;

/**
 * What auto start needs from a configuration before the transform can use it.
 */
public class VerificationUtilTest {

  /**
   * Returns the message of the expected GradleException and fails the test if the call throws
   * nothing.
   */
  private static String failure(VariantConfiguration configuration, boolean isSessionReplayEnabled) {
    return assertThrows(GradleException.class,
        () -> VerificationUtil.verifyVariantConfiguration("", configuration, isSessionReplayEnabled)).getMessage();
  }

  @Test
  public void autoStartNeedsApplicationIdAndServerUnlessDisabled() {
    VariantConfiguration configuration = new VariantConfiguration("config");
    configuration.getAutoStart().setApplicationId("app-id");
    assertEquals("auto start needs a beacon URL or an agent path", failure(configuration, false));

    // An agent path counts as a server for auto start, but session replay needs a beacon URL
    // specifically.
    configuration.getAutoStart().setAgentPath("http://localhost/agent");
    VerificationUtil.verifyVariantConfiguration("", configuration, false);
    assertEquals("session replay needs a beacon URL", failure(configuration, true));

    configuration.getAutoStart().setApplicationId(null);
    // Once disabled, the configuration passes even with a null id and session replay on.
    configuration.setEnabled(false);
    VerificationUtil.verifyVariantConfiguration("", configuration, true);
  }
}
