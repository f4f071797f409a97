/*
 * Transforms one source file into dest; className is the class name derived from the file's path.
 */
package com.dynatrace.tools.android.transformation;

import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.IOException;
import java.nio.file.Path;

@FunctionalInterface
public interface FileTransformer {
	void transformFile(Path source, Path dest, String className) throws IOException, InvalidIncrementalStateException;

}
