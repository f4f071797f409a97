/*
 * Runs the plugin end to end on Gradle's ProjectBuilder. app() builds a root project that carries
 * the plugin and a debugConfig configuration, plus an app module with a manifest and two sources,
 * and then applies the Android application plugin. evaluate() fires the afterEvaluate hooks that
 * create the variant tasks, and run() executes a task's actions directly while collecting what was
 * logged. The tests check task registration, printed variant affiliation, the bytecode of
 * transformed classes and of the agent jar, incremental runs, the merged manifest, and the errors
 * for a misplaced plugin, a missing configuration, a bad auto start and an unparsable flavor.
 */
package com.dynatrace.tools.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.internal.logging.events.LogEvent;
import org.gradle.internal.logging.events.OutputEventListener;
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

/**
 * The plugin as Gradle runs it: the root plugin applied in the top-level build, an application
 * module with the Android Gradle plugin stand-in, and the module's tasks run action by action.
 */
public class DynatracePluginTest {
  /**
   * The id the tests apply to the root; the first test shows that the plugin ends up on the app
   * module as InstrumentationPlugin.
   */
  static final String PLUGIN_ID = "com.dynatrace.tools.android";
  /**
   * Task names append the capitalized variant name to this prefix, as in ...Debug, ...Release and
   * ...DebugAndroidTest.
   */
  static final String TRANSFORM_TASK = "transformClassesWithDynatraceTransformerFor";

  /**
   * A fresh folder for each test that is deleted afterwards, so every build starts from an empty
   * project tree.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Set on each app() call to the latest root; the incremental test uses it to change the
   * extension after the module was built.
   */
  private Project root;

  /**
   * A root project with the plugin and an application module with an activity and an application
   * class, configured for the debug variant.
   */
  Project app(Consumer<VariantConfiguration> configuration, String... rootProperties) throws IOException {
    // newFolder creates a new empty folder on each call, so each call here is a first build.
    return app(folder.newFolder(), configuration, rootProperties);
  }

