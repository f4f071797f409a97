// Stand-in for the Android Gradle plugin: the task that runs a registered transform for a variant.
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent.Scope;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.AppExtension;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.tasks.TaskAction;

/**
 * Runs one transform for one variant: it compiles the variant's sources into
 * {@code build/intermediates/javac/<variant>/classes}, then hands that directory and the jars of the
 * {@code api} configuration to the transform, whose outputs go to
 * {@code build/intermediates/transforms/<transform name>/<variant>}. When the transform is
 * incremental and the task has run before with the same declared inputs and parameter inputs, the
 * invocation is incremental: it lists the class files and jars whose content differs from what the
 * previous run was given.
 */
public class TransformTask extends DefaultTask {
  /**
   * What the previous run was given, beside the outputs: each input file with a hash of its content,
   * and under {@link #DECLARED_INPUTS} a hash of the task's declared inputs and the transform's
   * parameter inputs.
   */
  private static final String INPUTS_RECORD = "inputs.properties";
  private static final String DECLARED_INPUTS = "declaredInputs";

  private Transform transform;
  private String variantName;
  private File sourceDir;

  /**
   * The task's name: "transform", the input types in UpperCamel case joined by "And", "With", the
   * transform's name and "For" the variant, e.g. {@code transformClassesWithDynatraceTransformerForDebug}.
   */
  public static String taskName(Transform transform, String variantName) {
    final String inputTypes = transform.getInputTypes().stream()
        .map(type -> upperCamel(type.name()))
        .sorted()
        .collect(Collectors.joining("And"));
    return "transform" + inputTypes + "With" + capitalize(transform.getName()) + "For" + capitalize(variantName);
  }

  /** Upper-cases the first letter. */
  public static String capitalize(String name) {
    return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
  }

  private static String upperCamel(String upperUnderscore) {
    final StringBuilder result = new StringBuilder();
    for (String word : upperUnderscore.split("_")) {
      if (!word.isEmpty()) {
        result.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
      }
    }
    return result.toString();
  }

  public void setTransform(Transform transform) {
    this.transform = transform;
  }

  public void setVariant(String variantName, File sourceDir) {
    this.variantName = variantName;
    this.sourceDir = sourceDir;
  }

  /**
   * Compiles the variant's sources and runs the transform over them and the {@code api} jars.
   * Runtime exceptions of the transform propagate unchanged; checked ones are wrapped in a
   * {@link GradleException}.
   */
  @TaskAction
  public void runTransform() throws IOException {
    final Project project = getProject();
    final AppExtension android = project.getExtensions().getByType(AppExtension.class);
    final Set<File> apiFiles = project.getConfigurations().getByName("api").resolve();

    final List<File> classPath = new ArrayList<>(android.getBootClasspath());
    classPath.addAll(apiFiles);
    final File classesDir = new File(project.getBuildDir(), "intermediates/javac/" + variantName + "/classes");
    // AGP compiles in its own javac task; here the transform task compiles first, and every run
    // recompiles all sources.
    compile(sourceDir, classesDir, classPath);

    final File outputRoot = new File(project.getBuildDir(), "intermediates/transforms/" + transform.getName() + "/" + variantName);
    final Path record = outputRoot.toPath().resolve(INPUTS_RECORD);
    final Properties previous = new Properties();
    if (transform.isIncremental() && Files.exists(record)) {
      try (InputStream in = Files.newInputStream(record)) {
        previous.load(in);
      }
    }
    final Properties current = new Properties();
    current.setProperty(DECLARED_INPUTS, declaredInputsHash());
    // As in Gradle, a change of the task's declared inputs or of the transform's parameter inputs
    // makes the run a full one.
    final boolean incremental = current.getProperty(DECLARED_INPUTS).equals(previous.remove(DECLARED_INPUTS));
    if (!incremental) {
      // A full run compares with nothing, so every input counts as added.
      previous.clear();
    }
    // Deleted first, so a failed run makes the next one a full run.
    Files.deleteIfExists(record);

    final Map<File, Status> changedFiles = new HashMap<>();
    try (Stream<Path> walk = Files.walk(classesDir.toPath())) {
      for (Path classFile : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
        final Status status = status(classFile.toFile(), previous, current);
        if (status != Status.NOTCHANGED) {
          changedFiles.put(classFile.toFile(), status);
        }
      }
    }
    // The transform's getScopes() and getReferencedScopes() are not consulted; AGP hands over only
    // the requested scopes and passes referenced ones as referenced inputs.
    final List<JarInput> jars = new ArrayList<>();
    for (File jar : apiFiles) {
      if (jar.getName().endsWith(".jar")) {
        jars.add(new JarInputImpl(jar.getName(), jar, EnumSet.of(Scope.EXTERNAL_LIBRARIES), status(jar, previous, current)));
      }
    }
    // What the previous run had and this one lacks
    for (String path : previous.stringPropertyNames()) {
      final File removed = new File(path);
      if (removed.toPath().startsWith(classesDir.toPath())) {
        changedFiles.put(removed, Status.REMOVED);
      } else {
        jars.add(new JarInputImpl(removed.getName(), removed, EnumSet.of(Scope.EXTERNAL_LIBRARIES), Status.REMOVED));
      }
    }

    final DirectoryInput classes = new DirectoryInputImpl("classes", classesDir, EnumSet.of(Scope.PROJECT), changedFiles);
    final Collection<TransformInput> inputs = Collections.singletonList(
        new TransformInputImpl(Collections.singletonList(classes), jars));
    final TransformInvocation invocation = new TransformInvocationImpl(
        new ContextImpl(getTemporaryDir(), variantName, getPath()), inputs, Collections.emptyList(),
        new OutputProviderImpl(outputRoot), incremental);

    try {
      transform.transform(invocation);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new GradleException("Transform " + transform.getName() + " was interrupted", e);
    } catch (IOException | TransformException e) {
      throw new GradleException("Transform " + transform.getName() + " failed: " + e.getMessage(), e);
    }
    Files.createDirectories(outputRoot.toPath());
    try (OutputStream out = Files.newOutputStream(record)) {
      current.store(out, null);
    }
  }

