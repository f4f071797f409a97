// Stand-in for the Android Gradle plugin: a jar handed to a transform.
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent.ContentType;
import com.android.build.api.transform.QualifiedContent.DefaultContentType;
import com.android.build.api.transform.QualifiedContent.Scope;
import com.android.build.api.transform.Status;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/**
 * A jar of classes with its status since the last run.
 */
public class JarInputImpl implements JarInput {
  private final String name;
  private final File file;
  private final Set<? super Scope> scopes;
  private final Status status;

  public JarInputImpl(String name, File file, Set<? super Scope> scopes, Status status) {
    this.name = name;
    this.file = file;
    this.scopes = scopes;
    this.status = status;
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
  public Status getStatus() {
    return status;
  }
}
