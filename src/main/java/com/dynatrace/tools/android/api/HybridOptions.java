package com.dynatrace.tools.android.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hybrid WebView monitoring, off by default; the domains are those whose cookies the agent sets.
 */
public class HybridOptions implements Serializable {
  private boolean enabled;
  private final List<String> domains = new ArrayList<>();

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public List<String> getDomains() {
    // Returns the list itself, and domains() only appends, never replaces.
    return domains;
  }

  public void domains(String... domains) {
    this.domains.addAll(Arrays.asList(domains));
  }
}
