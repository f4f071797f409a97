package com.dynatrace.tools.android.dsl;

import org.gradle.api.Action;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;
import org.gradle.internal.reflect.Instantiator;

/**
 * The {@code dynatrace} block of the top-level build script. The plugin is enabled and in strict
 * mode until the build script says otherwise; in strict mode every variant needs a configuration.
 */
public class DynatraceExtension {
  private boolean pluginEnabled = true;
  private boolean strictMode = true;
  private final NamedDomainObjectContainer<VariantConfiguration> configurations;

  /**
   * The container creates each configuration by name through the instantiator. A block such as
   * configurations { release { ... } } yields a VariantConfiguration named "release".
   */
  public DynatraceExtension(Project project, Instantiator instantiator) {
    configurations = project.container(VariantConfiguration.class,
        name -> instantiator.newInstance(VariantConfiguration.class, name));
  }

  public boolean isPluginEnabled() {
    return pluginEnabled;
  }

  public void setPluginEnabled(boolean pluginEnabled) {
    this.pluginEnabled = pluginEnabled;
  }

  public boolean isStrictMode() {
    return strictMode;
  }

  public void setStrictMode(boolean strictMode) {
    this.strictMode = strictMode;
  }

  public NamedDomainObjectContainer<VariantConfiguration> getConfigurations() {
    return configurations;
  }

  /**
   * The action runs against the same container that getConfigurations returns, so both build
   * script styles add to one set.
   */
  public void configurations(Action<? super NamedDomainObjectContainer<VariantConfiguration>> action) {
    action.execute(configurations);
  }
}
