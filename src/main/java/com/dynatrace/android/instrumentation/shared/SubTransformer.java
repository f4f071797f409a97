package com.dynatrace.android.instrumentation.shared;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;

import org.objectweb.asm.tree.ClassNode;

/**
 * One part of the instrumentation, as a transformer factory builds it; the Instrumentor runs every
 * part over each class.
 */
public interface SubTransformer {

    /**
     * @param classNode        the class to change
     * @param clazz            the class loaded from the instrumentation class path, or null when it
     *                         can't be loaded
     * @param exclusionManager decides which methods and calls are left out
     * @return true when the class was changed
     */
    boolean transform(ClassNode classNode, Class<?> clazz, ExclusionManager exclusionManager);
}
