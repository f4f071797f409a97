package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.api.ExcludeOptions;
import com.dynatrace.tools.android.classpath.ClassPathAnalyzer;
import com.dynatrace.tools.android.transformation.BuildHandler;
import com.dynatrace.tools.android.transformation.InstrumentedBuild;
import com.dynatrace.tools.android.transformation.NonInstrumentedBuild;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General transformer which either instruments everything or nothing.
 */
public abstract class BaseTransformer<T> {
  private static final Logger logger = LoggerFactory.getLogger("BaseTransformer");
  private Path serializationFile;
  private Path dumpFile;

  /**
   * Determines the instrumentation configuration for the given script input.
   *
   * @param transformData the script input of a single transformation
   * @return the {@link com.dynatrace.tools.android.api.Configuration} or {@code null} in case of no instrumentation
   */
  protected abstract Configuration determineConfiguration(T transformData);

  /**
   * Transform data freshly created by the compiler
   *
   * @param transformData    the transformation data
   * @param tempDir          temporary directory for this task instance
   * @param isIncremental    indicate whether incremental build is enabled
   * @throws InstrumentationException in case of a fatal instrumentation error
   * @throws IOException              in case of an IO error
   */
  public void transform(T transformData, Path tempDir, boolean isIncremental)
      throws InstrumentationException, IOException {
    // Checked before anything else, since the serialization and dump files are placed in this
    // directory.
    if (tempDir == null) {
      throw new IllegalArgumentException("No temporary directory defined");
    }

    Configuration configuration = determineConfiguration(transformData);
    if (configuration != null) {
      logger.debug("{}", configuration);
      // A disabled configuration is treated the same as no configuration, so the build runs
      // without instrumentation.
      if (!configuration.isEnabled()) {
        logger.debug("Instrumentation is disabled");
        configuration = null;
      }
    }

    // initialize transformer
    Files.createDirectories(tempDir);
    // These paths are fields and are reset on every call, because transform and dumpClass read
    // them later.
    serializationFile = tempDir.resolve("transform.ser");
    dumpFile = tempDir.resolve("error.class.dump");
    // The dump file is removed so that a leftover file from an earlier run is not mistaken for one
    // from this run.
    Files.deleteIfExists(dumpFile);

    logger.debug("Start " + (isIncremental ? "incremental" : "non-incremental") + " transformation");
    try {
      transform(transformData, isIncremental, configuration);
    } catch (InvalidIncrementalStateException e) {
      // A broken incremental state is expected only in incremental mode; a non-incremental run
      // raising it ends the build.
      if (!isIncremental) {
        throw new InstrumentationException("Unexpected error obtained. Please open a support ticket", e);
      }
      // Fallback: the step is retried once as a full rebuild, which deletes all outputs first.
      logger.debug("Switch from incremental to non-incremental transformation");
      try {
        transform(transformData, false, configuration);
      } catch (InvalidIncrementalStateException e1) {
        throw new InstrumentationException("Unexpected error obtained. Please open a support ticket", e1);
      }
    }
  }

  /**
   * Delete all created output files of previous build(s).
   *
   * @param transformData the transformation data
   * @throws IOException should be thrown in case of an io error
   */
  protected abstract void deleteOutputFiles(T transformData) throws IOException;

  /**
   * Creates a class path generator for the given script input.
   *
   * @param transformData the script input of a single execution
   * @return the class path generator
   */
  protected abstract Supplier<URL[]> getClassPathGenerator(T transformData);

  /**
   * Creates the transformer that applies the given handler to every artifact of the transformation
   * data.
   */
  protected abstract BuildArtifactTransformer<T> generateBuildArtifactTransformer(
      BuildHandler buildHandler, boolean isIncremental);

  protected abstract InstrumentationFlavor getInstrumentationFlavor(T transformData);

  protected abstract boolean isSessionReplayEnabled(T transformData);

