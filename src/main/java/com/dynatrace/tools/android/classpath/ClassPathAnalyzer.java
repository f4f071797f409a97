package com.dynatrace.tools.android.classpath;

import org.gradle.api.GradleException;

/**
 * Checks that the class path of a variant holds the agents that the inserted calls go to.
 */
public class ClassPathAnalyzer {
  /**
   * These are resource paths, not class names. The class loader is only asked whether the file
   * exists, so no agent class is loaded or initialized here.
   */
  private static final String AGENT_CLASS = "com/dynatrace/android/agent/Dynatrace.class";
  private static final String REPLAY_AGENT_CLASS = "com/dynatrace/android/api/DynatraceSessionReplay.class";

  private final ClassLoader classLoader;

  public ClassPathAnalyzer(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  /**
   * @throws GradleException when the agent, or with session replay the session replay agent, is
   *                         missing
   */
  public void verifyClassPath(boolean isSessionReplayEnabled) {
    if (classLoader.getResource(AGENT_CLASS) == null) {
      throw new GradleException("The Dynatrace Android agent is not on the class path of this variant. "
          + "The plugin adds it to the 'api' configuration of application modules; make sure that this configuration reaches the variant.");
    }
    // The core agent is checked first, so its absence is reported even with session replay on. The
    // session replay agent is only required when replay is enabled.
    if (isSessionReplayEnabled && classLoader.getResource(REPLAY_AGENT_CLASS) == null) {
      throw new GradleException("Session replay is enabled, but the session replay agent is not on the class path of this variant. "
          + "Add it with the Gradle project property '-Pdynatrace.addSessionReplayDependency=true' or as a dependency of the module.");
    }
  }
}
