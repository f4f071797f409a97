/*
 * Turns the boot class path and the transform's inputs into one URL array for the class loader
 * that resolves types during instrumentation. The constructor keeps the three collections as they
 * are given. Each call to get rebuilds the list from them, so the result reflects whatever the
 * collections hold at that moment.
 */
package com.dynatrace.tools.android.classpath;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.TransformInput;
import com.dynatrace.tools.android.InstrumentationException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The class path the instrumentor resolves types with: the boot class path, then every directory
 * and jar of the transformed and of the referenced inputs.
 */
public class ClassPathGenerator implements Supplier<URL[]> {
  private final List<File> bootClasspath;
  private final Collection<TransformInput> inputs;
  private final Collection<TransformInput> referencedInputs;

  public ClassPathGenerator(List<File> bootClasspath, Collection<TransformInput> inputs, Collection<TransformInput> referencedInputs) {
    this.bootClasspath = bootClasspath;
    this.inputs = inputs;
    this.referencedInputs = referencedInputs;
  }

  @Override
  public URL[] get() {
    // The copy keeps the caller's boot class path list unchanged while entries are added. Boot
    // entries come first, so their classes win when the URLs are searched in order.
    List<File> files = new ArrayList<>(bootClasspath);
    // Transformed inputs come before referenced ones, and within each input directories come
    // before jars. The same file appearing twice is kept twice.
    Stream.concat(inputs.stream(), referencedInputs.stream()).forEach(input -> {
      input.getDirectoryInputs().stream().map(QualifiedContent::getFile).forEach(files::add);
      input.getJarInputs().stream().map(QualifiedContent::getFile).forEach(files::add);
    });
    URL[] urls = new URL[files.size()];
    for (int i = 0; i < urls.length; i++) {
      // A single entry that cannot become a URL aborts the whole class path, naming that file,
      // instead of leaving a null slot in the array.
      try {
        urls[i] = files.get(i).toURI().toURL();
      } catch (MalformedURLException e) {
        throw new InstrumentationException("Invalid class path entry " + files.get(i), e);
      }
    }
    return urls;
  }
}