  /**
   * Records the file's content hash in {@code current} and takes it out of {@code previous}; the
   * status compares the two.
   */
  private static Status status(File file, Properties previous, Properties current) throws IOException {
    final String hash = Base64.getEncoder().encodeToString(sha256().digest(Files.readAllBytes(file.toPath())));
    current.setProperty(file.getPath(), hash);
    final Object previousHash = previous.remove(file.getPath());
    return previousHash == null ? Status.ADDED : previousHash.equals(hash) ? Status.NOTCHANGED : Status.CHANGED;
  }

  /**
   * A hash of what Gradle snapshots of the task's other inputs: the declared input properties in
   * their Java-serialized form, the transform's parameter inputs in the same form, and the content
   * of the declared input files.
   */
  private String declaredInputsHash() throws IOException {
    final MessageDigest digest = sha256();
    try (ObjectOutputStream out = new ObjectOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
      out.writeObject(new TreeMap<>(getInputs().getProperties()));
      out.writeObject(new TreeMap<>(transform.getParameterInputs()));
      for (File file : new TreeSet<>(getInputs().getFiles().getAsFileTree().getFiles())) {
        out.writeUTF(file.getPath());
        Files.copy(file.toPath(), out);
      }
    }
    return Base64.getEncoder().encodeToString(digest.digest());
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Compiles every .java file below the source folder into a freshly emptied classes folder; a
   * compile error fails the task with javac's diagnostics.
   */
  private static void compile(File sourceDir, File classesDir, List<File> classPath) {
    try {
      new OutputProviderImpl(classesDir).deleteAll();
      Files.createDirectories(classesDir.toPath());
      if (!sourceDir.isDirectory()) {
        return;
      }
      final List<File> sources;
      try (Stream<Path> walk = Files.walk(sourceDir.toPath())) {
        sources = walk.filter(path -> path.toString().endsWith(".java") && Files.isRegularFile(path))
            .sorted()
            .map(Path::toFile)
            .collect(Collectors.toList());
      }
      if (sources.isEmpty()) {
        return;
      }

      final JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
      if (javac == null) {
        throw new GradleException("No system Java compiler found; run on a JDK");
      }
      final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
      try (StandardJavaFileManager fileManager = javac.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8)) {
        // The language level is fixed at 8; AGP takes it from compileOptions.
        final List<String> options = List.of(
            "--release", "8", "-nowarn",
            "-d", classesDir.getPath(),
            "-classpath", classPath.stream().map(File::getPath).collect(Collectors.joining(File.pathSeparator)));
        final boolean success = javac.getTask(null, fileManager, diagnostics, options, null,
            fileManager.getJavaFileObjectsFromFiles(sources)).call();
        if (!success) {
          throw new GradleException("Compilation of " + sourceDir + " failed:\n" + diagnostics.getDiagnostics().stream()
              .map(diagnostic -> diagnostic.getKind() + ": "
                  + (diagnostic.getSource() == null ? "" : diagnostic.getSource().getName() + ":" + diagnostic.getLineNumber() + ": ")
                  + diagnostic.getMessage(Locale.ROOT))
              .collect(Collectors.joining("\n")));
        }
      }
    } catch (IOException e) {
      throw new GradleException("Compilation of " + sourceDir + " failed", e);
    }
  }
}
