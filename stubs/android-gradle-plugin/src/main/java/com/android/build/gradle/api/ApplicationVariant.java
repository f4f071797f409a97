// Stand-in for the Android Gradle plugin: a build variant of an application module.
package com.android.build.gradle.api;

import org.gradle.api.DomainObjectCollection;

/**
 * A build variant of an application module, such as "debug".
 */
public interface ApplicationVariant {
  /** The variant's name, such as "debug". */
  String getName();

  /** The outputs the variant builds. */
  DomainObjectCollection<BaseVariantOutput> getOutputs();
}
