package com.dynatrace.tools.android.api;

import java.io.Serializable;

/**
 * Auto start of the agent. A beacon URL starts it in SaaS mode; without one the agent path is
 * used.
 */
public class StartOptions implements Serializable {
  private boolean enabled = true;
  /**
   * Null until set. VerificationUtil rejects an enabled auto start without an application id, or
   * with neither a beacon URL nor an agent path.
   */
  private String applicationId;
  private String beaconUrl;
  private String agentPath;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public void setApplicationId(String applicationId) {
    this.applicationId = applicationId;
  }

  public String getBeaconUrl() {
    return beaconUrl;
  }

  public void setBeaconUrl(String beaconUrl) {
    this.beaconUrl = beaconUrl;
  }

  public String getAgentPath() {
    return agentPath;
  }

  public void setAgentPath(String agentPath) {
    this.agentPath = agentPath;
  }
}
