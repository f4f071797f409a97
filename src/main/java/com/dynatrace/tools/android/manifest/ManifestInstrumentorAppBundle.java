/*
 * Gradle task action for app bundle builds that instruments two manifests in place, each resolved
 * for the sub-variant: one in the task's manifest output directory and one in its bundle manifest
 * output directory. Both directories are read before any file is touched. A lookup failure
 * therefore stops the build with a GradleException without changing either manifest.
 */
package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.AGPVersion;
import com.dynatrace.tools.android.util.Utils;

import java.io.File;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.api.file.Directory;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Provider;

public class ManifestInstrumentorAppBundle extends ManifestInstrumentorBase implements Action<Task> {

    private static final String GET_BUNDLE_MANIFEST_OUTPUT_DIRECTORY = "getBundleManifestOutputDirectory";
    private static final String GET_MANIFEST_OUTPUT_DIRECTORY = "getManifestOutputDirectory";
    private AndroidManifestProcessor processor;
    /**
     * Chooses how the bundle directory value is read; the plain manifest directory is read the
     * same way for every version.
     */
    private AGPVersion pluginVersion;

    public ManifestInstrumentorAppBundle(String subVariantName, AGPVersion pluginVersion, boolean failsOnWarning) {
        super(subVariantName);
        this.pluginVersion = pluginVersion;
        this.processor = new AndroidManifestProcessor(failsOnWarning);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(Task task) {
        File manifestDir;
        File bundleManifestDir;
        try {
        	/* With AGP 3.3, 3.4 and 3.5 getBundleManifestOutputDirectory() returns a File,
        	 * with other versions it returns a DirectoryProperty.
        	 */
        	Provider<Directory> directory = (Provider<Directory>) Utils.getValue(task, GET_MANIFEST_OUTPUT_DIRECTORY);
        	// The provider is resolved here, when the action runs, to a concrete directory.
        	manifestDir = directory.get().getAsFile();      	
            if (pluginVersion.isEither(AGPVersion.V3_3, AGPVersion.V3_4, AGPVersion.V3_5)) {
            	bundleManifestDir = (File) Utils.getValue(task, GET_BUNDLE_MANIFEST_OUTPUT_DIRECTORY);
            } else {
          	    DirectoryProperty bundleManifestDirectory = (DirectoryProperty) Utils.getValue(task, GET_BUNDLE_MANIFEST_OUTPUT_DIRECTORY);
            	bundleManifestDir = bundleManifestDirectory.getAsFile().get();
            }
        } catch (Exception e) {
            logger.error(FAILED_FINDING_MANIFEST);
            throw new GradleException(FAILED_FINDING_MANIFEST, e);
        }

        processor.instrumentManifest(selectManifestFile(manifestDir.toPath()));
        // The two calls are independent: with failsOnWarning off, a problem with the first
        // manifest is logged and the second is still processed.
        processor.instrumentManifest(selectManifestFile(bundleManifestDir.toPath()));
    }
}
