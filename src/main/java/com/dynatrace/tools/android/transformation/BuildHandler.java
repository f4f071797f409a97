package com.dynatrace.tools.android.transformation;

import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Supplies per-artifact transformers and removal listeners. The listener getters may return null,
 * which callers treat as having nothing to notify.
 */
public interface BuildHandler {

    /**
     * Returns a transformer for a single file for the given artifact.
     *
     * @param artifactId
     *            Name of the artifact these transformations are for
     * @param handleIncremental
     *            Specifies if transformations of incremental build are
     *            supported
     *
     * @return Transformer to transform single files
     */
    FileTransformer getFileTransformer(String artifactId, boolean handleIncremental);


    /**
     * Returns a transformer for a whole jar file for the given artifact.
     *
     * @param artifactId
     *            Name of the artifact these transformations are for
     * @param handleIncremental
     *            Specifies if transformations of incremental build are
     *            supported
     *
     * @return Transformer to transform jar files
     */
    JarTransformer getJarTransformer(String artifactId, boolean handleIncremental);

    /**
     * Returns a consumer that is invoked if a single file was removed during
     * incremental build. The input is the class name derived from the
     * removed file name.
     *
     * @param artifactId
     *            Name of the artifact this is for
     * @return Consumer for single file removals
     */
    Consumer<String> getFileRemovedListener(String artifactId);

    /**
     * Returns a consumer that is invoked if a jar file was removed.
     *
     * @param artifactId
     *            Name of the artifact this is for
     * @return Consumer for jar file removals
     */
    Consumer<Path> getJarRemovedListener(String artifactId);

}
