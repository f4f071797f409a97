// Stand-in for the Android Gradle plugin: a class directory handed to a transform.
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.QualifiedContent.ContentType;
import com.android.build.api.transform.QualifiedContent.DefaultContentType;
import com.android.build.api.transform.QualifiedContent.Scope;
import com.android.build.api.transform.Status;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A directory of classes; in an incremental run the changed files map tells what changed.
 */
public class DirectoryInputImpl implements DirectoryInput {
  private final String name;
  private final File file;
  private final Set<? super Scope> scopes;
  private final Map<File, Status> changedFiles;

  public DirectoryInputImpl(String name, File file, Set<? super Scope> scopes, Map<File, Status> changedFiles) {
    this.name = name;
    this.file = file;
    this.scopes = scopes;
    this.changedFiles = changedFiles;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public File getFile() {
    return file;
  }

  /** Always {CLASSES}. */
  @Override
  public Set<ContentType> getContentTypes() {
    // AGP reports the stream's content types, which may include RESOURCES.
    return Collections.singleton(DefaultContentType.CLASSES);
  }

  @Override
  public Set<? super Scope> getScopes() {
    return scopes;
  }

  @Override
  public Map<File, Status> getChangedFiles() {
    return changedFiles;
  }
}
