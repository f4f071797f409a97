package com.dynatrace.tools.android.api;

import java.io.Serializable;

/**
 * Debug switches, all off by default: the agent validates certificates and logs no debug output,
 * and the build neither verifies byte code nor fails on warnings.
 */
public class DebugOptions implements Serializable {
  /**
   * The only switch that starts true, so by default certificate validation stays on while every
   * other switch stays off.
   */
  private boolean certificateValidation = true;
  private boolean agentLogging;
  private boolean byteCodeVerification;
  private boolean failOnWarnings;

  public boolean isCertificateValidation() {
    return certificateValidation;
  }

  public void setCertificateValidation(boolean certificateValidation) {
    this.certificateValidation = certificateValidation;
  }

  public boolean isAgentLogging() {
    return agentLogging;
  }

  public void setAgentLogging(boolean agentLogging) {
    this.agentLogging = agentLogging;
  }

  public boolean isByteCodeVerification() {
    return byteCodeVerification;
  }

  public void setByteCodeVerification(boolean byteCodeVerification) {
    this.byteCodeVerification = byteCodeVerification;
  }

  public boolean isFailOnWarnings() {
    return failOnWarnings;
  }

  public void setFailOnWarnings(boolean failOnWarnings) {
    this.failOnWarnings = failOnWarnings;
  }
}
