/*
 * Holds one named block of per-variant settings from the build script. Each option group is an
 * object created with its defaults and edited in place by the matching Action method, while the
 * flat flags have setters. The fields are package-private so the copy helper in the same package
 * can read and assign them directly. Implementing Serializable lets the configuration be
 * snapshotted as a task input. Enabled and crash reporting start on; location monitoring and user
 * opt-in start off.
 */
package com.dynatrace.tools.android.dsl;

import com.dynatrace.tools.android.api.AgentBehaviorOptions;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.api.DebugOptions;
import com.dynatrace.tools.android.api.ExcludeOptions;
import com.dynatrace.tools.android.api.HybridOptions;
import com.dynatrace.tools.android.api.LifecycleOptions;
import com.dynatrace.tools.android.api.StartOptions;
import com.dynatrace.tools.android.api.UserActionOptions;
import com.dynatrace.tools.android.api.WebRequestOptions;

import java.io.Serializable;

import org.gradle.api.Action;
import org.gradle.api.Named;

/**
 * A named configuration of the {@code dynatrace} block. It serves the variants whose names match
 * its variant filter, a regular expression; without a filter it serves every variant.
 */
public class VariantConfiguration implements Configuration, Named, Serializable {
  private final String name;
  /**
   * Null means the configuration serves every variant. Otherwise the selection compiles this
   * pattern and searches for it in the variant name rather than matching the whole name, so
   * "Debug" serves both "freeDebug" and "paidDebug".
   */
  String variantFilter;
  boolean enabled = true;
  /**
   * Each options object is created eagerly, so the block methods below always configure an
   * existing instance. Writing the same block twice applies both closures to one object instead of
   * replacing it.
   */
  ExcludeOptions exclude = new ExcludeOptions();
  UserActionOptions userActions = new UserActionOptions();
  WebRequestOptions webRequests = new WebRequestOptions();
  HybridOptions hybridWebView = new HybridOptions();
  /**
   * Primitive flags without an initializer start as false.
   */
  boolean locationMonitoring;
  StartOptions autoStart = new StartOptions();
  boolean crashReporting = true;
  boolean userOptIn;
  LifecycleOptions lifecycle = new LifecycleOptions();
  AgentBehaviorOptions agentBehavior = new AgentBehaviorOptions();
  DebugOptions debug = new DebugOptions();

  public VariantConfiguration(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getVariantFilter() {
    return variantFilter;
  }

  /**
   * It is named without the set prefix so the script can write variantFilter "regex". The
   * expression is only compiled when a variant is matched, so an invalid pattern fails then, not
   * here.
   */
  public void variantFilter(String regex) {
    variantFilter = regex;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public ExcludeOptions getExclude() {
    return exclude;
  }

  /**
   * Runs the script's closure against the held options object; nothing is replaced, so earlier
   * settings stay unless the closure overrides them.
   */
  public void exclude(Action<? super ExcludeOptions> action) {
    action.execute(exclude);
  }

  @Override
  public UserActionOptions getUserActions() {
    return userActions;
  }

  public void userActions(Action<? super UserActionOptions> action) {
    action.execute(userActions);
  }

  @Override
  public WebRequestOptions getWebRequests() {
    return webRequests;
  }

  public void webRequests(Action<? super WebRequestOptions> action) {
    action.execute(webRequests);
  }

  @Override
  public HybridOptions getHybridWebView() {
    return hybridWebView;
  }

  public void hybridWebView(Action<? super HybridOptions> action) {
    action.execute(hybridWebView);
  }

  @Override
  public boolean isLocationMonitoring() {
    return locationMonitoring;
  }

  public void setLocationMonitoring(boolean locationMonitoring) {
    this.locationMonitoring = locationMonitoring;
  }

  @Override
  public StartOptions getAutoStart() {
    return autoStart;
  }

  public void autoStart(Action<? super StartOptions> action) {
    action.execute(autoStart);
  }

  @Override
  public boolean isCrashReporting() {
    return crashReporting;
  }

  public void setCrashReporting(boolean crashReporting) {
    this.crashReporting = crashReporting;
  }

  @Override
  public boolean isUserOptIn() {
    return userOptIn;
  }

  public void setUserOptIn(boolean userOptIn) {
    this.userOptIn = userOptIn;
  }

  @Override
  public LifecycleOptions getLifecycle() {
    return lifecycle;
  }

  public void lifecycle(Action<? super LifecycleOptions> action) {
    action.execute(lifecycle);
  }

  @Override
  public AgentBehaviorOptions getAgentBehavior() {
    return agentBehavior;
  }

  public void agentBehavior(Action<? super AgentBehaviorOptions> action) {
    action.execute(agentBehavior);
  }

  @Override
  public DebugOptions getDebug() {
    return debug;
  }

  public void debug(Action<? super DebugOptions> action) {
    action.execute(debug);
  }

  @Override
  public String toString() {
    // Prints only the name, so the settings never appear in messages that use this text.
    return "VariantConfiguration '" + name + "'";
  }
}