  /** The same build in the given root folder, as a later run of it. */
  Project app(File rootDir, Consumer<VariantConfiguration> configuration, String... rootProperties) throws IOException {
    // Gradle creates every project of the build before it runs the top-level build script
    root = ProjectBuilder.builder().withProjectDir(rootDir).build();
    // Each entry is split at its first '=', so "dynatrace.instrumentationFlavor=flutter" sets the
    // extra property dynatrace.instrumentationFlavor to flutter; an entry without '=' makes
    // indexOf return -1 and substring throw.
    for (String property : rootProperties) {
      root.getExtensions().getExtraProperties().set(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
    }
    // The module is created before the root plugin is applied, matching the comment above about
    // Gradle's project creation order.
    Project app = ProjectBuilder.builder().withParent(root).withName("app").withProjectDir(new File(root.getProjectDir(), "app")).build();
    // Applied after the extra properties are set, so the plugin sees them; the nonsense-flavor
    // test expects app() itself to throw.
    root.getPluginManager().apply(PLUGIN_ID);
    // debugConfig matches only the variant debug and starts with an application id and a beacon
    // URL; configuration.accept runs last, so a test can override these, for example by setting
    // the id to null.
    root.getExtensions().getByType(DynatraceExtension.class).configurations(configurations ->
        configurations.create("debugConfig", config -> {
          config.variantFilter("debug");
          config.autoStart(start -> {
            start.setApplicationId("app-id");
            start.setBeaconUrl("http://localhost/mbeacon");
          });
          configuration.accept(config);
        }));
    // The application element is empty, and manifestGetsAgentApplication expects the plugin to
    // give it the agent's Application name in the merged manifest.
    write(app, "src/main/AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"><application/></manifest>");
    // An activity that is also a click listener, and an Application subclass with no onCreate;
    // after the transform both class files must reference the agent's Callback class.
    write(app, "src/main/java/com/example/MainActivity.java", "package com.example;\n"
        + "public class MainActivity extends android.app.Activity implements android.view.View.OnClickListener {\n"
        + "  public void onClick(android.view.View view) {}\n}\n");
    write(app, "src/main/java/com/example/App.java", "package com.example;\n"
        + "public class App extends android.app.Application {}\n");
    // Adds the local Maven repository for the module's dependencies to resolve from.
    app.getRepositories().mavenLocal();
    // Applied last, after the root plugin is in place and the sources exist.
    app.getPluginManager().apply("com.android.application");
    return app;
  }

  /**
   * The path is resolved against the project directory, missing parent folders are created, and
   * writeString writes UTF-8, replacing any existing content.
   */
  static void write(Project project, String path, String content) throws IOException {
    Path file = project.file(path).toPath();
    Files.createDirectories(file.getParent());
    Files.writeString(file, content);
  }

  /**
   * Evaluating fires the afterEvaluate callbacks; variant tasks such as the transform task exist
   * only after this call.
   */
  static Project evaluate(Project project) {
    ((ProjectInternal) project).evaluate();
    return project;
  }

  /**
   * Runs the task's actions in order, as Gradle does; returns what the task printed.
   */
  static String run(Project project, String taskName) {
    // getByName throws if the task was never registered, for example when evaluate was not called
    // first.
    Task task = project.getTasks().getByName(taskName);
    StringBuilder printed = new StringBuilder();
    // The cast holds only while Gradle's SLF4J binding is this logger context.
    OutputEventListenerBackedLoggerContext logging = (OutputEventListenerBackedLoggerContext) LoggerFactory.getILoggerFactory();
    OutputEventListener console = logging.getOutputEventListener();
    // The wrapper appends the message of each LogEvent as one line and still forwards every event
    // to the console listener, so output stays visible.
    logging.setOutputEventListener(event -> {
      if (event instanceof LogEvent) {
        printed.append(((LogEvent) event).getMessage()).append('\n');
      }
      console.onOutput(event);
    });
    try {
      // Actions run in their declared order with no up-to-date check and no dependency tasks; an
      // exception from an action reaches the caller.
      for (Action<? super Task> action : task.getActions()) {
        action.execute(task);
      }
    } finally {
      // Restoring the listener in finally keeps later logging out of this call's buffer even when
      // an action throws.
      logging.setOutputEventListener(console);
    }
    return printed.toString();
  }

  static String message(Throwable throwable) {
    // Walks the cause chain until it reaches an exception whose class is exactly GradleException,
    // or one with no cause, so subclasses and wrapping exceptions are skipped and the test sees
    // the innermost plain GradleException's text.
    while (throwable.getCause() != null && !(throwable instanceof GradleException && throwable.getClass() == GradleException.class)) {
      throwable = throwable.getCause();
    }
    return throwable.getMessage();
  }

  @Test
  public void rootPluginHooksApplicationModules() throws IOException {
    // An empty consumer keeps the defaults set in app().
    Project app = app(config -> { });
    assertTrue(app.getPlugins().hasPlugin(InstrumentationPlugin.class));
    assertFalse(root.getPlugins().hasPlugin(InstrumentationPlugin.class));
    evaluate(app);
    assertTrue(app.getTasks().getNames().contains(TRANSFORM_TASK + "Debug"));

    // release has no match because debugConfig filters on debug only.
    String printed = run(app, "printVariantAffiliation");
    assertTrue(printed, printed.contains("Variant 'debug' will use configuration 'debugConfig'"));
    assertTrue(printed, printed.contains("Variant 'release' has no matching configuration"));
  }

  @Test
  public void rootPluginRefusesSubprojectsAndModuleRoots() throws IOException {
    // A bare root and child project, built without app(), so neither has the plugin yet.
    Project rootProject = ProjectBuilder.builder().withProjectDir(folder.newFolder("root")).build();
    Project module = ProjectBuilder.builder().withParent(rootProject).withName("module").build();
    // On a child project the plugin refuses to apply unless the extra property
    // dynatrace.ignoreBuildWarning is "true"; with it, applying succeeds.
    GradleException e = assertThrows(GradleException.class, () -> module.getPluginManager().apply(PLUGIN_ID));
    assertTrue(message(e), message(e).contains("must be applied in the top-level build.gradle"));
    module.getExtensions().getExtraProperties().set("dynatrace.ignoreBuildWarning", "true");
    module.getPluginManager().apply(PLUGIN_ID);

    rootProject.getPluginManager().apply(PLUGIN_ID);
    // Once the root has the plugin, applying a Java plugin to that same project afterwards also
    // fails.
    e = assertThrows(GradleException.class, () -> rootProject.getPluginManager().apply("java-library"));
    assertTrue(message(e), message(e).contains("can't be directly applied to a Java- or Android-related module"));
  }

  static boolean callsAgent(Path classFile) throws IOException {
    // ISO-8859-1 maps each byte to one char, so the internal class name in the constant pool is
    // found by a plain substring search.
    return new String(Files.readAllBytes(classFile), StandardCharsets.ISO_8859_1).contains("com/dynatrace/android/callback/Callback");
  }

  static byte[] entry(File jar, String name) throws IOException {
    try (ZipFile zip = new ZipFile(jar)) {
      // getEntry gives null for a name that is not in the jar, and reading then fails with an
      // exception.
      return zip.getInputStream(zip.getEntry(name)).readAllBytes();
    }
  }

  /** The agent jar that the module's {@code api} configuration resolves to. */
  static File agentJar(Project app) {
    // Resolves the api configuration at this call and takes the first file named agent-android-*;
    // orElseThrow fails the test when there is none.
    return app.getConfigurations().getByName("api").getFiles().stream()
        .filter(file -> file.getName().startsWith("agent-android-")).findFirst().orElseThrow();
  }

  @Test
  public void transformTaskInstrumentsModuleClassesAndAgentJar() throws IOException {
    Project app = evaluate(app(config -> { }));
    run(app, TRANSFORM_TASK + "Debug");
    // Transformed classes land under classes/, and the agent jar is written beside them under its
    // own file name.
    Path output = app.file("build/intermediates/transforms/dynatraceTransformer/debug").toPath();
    assertTrue(callsAgent(output.resolve("classes/com/example/MainActivity.class")));
    assertTrue(callsAgent(output.resolve("classes/com/example/App.class")));

    File agent = agentJar(app);
    String factory = "com/dynatrace/android/agent/conf/ConfigurationFactory.class";
    // ConfigurationFactory must differ from the original jar while Callback stays byte-identical,
    // so the transform rewrites the first and copies the second.
    assertNotEquals(new String(entry(agent, factory), StandardCharsets.ISO_8859_1), new String(entry(output.resolve(agent.getName()).toFile(), factory), StandardCharsets.ISO_8859_1));
    String callback = "com/dynatrace/android/callback/Callback.class";
    assertArrayEquals(entry(agent, callback), entry(output.resolve(agent.getName()).toFile(), callback));
    // The run stores its incremental state as transform.ser in the task's temporary folder.
    assertTrue(Files.exists(app.getTasks().getByName(TRANSFORM_TASK + "Debug").getTemporaryDir().toPath().resolve("transform.ser")));
  }

  @Test
  public void incrementalTransformFollowsChangesAndFallsBackToFullRun() throws Exception {
    Project app = evaluate(app(config -> { }));
    run(app, TRANSFORM_TASK + "Debug");
    Path output = app.file("build/intermediates/transforms/dynatraceTransformer/debug/classes/com/example").toPath();
    // an output that no input has: an incremental run leaves it, a full run clears it
    Files.writeString(output.resolve("Stale.class"), "");
    // Setting the time to epoch 0 marks the file; finding it still 0 after the next run shows that
    // the unchanged class was not rewritten.
    Files.setLastModifiedTime(output.resolve("MainActivity.class"), FileTime.fromMillis(0));
    write(app, "src/main/java/com/example/App.java", "package com.example;\n"
        + "public class App extends android.app.Application {\n  void changed() {}\n}\n");
    String other = "package com.example;\npublic class Other %s implements android.view.View.OnClickListener {\n"
        + "  public void onClick(android.view.View view) {}\n}\n";
    write(app, "src/main/java/com/example/Other.java", String.format(other, ""));
    // App changed and Other is new; both get transformed, while MainActivity and Stale.class are
    // left alone.
    run(app, TRANSFORM_TASK + "Debug");
    assertTrue(Files.readString(output.resolve("App.class"), StandardCharsets.ISO_8859_1).contains("changed"));
    assertTrue(callsAgent(output.resolve("Other.class")));
    assertEquals(0, Files.getLastModifiedTime(output.resolve("MainActivity.class")).toMillis());

    // Deleting a source removes only that class's output; Stale.class survives because the run is
    // still incremental.
    Files.delete(app.file("src/main/java/com/example/App.java").toPath());
    run(app, TRANSFORM_TASK + "Debug");
    assertFalse(Files.exists(output.resolve("App.class")));
    assertTrue(Files.exists(output.resolve("Stale.class")));

    // a class whose super class changed makes the run start over as a full run
    write(app, "src/main/java/com/example/Other.java", String.format(other, "extends android.app.Activity"));
    // Other now extends Activity instead of Object, so its super class changed and the stale
    // output is cleared.
    run(app, TRANSFORM_TASK + "Debug");
    assertFalse(Files.exists(output.resolve("Stale.class")));
    assertTrue(callsAgent(output.resolve("Other.class")));

    // so does a changed configuration, a declared input of the task, though no input file changed
    root.getExtensions().getByType(DynatraceExtension.class).getConfigurations().getByName("debugConfig").getAutoStart().setApplicationId("other-app");
    // No source changed, yet the rewritten agent jar now carries the new application id in
    // ConfigurationFactory.
    run(app, TRANSFORM_TASK + "Debug");
    File transformedAgent = app.file("build/intermediates/transforms/dynatraceTransformer/debug/" + agentJar(app).getName());
    assertTrue(new String(entry(transformedAgent, "com/dynatrace/android/agent/conf/ConfigurationFactory.class"), StandardCharsets.ISO_8859_1).contains("other-app"));

    // and a later run with another instrumentation flavor, a parameter input of the transform
    app = evaluate(app(root.getProjectDir(), config -> config.getAutoStart().setApplicationId("other-app"), "dynatrace.instrumentationFlavor=flutter"));
    run(app, TRANSFORM_TASK + "Debug");
    // The flutter flavor appears as FLUTTER in the rewritten ConfigurationPreset class.
    assertTrue(new String(entry(transformedAgent, "com/dynatrace/android/agent/conf/ConfigurationPreset.class"), StandardCharsets.ISO_8859_1).contains("FLUTTER"));
  }

  @Test
  public void manifestGetsAgentApplication() throws IOException {
    Project app = evaluate(app(config -> { }));
    // Running the manifest task writes the merged manifest that is read below.
    run(app, "processDebugManifest");
    String manifest = Files.readString(app.file("build/intermediates/merged_manifests/debug/AndroidManifest.xml").toPath());
    assertTrue(manifest, manifest.contains("android:name=\"com.dynatrace.android.app.Application\""));
  }

  @Test
  public void strictModeFailsVariantWithoutConfiguration() throws IOException {
    Project app = evaluate(app(config -> { }));
    // For release the manifest task fails with a GradleException whose message starts with this
    // text, while the transform task throws IllegalArgumentException with exactly this text; the
    // debug androidTest transform runs without error.
    assertTrue(message(assertThrows(GradleException.class, () -> run(app, "processReleaseManifest"))).startsWith("Variant 'release' has no matching configuration"));
    assertEquals("Variant 'release' has no matching configuration",
        assertThrows(IllegalArgumentException.class, () -> run(app, TRANSFORM_TASK + "Release")).getMessage());
    run(app, TRANSFORM_TASK + "DebugAndroidTest");
  }

  @Test
  public void unusableConfigurationOrFlavorFailsTheBuild() throws IOException {
    // A null application id fails during evaluation, where the configuration is checked.
    Project app = app(config -> config.getAutoStart().setApplicationId(null));
    Exception e = assertThrows(GradleException.class, () -> evaluate(app));
    assertEquals("Invalid configuration 'debugConfig': auto start needs an application id", message(e));

    // An unknown flavor value fails inside app() itself, before any evaluation.
    e = assertThrows(GradleException.class, () -> app(config -> { }, "dynatrace.instrumentationFlavor=nonsense"));
    assertEquals("Can't parse value from property 'dynatrace.instrumentationFlavor'", message(e));
  }
}