  /**
   * This method handles the instrumentation process including:
   * <ol>
   *   <li>checking the incremental state</li>
   *   <li>classpath generation</li>
   *   <li>instrumentor initialization</li>
   *   <li>JAR and folder transformation</li>
   * </ol>
   *
   * @param transformData     the transformation data
   * @param incremental       indicates whether the transformation should be incremental or not
   * @param configuration     the active configuration (can be null)
   * @throws InstrumentationException            in case of a fatal instrumentation error
   * @throws IOException                         in case of an IO error
   * @throws InvalidIncrementalStateException    in case of an incremental error
   */
  protected void transform(T transformData, boolean incremental, Configuration configuration) throws InstrumentationException, IOException,
      InvalidIncrementalStateException {
    // A full build must start from empty outputs, because the handlers write output files anew.
    if (!incremental) { // non-incremental
      logger.debug("Delete all files for non-incremental build");
      deleteOutputFiles(transformData);
    }

    BuildHandler handler;
    if (configuration == null) {
      // Removing the saved state means a later instrumented build cannot reuse data from an older
      // instrumented run.
      Files.deleteIfExists(serializationFile); // clean up file
      handler = new NonInstrumentedBuild();
    } else {
      IncrementalStateTrackerGroup tracker = IncrementalStateTrackerGroup.create(serializationFile, incremental);
      Supplier<URL[]> classPathGenerator = getClassPathGenerator(transformData);

      // The null parent keeps plugin and Gradle classes off this class path, so it only reflects
      // the generated class path. The loader is closed when the block ends.
      try (URLClassLoader classLoader = URLClassLoader.newInstance(classPathGenerator.get(), null)) {
        logger.debug("classLoader content " + Arrays.toString(classLoader.getURLs()));

        boolean isSessionReplayEnabled = isSessionReplayEnabled(transformData);
        // The class path is verified before the instrumentor is built, so a failed check stops the
        // run before any output is written.
        new ClassPathAnalyzer(classLoader).verifyClassPath(isSessionReplayEnabled);

        ExcludeOptions excludeOptions = configuration.getExclude();
        ExclusionManager exclusionManager = new ExclusionManager(excludeOptions.getClassLevelFilter(),
                excludeOptions.getMethodLevelFilter());

        Instrumentor instrumentor;
        try {
          instrumentor = new InstrumentorConfigurator(configuration, exclusionManager,
                  getInstrumentationFlavor(transformData), isSessionReplayEnabled)
                  .generateVariantSpecificInstrumentor(classLoader, this::dumpClass);
        } catch (Exception e) {
          throw new InstrumentationException("Unable to instantiate instrumentor, Please open a support ticket", e);
        }
        handler = new InstrumentedBuild(instrumentor, tracker);
        generateBuildArtifactTransformer(handler, incremental).handleTransformation(transformData);
        // State is stored only after all artifacts have been handled; if handling throws, the
        // saved state is left unchanged.
        tracker.store();

        Set<String> exclusionReport = exclusionManager.getExclusionReport();
        if (!exclusionReport.isEmpty()) {
          logger.debug("The following classes/methods have been excluded from instrumentation:");
          exclusionReport.stream().sorted(String::compareTo).forEach(s -> logger.debug("  " + s));
        }

        // The instrumented path returns here so the handler is not run a second time by the call
        // below the block.
        return;
      }
    }
    generateBuildArtifactTransformer(handler, incremental).handleTransformation(transformData);
  }

  /**
   * Writes the bytes of a class that failed instrumentation to the dump file, replacing an earlier
   * dump. A write failure is only logged so it does not hide the original error.
   */
  private void dumpClass(byte[] bytes) {
    try (OutputStream out = Files.newOutputStream(dumpFile)) {
      out.write(bytes);
      out.flush();
    } catch (IOException ioe) {
      logger.info("unable to dump class file", ioe);
    }
  }
}
