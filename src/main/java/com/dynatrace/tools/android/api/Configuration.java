package com.dynatrace.tools.android.api;

/**
 * The instrumentation settings of one or more variants, as the transform and the agent presets read
 * them.
 */
public interface Configuration {

  /**
   * @return {@code false} when the variants of this configuration are built without
   * instrumentation
   */
  boolean isEnabled();

  ExcludeOptions getExclude();

  UserActionOptions getUserActions();

  WebRequestOptions getWebRequests();

  HybridOptions getHybridWebView();

  /**
   * Plain flags, unlike the option groups, which carry their own enabled switch.
   */
  boolean isLocationMonitoring();

  StartOptions getAutoStart();

  boolean isCrashReporting();

  boolean isUserOptIn();

  LifecycleOptions getLifecycle();

  AgentBehaviorOptions getAgentBehavior();

  DebugOptions getDebug();
}
