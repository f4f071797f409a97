/*
 * Checks IncrementalStateTrackerGroup across two builds. A full build records each class's super
 * class and interfaces for each input, whether a folder verifier or a jar verifier, and store()
 * writes them to a file. An incremental build loads that file and throws
 * InvalidIncrementalStateException when the file is missing or a recorded class now has other
 * super types.
 */
package com.dynatrace.tools.android;

import static org.junit.Assert.assertThrows;

import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The stored state decides when an incremental build has to start over.
 */
public class IncrementalStateTrackerGroupTest {
  /**
   * An empty interface list.
   */
  private static final String[] NONE = {};

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void changedSuperTypesOrMissingStateInvalidateIncrementalBuild() throws Exception {
    Path file = folder.getRoot().toPath().resolve("transform.ser");
    // Incremental mode needs stored state, so create throws while no file exists yet.
    assertThrows(InvalidIncrementalStateException.class, () -> IncrementalStateTrackerGroup.create(file, true));

    IncrementalStateTrackerGroup full = IncrementalStateTrackerGroup.create(file, false);
    full.getVerifier("classes", false).verify("com.example.Main", "android.app.Activity", NONE);
    full.getVerifier("classes", false).verify("com.example.Gone", "android.app.Activity", NONE);
    full.getJarVerifier("lib.jar", false).verify("com.example.Lib", "java.lang.Object", new String[] {"java.lang.Runnable"});
    // Gone is dropped from the record before store, so the incremental run accepts it with a
    // different super class.
    full.removeClass("classes", "com.example.Gone");
    full.store();

    IncrementalStateTrackerGroup incremental = IncrementalStateTrackerGroup.create(file, true);
    incremental.getVerifier("classes", true).verify("com.example.Main", "android.app.Activity", NONE);
    incremental.getVerifier("classes", true).verify("com.example.Gone", "java.lang.Object", NONE);
    // Main's super class changed from Activity to Object, so the incremental state is invalid.
    assertThrows(InvalidIncrementalStateException.class,
        () -> incremental.getVerifier("classes", true).verify("com.example.Main", "java.lang.Object", NONE));
    // Lib lost its Runnable interface, which shows that interfaces are compared as well as the
    // super class.
    assertThrows(InvalidIncrementalStateException.class,
        () -> incremental.getJarVerifier("lib.jar", true).verify("com.example.Lib", "java.lang.Object", NONE));
  }
}
