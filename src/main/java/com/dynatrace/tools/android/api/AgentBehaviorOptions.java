package com.dynatrace.tools.android.api;

import java.io.Serializable;

/**
 * How the agent behaves at run time; off by default.
 */
public class AgentBehaviorOptions implements Serializable {
  /**
   * Defaults to false, the value of an unset boolean field.
   */
  private boolean startupLoadBalancing;

  public boolean isStartupLoadBalancing() {
    return startupLoadBalancing;
  }

  public void setStartupLoadBalancing(boolean startupLoadBalancing) {
    this.startupLoadBalancing = startupLoadBalancing;
  }
}
