/*
 * Plugs the Android Gradle transform API into BaseTransformer. Configuration, session replay flag
 * and instrumentation flavor are fixed at construction and returned for every invocation. Output
 * deletion and the class path come from the TransformInvocation, and the work on the artifacts is
 * delegated to AgpBuildArtifactTransformer.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.TransformInvocation;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.BaseTransformer;
import com.dynatrace.tools.android.BuildArtifactTransformer;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.classpath.ClassPathGenerator;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.function.Supplier;

public class AgpTransformer extends BaseTransformer<TransformInvocation> {

	private final Configuration configuration;
	/**
	 * Boot class path entries, combined with the invocation's inputs and referenced inputs in the
	 * class path that ClassPathGenerator builds.
	 */
	private final List<File> bootClasspath;
	private final boolean isSessionReplayEnabled;
	private final InstrumentationFlavor instrumentationFlavor;

    public AgpTransformer(final Configuration configuration, List<File> bootClasspath, boolean isSessionReplayEnabled, InstrumentationFlavor instrumentationFlavor) {
    	this.configuration = configuration;
    	this.bootClasspath = bootClasspath;
		this.isSessionReplayEnabled = isSessionReplayEnabled;
		this.instrumentationFlavor = instrumentationFlavor;
    }

	@Override
	protected Configuration determineConfiguration(TransformInvocation transformInvocation) {
		return configuration;
	}

	@Override
	protected void deleteOutputFiles(TransformInvocation transformInvocation) throws IOException {
		// Clears all content under the invocation's output provider.
		transformInvocation.getOutputProvider().deleteAll();
	}

	@Override
	protected Supplier<URL[]> getClassPathGenerator(TransformInvocation transformInvocation) {
		// Built per invocation from that invocation's inputs; the generator supplies the URLs when
		// asked.
		return new ClassPathGenerator(bootClasspath, transformInvocation.getInputs(), transformInvocation.getReferencedInputs());
	}

	@Override
	protected BuildArtifactTransformer<TransformInvocation> generateBuildArtifactTransformer(BuildHandler buildHandler, boolean isIncremental) {
		return new AgpBuildArtifactTransformer(buildHandler,isIncremental);
	}

	@Override
	protected InstrumentationFlavor getInstrumentationFlavor(TransformInvocation transformInvocation) {
		return instrumentationFlavor;
	}

	@Override
	protected boolean isSessionReplayEnabled(TransformInvocation transformData) {
		return isSessionReplayEnabled;
	}
}
