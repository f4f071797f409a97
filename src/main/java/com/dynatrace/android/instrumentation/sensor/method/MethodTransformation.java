package com.dynatrace.android.instrumentation.sensor.method;

import org.objectweb.asm.tree.MethodNode;

/**
 * The change a method sensor makes to a matched method.
 */
@FunctionalInterface
public interface MethodTransformation {

    /**
     * startParameterIndex is the local slot of the first own parameter, as MethodSensor describes.
     */
    void transformMethod(MethodNode methodNode, int startParameterIndex);
}
