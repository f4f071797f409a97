/*
 * Leaves classes and jars unchanged: both transformers copy input to output, overwrite an existing
 * output, and ignore the artifact id, change flag and class name.
 */
package com.dynatrace.tools.android.transformation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

public class NonInstrumentedBuild implements BuildHandler {
    @Override
    public Consumer<String> getFileRemovedListener(String artifactId) {
        // No removal listener is offered; both the file and jar variants return null.
        return null;
    }

    @Override
    public FileTransformer getFileTransformer(String artifactId, boolean isChanged) {
        return (input, output, className) -> Files.copy(input, output, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public Consumer<Path> getJarRemovedListener(String artifactId) {
        return null;
    }

    @Override
    public JarTransformer getJarTransformer(String artifactId, boolean isChanged) {
        return (input, output) -> Files.copy(input, output, StandardCopyOption.REPLACE_EXISTING);
    }
}
