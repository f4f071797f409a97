package com.dynatrace.tools.android.dsl;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Picks the configuration of a variant and copies configurations for Gradle's input snapshots.
 */
public final class VariantConfigurationUtil {

  private VariantConfigurationUtil() {
  }

  /**
   * Returns the first configuration, in the container's order by name, whose variant filter is
   * found in the variant name, or that has no filter.
   */
  public static Optional<VariantConfiguration> determineVariantConfiguration(DynatraceExtension extension, String variantName) {
    // The container orders by name, not by declaration. With configurations "debug" and "release"
    // and no filters, every variant gets "debug". find() matches anywhere in the name, so filter
    // "Debug" serves "freeDebug". An invalid filter throws PatternSyntaxException.
    return extension.getConfigurations().stream()
        .filter(configuration -> configuration.getVariantFilter() == null
            || Pattern.compile(configuration.getVariantFilter()).matcher(variantName).find())
        .findFirst();
  }

  /**
   * Copies the configuration into a plain, Serializable object that holds none of the state Gradle
   * adds to the instances of the {@code dynatrace} block. The option objects are shared; Gradle
   * serializes them when it snapshots the task's inputs.
   */
  public static VariantConfiguration copy(VariantConfiguration configuration) {
    VariantConfiguration copy = new VariantConfiguration(configuration.getName());
    copy.variantFilter = configuration.variantFilter;
    copy.enabled = configuration.enabled;
    // The option objects are shared, not copied, so changing one through the copy changes the
    // original too.
    copy.exclude = configuration.exclude;
    copy.userActions = configuration.userActions;
    copy.webRequests = configuration.webRequests;
    copy.hybridWebView = configuration.hybridWebView;
    copy.locationMonitoring = configuration.locationMonitoring;
    copy.autoStart = configuration.autoStart;
    copy.crashReporting = configuration.crashReporting;
    copy.userOptIn = configuration.userOptIn;
    copy.lifecycle = configuration.lifecycle;
    copy.agentBehavior = configuration.agentBehavior;
    copy.debug = configuration.debug;
    return copy;
  }
}
