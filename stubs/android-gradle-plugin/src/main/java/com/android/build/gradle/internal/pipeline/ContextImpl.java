// Stand-in for the Android Gradle plugin: the context a transform runs in.
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.Context;

import java.io.File;

import org.gradle.api.logging.LoggingManager;
import org.gradle.workers.WorkerExecutor;

/**
 * The context of one transform run; it offers no logging manager and no worker executor.
 */
public class ContextImpl implements Context {
  private final File temporaryDir;
  private final String variantName;
  private final String path;

  public ContextImpl(File temporaryDir, String variantName, String path) {
    this.temporaryDir = temporaryDir;
    this.variantName = variantName;
    this.path = path;
  }

  /** Always {@code null}. */
  @Override
  public LoggingManager getLogging() {
    // AGP returns the task's logging manager here.
    return null;
  }

  @Override
  public File getTemporaryDir() {
    return temporaryDir;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public String getVariantName() {
    return variantName;
  }

  /** Always {@code null}. */
  @Override
  public WorkerExecutor getWorkerExecutor() {
    return null;
  }
}
