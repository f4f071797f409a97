package com.dynatrace.tools.android.example;

import com.dynatrace.tools.android.dsl.DynatraceExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.logging.LogLevel;
import org.gradle.internal.logging.events.LogEvent;
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext;
import org.gradle.testfixtures.ProjectBuilder;
import org.slf4j.LoggerFactory;

/**
 * Gradle's part of the example build in the current folder: it creates the root project and its
 * {@code app} module through Gradle's ProjectBuilder, configures them as their Kotlin build scripts
 * would, and runs the tasks named on the command line after the tasks they depend on. Arguments are
 * Gradle's: task names or paths, and {@code -Pname=value} project properties.
 */
public class Example {

  public static void main(String[] args) {
    int exitCode = 0;
    try {
      build(args);
      System.out.println("\nBUILD SUCCESSFUL");
    } catch (RuntimeException e) {
      System.out.println("\nFAILURE: Build failed with an exception.\n\n* What went wrong:");
      String previous = null;
      // Walks the cause chain and prints each message once. Only a message equal to the one just
      // printed is skipped, and null messages are skipped too. Every line but the first starts
      // with "> ".
      for (Throwable cause = e; cause != null; cause = cause.getCause()) {
        if (cause.getMessage() != null && !cause.getMessage().equals(previous)) {
          System.out.println((previous == null ? "" : "> ") + cause.getMessage());
          previous = cause.getMessage();
        }
      }
      System.out.println("\nBUILD FAILED");
      exitCode = 1;
    }
    // a JVM that used ProjectBuilder does not end by itself
    System.exit(exitCode);
  }

  static void build(String[] args) {
    // This is the working directory, so the runner has to be started from the example folder.
    File rootDir = new File("").getAbsoluteFile();
    Project root = ProjectBuilder.builder().withName("example").withProjectDir(rootDir)
        .withGradleUserHomeDir(new File(rootDir, "build/gradle-user-home")).build();
    Project app = ProjectBuilder.builder().withParent(root).withName("app").withProjectDir(new File(rootDir, "app")).build();
    List<String> taskNames = new ArrayList<>();
    LogLevel level = LogLevel.INFO;
    for (String arg : args) {
      if ("--debug".equals(arg)) {
        level = LogLevel.DEBUG;
      } else if (arg.startsWith("-P")) {
        // The name is the text before the first '=' and the value is everything after it, so
        // "-Pa=b=c" sets a to "b=c". An argument without '=' makes substring throw, and the build
        // fails.
        int equals = arg.indexOf('=');
        root.getExtensions().getExtraProperties().set(arg.substring(2, equals), arg.substring(equals + 1));
      } else {
        taskNames.add(arg);
      }
    }

    // what Gradle shows: its own log from the lifecycle level on, the plugin's from the info level,
    // or with --debug from the debug level
    OutputEventListenerBackedLoggerContext logging = (OutputEventListenerBackedLoggerContext) LoggerFactory.getILoggerFactory();
    logging.setLevel(level);
    logging.setOutputEventListener(event -> {
      if (event instanceof LogEvent && (event.getLogLevel().compareTo(LogLevel.LIFECYCLE) >= 0 || !((LogEvent) event).getCategory().startsWith("org.gradle"))) {
        System.out.println(((LogEvent) event).getMessage());
      }
    });

    // build.gradle.kts of the root project
    root.getPluginManager().apply("com.dynatrace.tools.android");
    root.getExtensions().getByType(DynatraceExtension.class).configurations(configurations ->
        configurations.create("sampleConfig", config -> {
          config.variantFilter("debug");
          config.autoStart(start -> {
            start.setApplicationId("example-application-id");
            start.setBeaconUrl("http://localhost:8080/mbeacon");
          });
          config.hybridWebView(hybrid -> {
            hybrid.setEnabled(true);
            hybrid.domains("www.example.com");
          });
        }));

    // app/build.gradle.kts
    app.getPluginManager().apply("com.android.application");
    // the stand-ins that the Maven build installed, and android-all for the SDK's android.jar
    app.getRepositories().mavenLocal(repository -> repository.content(content -> {
      content.includeGroup("com.dynatrace.agent");
      content.includeGroup("com.dynatrace.tools.android");
      content.includeGroup("org.robolectric");
    }));
    app.getRepositories().mavenCentral();
    app.getDependencies().add("api", "com.squareup.okhttp3:okhttp:4.12.0");

    ((ProjectInternal) root).evaluate();
    ((ProjectInternal) app).evaluate();
    // Insertion order is run order. A task that several requested tasks depend on runs only once.
    Set<Task> tasks = new LinkedHashSet<>();
    for (String name : taskNames) {
      // A name containing ':' is a path to exactly one task, and getByPath throws if that task is
      // missing. A bare name selects that task in the root and every subproject, so only this case
      // can come back empty.
      Set<Task> selected = name.contains(":") ? Set.of(root.getTasks().getByPath(name)) : root.getTasksByName(name, true);
      if (selected.isEmpty()) {
        throw new IllegalArgumentException("Task '" + name + "' not found in root project 'example'.");
      }
      selected.forEach(task -> addWithDependencies(task, tasks));
    }
    for (Task task : tasks) {
      System.out.println("> Task " + task.getPath());
      try {
        // Only the task's actions run. There are no up-to-date checks and no inputs or outputs.
        for (Action<? super Task> action : task.getActions()) {
          action.execute(task);
        }
      } catch (RuntimeException e) {
        // main prints this message first, so the failing task's path comes before its cause.
        throw new RuntimeException("Execution failed for task '" + task.getPath() + "'.", e);
      }
    }
  }

  /** Adds the task after the tasks it depends on, each once. */
  static void addWithDependencies(Task task, Set<Task> tasks) {
    // A task that is already in the set is skipped, together with its dependencies. Each task is
    // added only after all of its dependencies.
    if (!tasks.contains(task)) {
      task.getTaskDependencies().getDependencies(task).forEach(dependency -> addWithDependencies(dependency, tasks));
      tasks.add(task);
    }
  }
}
