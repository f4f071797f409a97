// Stand-in for the Android Gradle plugin: the task that merges a variant's manifest.
package com.android.build.gradle.tasks;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariantOutput;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;

/**
 * Stands for manifest merging: copies the module's {@code src/main/AndroidManifest.xml} unchanged
 * to {@code build/intermediates/merged_manifests/<output dir name>/AndroidManifest.xml}.
 */
public class ProcessApplicationManifest extends DefaultTask {
  private final DirectoryProperty multiApkManifestOutputDirectory;
  private ApplicationVariant variant;

  public ProcessApplicationManifest() {
    multiApkManifestOutputDirectory = getProject().getObjects().directoryProperty();
    multiApkManifestOutputDirectory.set(getProject().getLayout().getBuildDirectory().dir("intermediates/merged_manifests"));
  }

  /** The folder that holds one merged manifest per variant output. */
  @OutputDirectory
  public DirectoryProperty getMultiApkManifestOutputDirectory() {
    return multiApkManifestOutputDirectory;
  }

  public void setVariant(ApplicationVariant variant) {
    this.variant = variant;
  }

  /**
   * Writes the "merged" manifest of each output of the variant.
   */
  @TaskAction
  public void processManifest() {
    final File source = getProject().file("src/main/AndroidManifest.xml");
    if (!source.isFile()) {
      throw new GradleException("No manifest found at " + source);
    }
    final Path outputDir = multiApkManifestOutputDirectory.get().getAsFile().toPath();
    for (BaseVariantOutput output : variant.getOutputs()) {
      final Path target = outputDir.resolve(output.getDirName()).resolve("AndroidManifest.xml");
      try {
        Files.createDirectories(target.getParent());
        // Copies the manifest unchanged, where the plugin's real task merges library manifests,
        // overlays and placeholders into it.
        Files.copy(source.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        throw new GradleException("Failed to write the merged manifest " + target, e);
      }
    }
  }
}
