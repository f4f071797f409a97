/*
 * A Gradle task that logs one lifecycle line for each application variant of the module. The line
 * names the configuration the variant matches, found by VariantConfigurationUtil from the variant
 * name, or says that none matches.
 */
package com.dynatrace.tools.android;

import com.android.build.gradle.AppExtension;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;

import java.util.Optional;

import org.gradle.api.DefaultTask;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.TaskAction;

/**
 * Prints, for each application variant of the module, the configuration that the variant uses.
 */
public class PrintVariantAffiliationTask extends DefaultTask {
  private static final Logger logger = Logging.getLogger("PrintVariantAffiliationTask");

  @TaskAction
  public void printVariantAffiliation() {
    DynatraceExtension extension = InstrumentationPlugin.determineExtension(getProject());
    // getByType throws when the module has no AppExtension, for example in a library module, so
    // the task fails there.
    AppExtension androidExt = getProject().getExtensions().getByType(AppExtension.class);
    androidExt.getApplicationVariants().forEach(variant -> {
      // a disabled plugin leaves every variant unmatched, as in InstrumentationPlugin
      Optional<VariantConfiguration> configuration = !extension.isPluginEnabled() ? Optional.empty()
          : VariantConfigurationUtil.determineVariantConfiguration(extension, variant.getName());
      // Logged at lifecycle level so it shows without --info, for example: Variant 'debug' will
      // use configuration 'dev'.
      logger.lifecycle(configuration
          .map(conf -> "Variant '" + variant.getName() + "' will use configuration '" + conf.getName() + "'")
          .orElse("Variant '" + variant.getName() + "' has no matching configuration"));
    });
  }
}
