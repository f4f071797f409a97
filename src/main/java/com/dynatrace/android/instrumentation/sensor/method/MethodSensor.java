package com.dynatrace.android.instrumentation.sensor.method;

import org.objectweb.asm.tree.MethodNode;

/**
 * Changes the body of a method that a class declares, or of the trampoline of a lambda.
 */
public interface MethodSensor {

    /**
     * @param clazz    the class declaring the method; for a lambda, its functional interface
     * @param name     the method name
     * @param desc     the method descriptor
     * @param isLambda true when the method is the trampoline of a lambda or method reference
     * @return true when this sensor transforms the method
     */
    boolean matchMethod(Class<?> clazz, String name, String desc, boolean isLambda);

    /**
     * @param methodNode          the method to change
     * @param startParameterIndex the local slot of the method's first own parameter: 1 for an
     *                            instance method, behind the captured values for a lambda
     */
    void transformMethod(MethodNode methodNode, int startParameterIndex);
}
