package com.dynatrace.tools.android;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enumeration to define supported versions of the Android Gradle plugin.
 */
public enum AGPVersion {
  V3_1(3, 1),
  V3_2(3, 2),
  V3_3(3, 3),
  V3_4(3, 4),
  V3_5(3, 5),
  V3_6(3, 6),
  V4_0(4, 0),
  V4_1(4, 1),
  V4_2(4, 2),
  V7_0(7, 0),
  V7_1(7, 1),
  VUNKNOWN(99, 99);

  private static final Logger logger = LoggerFactory.getLogger("AGPVersion");

  private final int major;
  private final int minor;

  AGPVersion(int major, int minor) {
    this.major = major;
    this.minor = minor;
  }

  /**
   * Parses a raw plugin version such as "7.1.2": major 7 and minor 1 give V7_1. A string without
   * "major.minor." (for example "7" or "beta") yields VUNKNOWN, and so does a supported-looking
   * version absent from the list, such as "8.0.0".
   */
  public static AGPVersion determineAGPVersion(String rawAGPVersion) {
    AGPVersion firstValidVersion = V3_1;

    // determine relevant components of Android Gradle Plugin version
    Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\..*");
    Matcher versionMatcher = pattern.matcher(rawAGPVersion);
    versionMatcher.find();

    // matches() tests the whole string against the pattern, so a value like "7.1.2" matches but
    // "x7.1.2" does not.
    if (versionMatcher.matches()) {
      int major = Integer.parseInt(versionMatcher.group(1));
      int minor = Integer.parseInt(versionMatcher.group(2));

      // fail build early
      if ((major < firstValidVersion.major) || ((major == firstValidVersion.major) && (minor < firstValidVersion.minor))) {
        // Versions below V3_1, such as "3.0.1", stop the build instead of falling back to
        // VUNKNOWN.
        throw new RuntimeException(
            String.format("Your version of the Android Gradle Plugin is not supported. Make sure to use version %d.%d or above",
                firstValidVersion.major, firstValidVersion.minor));
      }

      // search for a compatible version
      for (AGPVersion version : AGPVersion.values()) {
        // Only major and minor are compared; the patch part and any suffix like "-alpha" are
        // ignored.
        if ((version.major == major) && (version.minor == minor)) {
          return version;
        }
      }
    }

    logger.warn("Unknown Android Gradle Plugin version \"" + rawAGPVersion + "\" detected");
    return VUNKNOWN;
  }

  /**
   * Detects whether this {@code AGPVersion} is one of the given {@code AGPVersion} values.
   *
   * @param versions {@code AGPVersion} values to compare with
   * @return {@code true} if this value is one of the given values
   */
  public boolean isEither(AGPVersion... versions) {
    // With no arguments the loop is skipped and the result is false.
    for (AGPVersion v : versions) {
      if (v == this) {
        return true;
      }
    }
    return false;
  }
}
