// Stand-in for the Android Gradle plugin: one group of transform inputs.
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInput;

import java.util.Collection;

/**
 * Class directories and jars handed to a transform together.
 */
public class TransformInputImpl implements TransformInput {
  private final Collection<DirectoryInput> directoryInputs;
  private final Collection<JarInput> jarInputs;

  public TransformInputImpl(Collection<DirectoryInput> directoryInputs, Collection<JarInput> jarInputs) {
    this.directoryInputs = directoryInputs;
    this.jarInputs = jarInputs;
  }

  @Override
  public Collection<JarInput> getJarInputs() {
    return jarInputs;
  }

  @Override
  public Collection<DirectoryInput> getDirectoryInputs() {
    return directoryInputs;
  }
}
