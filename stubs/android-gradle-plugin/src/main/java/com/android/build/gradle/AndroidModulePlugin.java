// Stand-in for the Android Gradle plugin: what its application and dynamic feature plugins share.
package com.android.build.gradle;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.api.DefaultApplicationVariant;
import com.android.build.gradle.internal.pipeline.TransformTask;
import com.android.build.gradle.tasks.ProcessApplicationManifest;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Sets up an Android module: the {@code api} configuration, the {@code android} extension and,
 * after evaluation, the variants "debug" and "release" with their transform and manifest tasks, and
 * the transform tasks of the test variant "debugAndroidTest".
 */
public abstract class AndroidModulePlugin implements Plugin<Project> {
  /**
   * Fixed names; AGP derives the variants from the build types and product flavors.
   */
  private static final List<String> VARIANT_NAMES = List.of("debug", "release");

  @Override
  public void apply(Project project) {
    // Only api is created; AGP also creates implementation, compileOnly and other configurations.
    project.getConfigurations().create("api");
    final AppExtension android = new AppExtension(project);
    project.getExtensions().add(AppExtension.class, "android", android);

    // Registered during apply, so it runs before the afterEvaluate actions of plugins applied
    // later.
    project.afterEvaluate(evaluatedProject -> {
      final List<Transform> transforms = new ArrayList<>(android.getTransforms());
      for (String variantName : VARIANT_NAMES) {
        final ApplicationVariant variant = new DefaultApplicationVariant(variantName, project.getObjects());
        registerTransformTasks(project, transforms, variantName, "src/main/java");
        project.getTasks().register("process" + TransformTask.capitalize(variantName) + "Manifest",
            ProcessApplicationManifest.class, task -> task.setVariant(variant));
        // Added only after its tasks exist, since other plugins look them up for each variant.
        android.getApplicationVariants().add(variant);
      }
      // The tested build type is "debug"; its test variant is no application variant.
      registerTransformTasks(project, transforms, "debugAndroidTest", "src/androidTest/java");
    });
  }

  private static void registerTransformTasks(Project project, List<Transform> transforms, String variantName, String sourceDir) {
    for (Transform transform : transforms) {
      project.getTasks().register(TransformTask.taskName(transform, variantName), TransformTask.class, task -> {
        task.setTransform(transform);
        task.setVariant(variantName, project.file(sourceDir));
      });
    }
  }
}
