package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.IOException;

/**
 * Runs a BuildHandler over the artifacts of one transformation; BaseTransformer creates a new one
 * for each run.
 */
public interface BuildArtifactTransformer<T> {
  /**
   * Handles the transformation logic of single artifact
   *
   * @param transformData the transformation data
   * @throws IOException                      in case of an transformation error
   * @throws InvalidIncrementalStateException in case of an incremental error
   */
  void handleTransformation(T transformData) throws InvalidIncrementalStateException, IOException;
}
