package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.shared.SubTransformer;

import java.util.Collections;
import java.util.List;

/**
 * Builds one part of the instrumentation for the class path of a build.
 */
public interface TransformerFactory {

    /**
     * @param classLoader      loads the classes of the instrumented app and its libraries
     * @param warningsAsErrors true when problems fail the build instead of being logged
     * @return the transformer, or null when the classes it instruments are not on the class path
     * @throws Exception when a class or method the transformer needs is missing
     */
    SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception;

    /**
     * Classes that are instrumented even when an exclusion matches them.
     */
    default List<String> mandatoryClasses() {
        // Empty by default, so a factory that overrides nothing leaves every exclusion in force
        // for its classes.
        return Collections.emptyList();
    }
}
