// Stand-in for the Android Gradle plugin: the plugin behind the id com.android.dynamic-feature.
package com.android.build.gradle;

/**
 * The plugin of a dynamic feature module, applied with the id {@code com.android.dynamic-feature}.
 * It does not extend {@link AppPlugin}, so such a module does not count as having
 * {@code com.android.application}.
 */
public class DynamicFeaturePlugin extends AndroidModulePlugin {
}
