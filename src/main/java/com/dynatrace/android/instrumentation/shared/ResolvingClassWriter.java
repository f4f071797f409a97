package com.dynatrace.android.instrumentation.shared;

import org.objectweb.asm.ClassWriter;

/**
 * A ClassWriter that resolves common super classes through the instrumentation class path
 * instead of the plugin's own class loader.
 */
public class ResolvingClassWriter extends ClassWriter {

    private final ClassLoader classLoader;

    public ResolvingClassWriter(int flags, ClassLoader classLoader) {
        super(flags);
        this.classLoader = classLoader;
    }

    /**
     * When ClassWriter computes a common super class, it loads both types through this loader, so
     * classes of the app can be found.
     */
    @Override
    protected ClassLoader getClassLoader() {
        return classLoader;
    }
}
