/*
 * A Transform of the Android Gradle plugin that takes compiled class files from the project, its
 * subprojects and external libraries. Provided-only classes are read but not output. Each run
 * resolves a Configuration for the invocation's variant and hands the work, with the boot
 * classpath, session replay flag and flavor, to a new AgpTransformer. Variant configurations must
 * be added through addVariantSpecificConfiguration before transform runs, because lookup happens
 * only at run time. The parameter inputs make Gradle rerun the task when the plugin switches,
 * session replay or flavor change.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.AppExtension;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.transformation.AgpTransformer;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Byte code transform task between Java compiler and Dex compiler.
 */
class DynatraceTransformer extends Transform {
  private static final Logger logger = LoggerFactory.getLogger("DynatraceTransformer");

  private final DynatraceExtension extension;
  private final AppExtension appExtension;
  /**
   * Keyed by exact variant name; adding a second configuration for the same variant replaces the
   * first.
   */
  private final Map<String, VariantConfiguration> variantSpecificConfiguration;
  private final boolean isSessionReplayEnabled;
  private final InstrumentationFlavor instrumentationFlavor;

  DynatraceTransformer(DynatraceExtension extension, AppExtension appExtension,
                       boolean isSessionReplayEnabled, InstrumentationFlavor instrumentationFlavor) {
    this.extension = extension;
    this.appExtension = appExtension;
    variantSpecificConfiguration = new HashMap<>();
    this.isSessionReplayEnabled = isSessionReplayEnabled;
    this.instrumentationFlavor = instrumentationFlavor;
  }

  /******************************
   * BEGIN: Transform API methods
   ******************************/

  @Override
  public String getName() {
    return "dynatraceTransformer";
  }

  @Override
  public Set<QualifiedContent.ContentType> getInputTypes() {
    // Only class files are consumed; Java resources are not passed through this transform.
    return ImmutableSet.of(QualifiedContent.DefaultContentType.CLASSES);
  }

  @Override
  public Set<? super QualifiedContent.Scope> getScopes() {
    // Scopes consumed by the transform, whose content must be written to its outputs.
    return ImmutableSet.of(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.EXTERNAL_LIBRARIES, QualifiedContent.Scope.SUB_PROJECTS);
  }

  @Override
  public Set<QualifiedContent.Scope> getReferencedScopes() {
    // Referenced scopes are only visible as classpath input; they are neither transformed nor
    // written to outputs.
    return ImmutableSet.of(QualifiedContent.Scope.PROVIDED_ONLY);
  }

  @Override
  public boolean isIncremental() {
    return true;
  }

  /**
   * Enables task input change detection. This is required to rerun the transform task in case any
   * parameter has been changed since the last run.
   *
   * @return  map with named inputs
   */
  @Override
  public Map<String, Object> getParameterInputs() {
    // Changes to variant configurations are not part of this map: InstrumentationPlugin declares
    // the variant's configuration as an input of its transform task.
    Map<String, Object> map = new HashMap<>();
    map.put("isPluginEnabled", extension.isPluginEnabled());
    map.put("isStrictMode", extension.isStrictMode());
    map.put("isSessionReplayEnabled", isSessionReplayEnabled);
    // Stored by name so the map holds a plain string; switching flavor changes this input and
    // forces a rerun.
    map.put("instrumentationFlavor", instrumentationFlavor.name());
    return map;
  }

  @Override
  public boolean isCacheable() {
    // Allows outputs to be reused from the build cache when all declared inputs match.
    return true;
  }

  /**
   * Wrapper method for {@code AgpTransformer}.
   *
   * @param transformInvocation       {@code TransformInvocation} instance
   * @throws IOException              in case of io error
   */
  @Override
  public void transform(TransformInvocation transformInvocation) throws IOException {
    // Per-task temporary directory, handed to the transformer as its working directory.
    File tempDir = transformInvocation.getContext().getTemporaryDir();
    // A fresh AgpTransformer per invocation; the configuration may be null when the plugin is
    // disabled or the variant has no configuration.
    AgpTransformer transformer = new AgpTransformer(determineConfiguration(transformInvocation),
                    appExtension.getBootClasspath(), isSessionReplayEnabled, instrumentationFlavor);
    transformer.transform(transformInvocation, tempDir.toPath(), transformInvocation.isIncremental());
  }

  /*****************************
   * END: Transform API methods
   ****************************/

  public void addVariantSpecificConfiguration(String variant, VariantConfiguration variantConfiguration) {
    variantSpecificConfiguration.put(variant, variantConfiguration);
  }

  /**
   * Resolution order: disabled plugin gives null; otherwise an exact variant name lookup;
   * otherwise null, except strict mode throws for variants not ending in "AndroidTest". Example:
   * in strict mode "debugAndroidTest" without configuration yields null, while "release" without
   * configuration throws IllegalArgumentException.
   */
  Configuration determineConfiguration(TransformInvocation transformInvocation) {
    if (!extension.isPluginEnabled()) {
      logger.debug("Dynatrace Android Gradle plugin is disabled");
      return null;
    }

    String variantName = transformInvocation.getContext().getVariantName();
    VariantConfiguration configuration = variantSpecificConfiguration.get(variantName);
    if (configuration != null) {
      logger.debug("Variant '{}' will use configuration '{}'", variantName, configuration.getName());
      return configuration;
    }

    // Case-sensitive suffix check; test variants never trigger the strict mode error.
    if (variantName.endsWith("AndroidTest")) {
      logger.debug("Deactivate transformation for androidTest artifacts");
    } else {
      if (extension.isStrictMode()) {
        throw new IllegalArgumentException("Variant '" + variantName + "' has no matching configuration");
      }
      logger.debug("Variant '{}' has no matching configuration", variantName);
    }
    return null;
  }
}
