/*
 * Holds the plugin's version as a string and as numeric parts. getVersion also pins the session
 * replay agent dependency that the plugin adds.
 */
package com.dynatrace.tools.android;

public final class Version {
  /**
   * In this build, the full version equals the short version, and the four integers are its
   * dot-separated parts.
   */
  private static final String version = "8.227.1.1002";
  private static final String fullVersion = "8.227.1.1002";
  private static final int major = 8;
  private static final int minor = 227;
  private static final int revision = 1;
  private static final int buildNumber = 1002;

  public static String getVersion() {
    return version;
  }

  public static String getFullVersion() {
    return fullVersion;
  }

  public static int getMajor() {
    return major;
  }

  public static int getMinor() {
    return minor;
  }

  public static int getRevision() {
    return revision;
  }

  public static int getBuildNumber() {
    return buildNumber;
  }
}
