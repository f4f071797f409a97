// Stand-in for the Android Gradle plugin: its implementation of an application variant.
package com.android.build.gradle.internal.api;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariantOutput;

import org.gradle.api.DomainObjectCollection;
import org.gradle.api.DomainObjectSet;
import org.gradle.api.model.ObjectFactory;

/**
 * A variant with a single output whose folder is named after the variant.
 */
public class DefaultApplicationVariant implements ApplicationVariant {
  private final String name;
  private final DomainObjectSet<BaseVariantOutput> outputs;

  public DefaultApplicationVariant(String name, ObjectFactory objects) {
    this.name = name;
    this.outputs = objects.domainObjectSet(BaseVariantOutput.class);
    // Always one output; AGP gives one per APK split.
    this.outputs.add(new DefaultVariantOutput(name));
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public DomainObjectCollection<BaseVariantOutput> getOutputs() {
    return outputs;
  }
}
