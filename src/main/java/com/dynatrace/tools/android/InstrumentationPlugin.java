/*
 * Wires monitoring into an Android build as a Gradle plugin, using the Android plugin's bytecode
 * transform API and the manifest processing tasks. During apply it looks up the extension, reads
 * the session replay and flavor properties, registers one shared DynatraceTransformer and a
 * reporting task, and for application modules adds the agent artifacts to the "api" configuration.
 * The per-variant work is deferred to afterEvaluate, once the DSL has been read. There it
 * validates the configurations, hands each variant's matching configuration to the shared
 * transformer through the transform task's configure action, and appends manifest instrumentation
 * or a strict-mode error action to each variant's manifest task.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.VerificationUtil;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorApk;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorAppBundle;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorMultiApk;
import com.dynatrace.tools.android.manifest.StrictErrorAction;
import com.dynatrace.tools.android.util.Utils;
import com.google.common.base.CaseFormat;

import java.io.File;
import java.util.Optional;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.ObjectConfigurationAction;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskInputs;
import org.gradle.api.tasks.TaskOutputs;
import org.jetbrains.annotations.NotNull;

public class InstrumentationPlugin implements Plugin<Project> {

  private static final String INSTRUMENTATION_FLAVOR = "dynatrace.instrumentationFlavor";
  private static final String ENABLE_SESSION_REPLAY = "dynatrace.enableSessionReplay";
  private static final String LOAD_REPLAY_LIB = "dynatrace.addSessionReplayDependency";

  static void applyPlugin(ObjectConfigurationAction objectConfigurationAction) {
    objectConfigurationAction.plugin(InstrumentationPlugin.class);
  }

  /**
   * Builds the name prefix of the transform tasks that the Android plugin creates. Input type
   * names become upper camel case, are sorted, and are joined with "And", so CLASSES and RESOURCES
   * give "transformClassesAndResourcesWith" followed by the transformer name passed through
   * Utils.capitalize and then "For". The caller appends the variant name to get one concrete task
   * name per variant.
   */
  private static String generateTransformTaskNamePrefix(Transform transformer) {
    return "transform"
        + transformer.getInputTypes().stream()
            .map(inputType -> CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, inputType.name()))
            .sorted()
            .collect(Collectors.joining("And"))
        + "With" + Utils.capitalize(transformer.getName())
        + "For";
  }

  /**
   * The root project's extension wins over the module's own, so one block in the root script can
   * configure every module. The result is null when neither project has one, and apply turns that
   * into a build failure.
   */
  static DynatraceExtension determineExtension(Project project) {
    DynatraceExtension extension =
        project.getRootProject().getExtensions().findByType(DynatraceExtension.class);
    if(extension == null) {
      extension = project.getExtensions().findByType(DynatraceExtension.class);
    }
    return extension;
  }

  @Override
  public void apply(@NotNull Project project) {
    final AppExtension androidExt =
        project.getExtensions().getByType(AppExtension.class);
    DynatraceExtension extension = determineExtension(project);
    if(extension == null) {
      throw new GradleException("No Dynatrace extension found");
    }
    // An absent property gives null, and Boolean.parseBoolean(null) is false, so session replay
    // stays off unless the property is set to "true". The same holds for the dependency property
    // read further down.
    boolean isSessionReplayEnabled = Boolean.parseBoolean((String) project.findProperty(ENABLE_SESSION_REPLAY));
    InstrumentationFlavor instrFlavor;
    try {
      // The flavor is read only from the root project. A value the parser rejects with
      // IllegalArgumentException is rethrown as a GradleException that names the property.
      instrFlavor = new InstrumentationFlavorParser().parse((String) project.getRootProject().findProperty(INSTRUMENTATION_FLAVOR));
    } catch (IllegalArgumentException e){
      throw new GradleException("Can't parse value from property '" + INSTRUMENTATION_FLAVOR + "'", e);
    }
    DynatraceTransformer transformer =
        new DynatraceTransformer(extension, androidExt, isSessionReplayEnabled, instrFlavor);
    // A single transformer instance serves every variant. It is registered here at apply time, and
    // its per-variant settings are only added later, when each transform task is configured.
    androidExt.registerTransform(transformer);
    project.getTasks().register("printVariantAffiliation",
        PrintVariantAffiliationTask.class,
        printVariantAffiliationTask -> {
          printVariantAffiliationTask.setGroup("transformation");
          printVariantAffiliationTask.setDescription("Prints which Dynatrace variant configuration is used for each variant");
    });

    // Only application modules get the agent dependencies and, later, the manifest
    // instrumentation. Library modules get only the bytecode transform.
    final boolean isApplicationModule = project.getPlugins().hasPlugin("com.android.application");
    if(isApplicationModule) {
      final var config = project.getConfigurations().getByName("api");
      // withDependencies adds the agent artifact lazily, when the "api" configuration is resolved,
      // rather than at apply time.
      config.withDependencies(dependencies -> dependencies.add(project.getDependencies().create(DynatracePlugin.agentDependency())));
      final boolean loadLib = Boolean.parseBoolean((String) project.findProperty(LOAD_REPLAY_LIB));
      if(loadLib){
        // The replay agent is pinned to the plugin's own version string, so the two always match.
        config.withDependencies(dependencies -> dependencies.add(project.getDependencies().create("com.dynatrace.agent:android-replay-agent:" + Version.getVersion())));
      }
    }

    project.afterEvaluate(
        evaluatedProject -> {
          // In strict mode, an empty configuration container fails the build at evaluation time
          // instead of producing an uninstrumented app.
          if (extension.isStrictMode() && extension.getConfigurations().isEmpty()) {
            throw new GradleException(
                "No configuration for the Dynatrace Android Gradle plugin found! Please copy the configuration block from the instrumentation wizard to the proper location.");
          }

          if (extension.isPluginEnabled()) {
            // configureEach also checks configurations added later, each with an error prefix that
            // names the configuration.
            extension.getConfigurations().configureEach(config ->
                                                            VerificationUtil.verifyVariantConfiguration("Invalid configuration '" + config.getName() + "': ", config, isSessionReplayEnabled));
          }

          var genericTaskName = generateTransformTaskNamePrefix(transformer);
          var agpVersion = Utils.determineAndVerifyAGPVersion();
          androidExt.getApplicationVariants().configureEach(applicationVariant -> {
            // When the plugin is disabled, the result is empty for every variant. The transformer
            // then gets no configuration for the variant, and the transform task is not cached.
            Optional<VariantConfiguration> result = !extension.isPluginEnabled() ? Optional.empty() : VariantConfigurationUtil.determineVariantConfiguration(extension, applicationVariant.getName());
              // named() fails if no task with this exact name exists, so the prefix must match the
              // name the Android plugin gave the transform task.
              final var transformTaskProvider = project.getTasks().named(genericTaskName + Utils.capitalize(applicationVariant.getName()));
              transformTaskProvider.configure(configureTransformTask(androidExt, applicationVariant, transformer, result));
              if (isApplicationModule) {
                // There are three outcomes: an enabled configuration gets manifest
                // instrumentation, a disabled one leaves the manifest task alone, and no match at
                // all fails that variant's manifest task in strict mode only.
                if(result.isPresent()) {
                  final VariantConfiguration conf = result.get();
                  if(conf.isEnabled()) {
                    final var manifestTaskProvider = project.getTasks().named("process" + Utils.capitalize(applicationVariant.getName()) + "Manifest");
                    manifestTaskProvider.configure(configureManifestTask(applicationVariant, agpVersion, conf.getDebug().isFailOnWarnings()));
                  }
                } else if (extension.isStrictMode() && extension.isPluginEnabled()) {
                  final var manifestTaskProvider = project.getTasks().named("process" + Utils.capitalize(applicationVariant.getName()) + "Manifest");
                  manifestTaskProvider.configure(configureManifestTaskError(applicationVariant.getName()));
                }
              }
          });
    });

  }

  /**
   * The returned action runs when Gradle configures the transform task. Beyond declaring inputs
   * and outputs, it also has the side effect of storing the variant's configuration in the shared
   * transformer.
   */
  private Action<? super Task> configureTransformTask(AppExtension androidExt, ApplicationVariant applicationVariant, DynatraceTransformer transformer, Optional<VariantConfiguration> result) {
    return task -> {
      final TaskInputs input = task.getInputs();
      final TaskOutputs output = task.getOutputs();

      boolean caching = false;
      if (result.isPresent()) {
        final VariantConfiguration origConf = result.get();
        transformer.addVariantSpecificConfiguration(applicationVariant.getName(), origConf);
        // add the configuration as a task input, so Gradle knows when the configuration changes
        // make a copy of the VariantConfiguration to make the snapshotting easier
        input.property("variantConfiguration", VariantConfigurationUtil.copy(origConf));
        // Caching is allowed only when a configuration matched and is enabled, so both the
        // disabled case and the no-match case reach cacheIf(false).
        caching = origConf.isEnabled();
      }
      // android.jar of the target SDK could change for example
      input.files(androidExt.getBootClasspath())
          .withPropertyName("bootClasspath")
          .withPathSensitivity(PathSensitivity.NAME_ONLY); // => ignore absolute path
      // The serialized incremental state in the task's temporary directory is declared as an
      // output, so it is tracked, and restored from cache, along with the transformed classes.
      output.file(new File(task.getTemporaryDir(), "transform.ser"))
          .withPropertyName("incrementalState");

      // in case the transformation is disabled we don't need to cache this task execution
      if (!caching) {
        output.cacheIf(ignored -> false);
      }
    };
  }

  /**
   * failsOnWarning is declared as an input, so changing it makes the manifest task run again. One
   * instrumentor action is appended per variant output.
   */
  private Action<? super Task> configureManifestTask(ApplicationVariant applicationVariant, AGPVersion agpVersion, boolean failsOnWarning) {
    return manifestProcessorTask -> {
      TaskInputs input = manifestProcessorTask.getInputs();
      input.property("failsOnWarning", failsOnWarning);

      applicationVariant.getOutputs().configureEach(variantOutput -> {
        // The regex removes every '/', '$' and '\' from the output directory name, so
        // "flavor1/debug" becomes "flavor1debug".
        String subVariantName = variantOutput.getDirName().replaceAll("[/$\\\\]", "");

        // The Android plugin version picks the instrumentor. 3.1 and 3.2 use the APK variant, 3.3
        // through 4.0 use the app bundle variant, which also receives the version, and every other
        // value falls to the multi-APK variant.
        switch (agpVersion) {
          case V3_1:
          case V3_2: {
            manifestProcessorTask.doLast(new ManifestInstrumentorApk(subVariantName, failsOnWarning));
            break;
          }
          case V3_3:
          case V3_4:
          case V3_5:
          case V3_6:
          case V4_0: {
            manifestProcessorTask.doLast(new ManifestInstrumentorAppBundle(subVariantName, agpVersion, failsOnWarning));
            break;
          }
          default: {
            manifestProcessorTask.doLast(new ManifestInstrumentorMultiApk(subVariantName, failsOnWarning));
          }
        }
      });
    };
  }

  /**
   * The variant name is declared as an input so the task cannot be skipped as up to date. The
   * appended action then fails the build while the manifest is processed for a variant with no
   * matching configuration.
   */
  private Action<? super Task> configureManifestTaskError(String variantName) {
    return manifestProcessorTask -> {
      var input = manifestProcessorTask.getInputs();
      input.property("strictModeError", variantName);
      manifestProcessorTask.doLast(new StrictErrorAction(variantName));
    };
  }

}
