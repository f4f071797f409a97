// Stand-in for the Android Gradle plugin: the invocation handed to a transform.
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.SecondaryInput;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import java.util.Collection;
import java.util.Collections;

/**
 * One run of a transform: its inputs, where to write, and whether the run is incremental. There
 * are never secondary inputs.
 */
public class TransformInvocationImpl implements TransformInvocation {
  private final Context context;
  private final Collection<TransformInput> inputs;
  private final Collection<TransformInput> referencedInputs;
  private final TransformOutputProvider outputProvider;
  private final boolean incremental;

  public TransformInvocationImpl(Context context, Collection<TransformInput> inputs,
      Collection<TransformInput> referencedInputs, TransformOutputProvider outputProvider, boolean incremental) {
    this.context = context;
    this.inputs = inputs;
    this.referencedInputs = referencedInputs;
    this.outputProvider = outputProvider;
    this.incremental = incremental;
  }

  @Override
  public Context getContext() {
    return context;
  }

  @Override
  public Collection<TransformInput> getInputs() {
    return inputs;
  }

  @Override
  public Collection<TransformInput> getReferencedInputs() {
    return referencedInputs;
  }

  @Override
  public Collection<SecondaryInput> getSecondaryInputs() {
    // AGP lists the changed secondary files of the transform here.
    return Collections.emptyList();
  }

  @Override
  public TransformOutputProvider getOutputProvider() {
    return outputProvider;
  }

  @Override
  public boolean isIncremental() {
    return incremental;
  }
}
