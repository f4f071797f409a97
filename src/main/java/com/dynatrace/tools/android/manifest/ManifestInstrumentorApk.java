/*
 * Gradle task action that finds the task's manifest output directory, resolves the manifest for
 * the configured sub-variant inside it and instruments that file in place.
 */
package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.util.Utils;

import java.io.File;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;

public class ManifestInstrumentorApk extends ManifestInstrumentorBase implements Action<Task> {

    private static final String GET_MANIFEST_OUTPUT_DIRECTORY = "getManifestOutputDirectory";
    private AndroidManifestProcessor processor;

    
    public ManifestInstrumentorApk(String subVariantName, boolean failsOnWarning) {
        super(subVariantName);
        this.processor = new AndroidManifestProcessor(failsOnWarning);
    }

    @Override
    public void execute(Task task) {
        File manifestOutputDirectory;
        try {
            // A value that cannot be read or is not a File stops the build with a GradleException,
            // unlike manifest problems, which the processor handles under failsOnWarning.
            manifestOutputDirectory = (File) Utils.getValue(task, GET_MANIFEST_OUTPUT_DIRECTORY);
        } catch (Exception e) {
            logger.error(FAILED_FINDING_MANIFEST);
            throw new GradleException(FAILED_FINDING_MANIFEST, e);
        }

        processor.instrumentManifest(selectManifestFile(manifestOutputDirectory.toPath()));
    }
}
