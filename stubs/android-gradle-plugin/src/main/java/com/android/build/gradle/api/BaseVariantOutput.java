// Stand-in for the Android Gradle plugin: one output of a build variant.
package com.android.build.gradle.api;

/**
 * One output of a build variant.
 */
public interface BaseVariantOutput {
  /** The name of the output's folder below the variant's intermediates, such as "debug". */
  String getDirName();
}
