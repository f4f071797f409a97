// Stand-in for the Android Gradle plugin: its version constant, here that of a 7.1 plugin.
package com.android.builder.model;

/**
 * Holds the version of the Android Gradle plugin. The stand-in's API is that of AGP 4.1 and
 * later, so it claims 7.1.0.
 */
public final class Version {
  /** The version of the Android Gradle plugin; read by reflection. */
  public static final String ANDROID_GRADLE_PLUGIN_VERSION = "7.1.0";

  private Version() {
  }
}
