// Stand-in for the Android Gradle plugin: the "android" extension of an application module.
package com.android.build.gradle;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.api.ApplicationVariant;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gradle.api.DomainObjectSet;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;

/**
 * The {@code android} extension: registered transforms, the application variants and the boot
 * class path.
 */
public class AppExtension {
  /** The Android framework that stands for the SDK's android.jar. */
  private static final String ANDROID_JAR = "org.robolectric:android-all:5.0.2_r3-robolectric-r0";

  private final Project project;
  private final List<Transform> transforms = new ArrayList<>();
  private final DomainObjectSet<ApplicationVariant> applicationVariants;
  private List<File> bootClasspath;

  public AppExtension(Project project) {
    this.project = project;
    this.applicationVariants = project.getObjects().domainObjectSet(ApplicationVariant.class);
  }

  /**
   * Registers a transform; a task runs it for each variant. The dependencies are accepted and
   * ignored.
   */
  public void registerTransform(Transform transform, Object... dependencies) {
    transforms.add(transform);
  }

  /** The variants of the module; they are added after the project has been evaluated. */
  public DomainObjectSet<ApplicationVariant> getApplicationVariants() {
    return applicationVariants;
  }

  /**
   * The SDK's android.jar, resolved once from the project's repositories.
   */
  public synchronized List<File> getBootClasspath() {
    if (bootClasspath == null) {
      final Configuration androidJar = project.getConfigurations()
          .detachedConfiguration(project.getDependencies().create(ANDROID_JAR));
      androidJar.setTransitive(false);
      bootClasspath = Collections.unmodifiableList(new ArrayList<>(androidJar.resolve()));
    }
    return bootClasspath;
  }

  /** The transforms registered so far, in order. */
  List<Transform> getTransforms() {
    return transforms;
  }
}
