/*
 * Contract for writing a transformed copy of an input jar to an output path.
 */
package com.dynatrace.tools.android.transformation;

import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.IOException;
import java.nio.file.Path;

public interface JarTransformer {
    void transformJar(Path input, Path output) throws IOException, InvalidIncrementalStateException;
}
