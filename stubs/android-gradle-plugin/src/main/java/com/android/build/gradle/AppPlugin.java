// Stand-in for the Android Gradle plugin: the plugin behind the id com.android.application.
package com.android.build.gradle;

/**
 * The plugin of an Android application module, applied with the id
 * {@code com.android.application}.
 */
public class AppPlugin extends AndroidModulePlugin {
}
