// Stand-in for the Android Gradle plugin: where a transform writes its outputs.
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.Format;
import com.android.build.api.transform.QualifiedContent.ContentType;
import com.android.build.api.transform.QualifiedContent.Scope;
import com.android.build.api.transform.TransformOutputProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Places every output below one root folder, named after the content: a directory as is, a jar
 * with ".jar" appended.
 */
public class OutputProviderImpl implements TransformOutputProvider {
  private final File root;

  public OutputProviderImpl(File root) {
    this.root = root;
  }

  /** Deletes the root folder with everything in it. */
  @Override
  public void deleteAll() throws IOException {
    if (!root.exists()) {
      return;
    }
    final List<Path> paths;
    try (Stream<Path> walk = Files.walk(root.toPath())) {
      paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
    }
    for (Path path : paths) {
      Files.delete(path);
    }
  }

  /**
   * Returns root/name for a directory and root/name.jar for a jar; the folder holding it is
   * created.
   */
  @Override
  public File getContentLocation(String name, Set<ContentType> types, Set<? super Scope> scopes, Format format) {
    // AGP names outputs by a running index kept in __content__.json; here the name is used as is,
    // so two inputs with equal names share one location.
    final String fileName = format == Format.JAR && !name.endsWith(".jar") ? name + ".jar" : name;
    final File location = new File(root, fileName);
    location.getParentFile().mkdirs();
    return location;
  }
}
