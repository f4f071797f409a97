package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.IncrementalStateVerifier;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The incremental state of a transform: the direct super types of every instrumented class,
 * grouped by the artifact, a class directory or a jar, that holds the class. It is stored between
 * builds, so that an incremental build can tell whether a changed class still has the super types
 * that the instrumentation of the other classes relied on.
 */
public class IncrementalStateTrackerGroup {
  private final Path serializationFile;
  /**
   * Artifact id, then class name, then the super name followed by the interfaces. It is a HashMap
   * because exactly this object is serialized and cast back.
   */
  private final HashMap<String, HashMap<String, List<String>>> groups;

  private IncrementalStateTrackerGroup(Path serializationFile, HashMap<String, HashMap<String, List<String>>> groups) {
    this.serializationFile = serializationFile;
    this.groups = groups;
  }

  /**
   * A non-incremental build starts from an empty state; an incremental one reads the stored state.
   *
   * @throws InvalidIncrementalStateException when an incremental build finds no readable state
   */
  @SuppressWarnings("unchecked")
  public static IncrementalStateTrackerGroup create(Path serializationFile, boolean incremental) throws InvalidIncrementalStateException {
    if (!incremental) {
      // Any file already present is ignored here and overwritten by store().
      return new IncrementalStateTrackerGroup(serializationFile, new HashMap<>());
    }
    if (!Files.isReadable(serializationFile)) {
      throw new InvalidIncrementalStateException("No incremental state found at " + serializationFile);
    }
    try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(serializationFile))) {
      // The cast checks only that the outer object is a HashMap. A mismatch in the nested types
      // surfaces later, when an entry is used.
      return new IncrementalStateTrackerGroup(serializationFile, (HashMap<String, HashMap<String, List<String>>>) in.readObject());
    } catch (IOException | ClassNotFoundException | ClassCastException e) {
      throw new InvalidIncrementalStateException("Unable to read the incremental state at " + serializationFile + ": " + e);
    }
  }

  /**
   * The verifier of the classes of a directory; a changed class is checked against its recorded
   * super types.
   */
  public IncrementalStateVerifier getVerifier(String artifactId, boolean isChanged) {
    // The directory group is kept and updated in place, so classes not visited in this build keep
    // their recorded entries. An unchanged directory is recorded without checks.
    HashMap<String, List<String>> group = groups.computeIfAbsent(artifactId, id -> new HashMap<>());
    return verifier(isChanged ? group : null, group);
  }

  /**
   * The verifier of the classes of a jar, which replace the jar's earlier classes as a whole; in a
   * changed jar each class is checked against the super types recorded for the earlier jar.
   */
  public IncrementalStateVerifier getJarVerifier(String artifactId, boolean isChanged) {
    // The jar's group is replaced by a fresh one. The old group serves only as the record for a
    // changed jar; with no earlier group nothing is checked.
    HashMap<String, List<String>> group = new HashMap<>();
    HashMap<String, List<String>> recorded = groups.put(artifactId, group);
    return verifier(isChanged ? recorded : null, group);
  }

  private static IncrementalStateVerifier verifier(Map<String, List<String>> recorded, Map<String, List<String>> group) {
    return (className, superName, interfaces) -> {
      List<String> superTypes = new ArrayList<>();
      // The super name comes first, then the interfaces in declared order. equals compares order,
      // so reordered interfaces count as a change.
      superTypes.add(superName);
      superTypes.addAll(Arrays.asList(interfaces));
      List<String> recordedSuperTypes = recorded == null ? null : recorded.get(className);
      // A class with no recorded entry, such as a new class, passes without a check.
      if (recordedSuperTypes != null && !recordedSuperTypes.equals(superTypes)) {
        throw new InvalidIncrementalStateException("The super types of " + className + " changed from " + recordedSuperTypes + " to " + superTypes);
      }
      // Stored even after a successful check, so the next build compares against this build's
      // super types.
      group.put(className, superTypes);
    };
  }

  public void removeClass(String artifactId, String className) {
    Map<String, List<String>> group = groups.get(artifactId);
    if (group != null) {
      group.remove(className);
    }
  }

  public void removeGroup(String artifactId) {
    groups.remove(artifactId);
  }

  public void store() throws IOException {
    // Rewrites the whole file with every group.
    try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(serializationFile))) {
      out.writeObject(groups);
    }
  }
}
