/*
 * Gradle task action for multi-APK builds that reads the task's multi-APK manifest output
 * directory as a DirectoryProperty, resolves the sub-variant manifest in it and instruments that
 * file in place.
 */
package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.util.Utils;

import java.nio.file.Path;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.api.file.DirectoryProperty;

public class ManifestInstrumentorMultiApk extends ManifestInstrumentorBase implements Action<Task> {

	private static final String GET_MULTI_APK_MANIFEST_OUTPUT_DIRECTORY = "getMultiApkManifestOutputDirectory";
	private AndroidManifestProcessor processor;

	public ManifestInstrumentorMultiApk(final String subVariantName, boolean failsOnWarning) {
		super(subVariantName);
		this.processor = new AndroidManifestProcessor(failsOnWarning);
	}

	@Override
	public void execute(Task task) {
		Path manifestDir;
		try {
			  DirectoryProperty property = (DirectoryProperty)Utils.getValue(task, GET_MULTI_APK_MANIFEST_OUTPUT_DIRECTORY);
			  // A missing property, a wrong type or an unset directory all land in the catch below
			  // and fail the build with a GradleException.
			  manifestDir =  property.getAsFile().get().toPath();
		} catch (Exception e) {
		    logger.error(FAILED_FINDING_MANIFEST);
			throw new GradleException(FAILED_FINDING_MANIFEST, e);
		}

		processor.instrumentManifest(selectManifestFile(manifestDir));
	}
}
