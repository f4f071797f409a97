// Stand-in for the Android Gradle plugin: its implementation of a variant output.
package com.android.build.gradle.internal.api;

import com.android.build.gradle.api.BaseVariantOutput;

/**
 * A variant output that only knows its folder name.
 */
public class DefaultVariantOutput implements BaseVariantOutput {
  private final String dirName;

  public DefaultVariantOutput(String dirName) {
    this.dirName = dirName;
  }

  @Override
  public String getDirName() {
    return dirName;
  }
}
