/*
 * Entry point of the Gradle plugin, meant for the root project. apply checks the Gradle and
 * Android Gradle plugin versions and fails if an older copy of this plugin is on the build script
 * classpath. Unless the ignore property is set, it also fails when applied to a subproject or to a
 * root project that uses Android or Java library plugins. Only after these checks pass does it
 * register the "dynatrace" extension. It then hooks each subproject so that InstrumentationPlugin
 * is applied once the Android application or dynamic-feature plugin appears there.
 */
package com.dynatrace.tools.android;

import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.util.Utils;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.AppliedPlugin;
import org.gradle.api.plugins.PluginManager;
import org.gradle.internal.reflect.Instantiator;

public class DynatracePlugin implements Plugin<Project> {
  private static final String IGNORE_BUILD_WARNING = "dynatrace.ignoreBuildWarning";
  /**
   * Appended to both placement errors so the message names the property that turns off these
   * checks.
   */
  private static final String ERROR_MSG = " If you are sure that the plugin is applied correctly, you can deactivate the build checks with"
      + " the Gradle project property '-P" + IGNORE_BUILD_WARNING + "=true'.";

  private final Instantiator instantiator;

  @Inject
  public DynatracePlugin(Instantiator instantiator) {
    this.instantiator = instantiator;
  }

  /**
   * Agent dependency coordinate whose version comes from Version.getVersion(), so agent and plugin
   * versions match.
   */
  public static String agentDependency() {
    return "com.dynatrace.agent:agent-android:" + Version.getVersion();
  }

  /**
   * Registers the extension under the name "dynatrace", passing project and instantiator as the
   * DynatraceExtension constructor arguments.
   */
  static DynatraceExtension createExtension(Project project, Instantiator instantiator) {
    return project.getExtensions().create("dynatrace", DynatraceExtension.class, project, instantiator);
  }

  /**
   * Only modules with the application or dynamic-feature plugin are instrumented; library and Java
   * modules get no InstrumentationPlugin.
   */
  private static void configureSubProjects(Project project) {
    Action<AppliedPlugin> appliedPluginAction = appliedPlugin -> {
      project.apply(InstrumentationPlugin::applyPlugin);
    };

    project.getPluginManager().withPlugin("com.android.application", appliedPluginAction);
    project.getPluginManager().withPlugin("com.android.dynamic-feature", appliedPluginAction);
  }

  @Override
  public void apply(Project project) {
    Utils.verifyGradleVersion();
    Utils.determineAndVerifyAGPVersion();

    if (Utils.isOldPluginApplied()) {
      throw new GradleException("Your build script classpath also contains an older version of the Dynatrace Android Gradle plugin. You must remove "
          + "the old version from your build script classpath.");
    }

    // Gradle project property
    boolean ignoreBuildWarning = Boolean.parseBoolean((String) project.findProperty(IGNORE_BUILD_WARNING));
    // Boolean.parseBoolean yields false for an absent property (null) and for any text other than
    // "true" in any case, so the checks run by default.
    if (!ignoreBuildWarning) {
      if (project != project.getRootProject()) {
        throw new GradleException("The Dynatrace Android Gradle plugin must be applied in the top-level build.gradle (or build.gradle.kts) file." + ERROR_MSG);
      }

      // check that we're applied in the root project
      Action<AppliedPlugin> cancelBuildAction = appliedPlugin -> {
        throw new GradleException("The Dynatrace Android Gradle plugin can't be directly applied to a Java- or Android-related module. It must be applied "
            + "in the top-level build.gradle (or build.gradle.kts) file (see https://developer.android.com/studio/build#build-files )." + ERROR_MSG);
      };
      detectCommonModules(project.getPluginManager(), cancelBuildAction);
    }

    // Reached only after the checks pass or were skipped, so a failing check leaves no extension
    // behind.
    createExtension(project, instantiator);

    project.subprojects(subproject -> configureSubProjects(subproject));
  }

  /**
   * Registers the same failing action for Android application, library, dynamic-feature, instant
   * app and java-library modules, so any of them on the root project aborts the build.
   */
  private void detectCommonModules(PluginManager pluginManager, Action<AppliedPlugin> appliedPluginAction) {
    // most common cases
    pluginManager.withPlugin("com.android.application", appliedPluginAction);
    pluginManager.withPlugin("com.android.library", appliedPluginAction);
    pluginManager.withPlugin("com.android.dynamic-feature", appliedPluginAction);

    // Instant App related modules
    detectInstantAppModules(pluginManager, appliedPluginAction);

    // Java module
    pluginManager.withPlugin("java-library", appliedPluginAction);
  }

  /**
   * Instant app plugin ids, checked separately from the common module types.
   */
  @Deprecated
  private void detectInstantAppModules(PluginManager pluginManager, Action<AppliedPlugin> appliedPluginAction) {
    pluginManager.withPlugin("com.android.instantapp", appliedPluginAction);
    pluginManager.withPlugin("com.android.feature", appliedPluginAction);
  }
}
