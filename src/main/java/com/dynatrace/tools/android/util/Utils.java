package com.dynatrace.tools.android.util;

import com.dynatrace.tools.android.AGPVersion;

import java.io.IOException;
import java.util.Collections;

import org.gradle.api.GradleException;
import org.gradle.util.GradleVersion;

/**
 * Version checks of the build's class path and small reflective helpers.
 */
public final class Utils {
  /**
   * The lowest Gradle version with every Gradle API the plugin calls: lazy task registration, named
   * task lookup and configureEach came with Gradle 4.9.
   */
  private static final GradleVersion MIN_GRADLE_VERSION = GradleVersion.version("4.9");
  private static final String AGP_VERSION_CLASS = "com.android.builder.model.Version";
  private static final String AGP_VERSION_FIELD = "ANDROID_GRADLE_PLUGIN_VERSION";
  private static final String PLUGIN_CLASS_FILE = "com/dynatrace/tools/android/DynatracePlugin.class";

  private Utils() {
  }

  public static void verifyGradleVersion() {
    GradleVersion current = GradleVersion.current();
    // The base version drops qualifiers, so a 4.9 release candidate counts as 4.9 and passes.
    if (current.getBaseVersion().compareTo(MIN_GRADLE_VERSION) < 0) {
      throw new GradleException("The Dynatrace Android Gradle plugin requires Gradle " + MIN_GRADLE_VERSION.getVersion()
          + " or newer, but this build runs with Gradle " + current.getVersion());
    }
  }

  /**
   * Reads the version of the Android Gradle plugin from the build class path, where the Android
   * Gradle plugin versions 3.1 to 7.x keep it in a constant.
   */
  public static AGPVersion determineAndVerifyAGPVersion() {
    String rawVersion;
    try {
      // With initialize set to false, the class is found without running its static initializer.
      // Reading the constant reflectively ties the plugin to no single Android Gradle plugin
      // version at compile time.
      Class<?> versionClass = Class.forName(AGP_VERSION_CLASS, false, Utils.class.getClassLoader());
      rawVersion = (String) versionClass.getField(AGP_VERSION_FIELD).get(null);
    } catch (ReflectiveOperationException e) {
      throw new GradleException("Unable to determine the version of the Android Gradle plugin. The Dynatrace Android Gradle plugin "
          + "must be on the same build script class path as the Android Gradle plugin.", e);
    }
    return AGPVersion.determineAGPVersion(rawVersion);
  }

  /**
   * Detects a second copy of this plugin, such as an older version, on the build class path.
   */
  public static boolean isOldPluginApplied() {
    try {
      // More than one copy of the plugin's class file visible to this class loader counts as an
      // old plugin. An I/O error counts as none.
      return Collections.list(Utils.class.getClassLoader().getResources(PLUGIN_CLASS_FILE)).size() > 1;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Only the first character changes: "debug" gives "Debug". An empty string comes back as it is,
   * and null throws.
   */
  public static String capitalize(String value) {
    if (value.isEmpty()) {
      return value;
    }
    return Character.toUpperCase(value.charAt(0)) + value.substring(1);
  }

  /**
   * Calls the public getter of the given name, without arguments, on the object.
   */
  public static Object getValue(Object object, String getterName) throws ReflectiveOperationException {
    // getMethod finds only public methods, including inherited ones. A missing getter throws
    // NoSuchMethodException.
    return object.getClass().getMethod(getterName).invoke(object);
  }
}
