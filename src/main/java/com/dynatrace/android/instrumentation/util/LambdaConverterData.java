package com.dynatrace.android.instrumentation.util;

import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The trampoline method generated for a lambda and the call of the lambda's implementation inside
 * it.
 */
public class LambdaConverterData {

    /**
     * Holds references only, so changes made to either node show through this object.
     */
    public final MethodNode methodNode;
    public final MethodInsnNode methodInsnNode;

    public LambdaConverterData(MethodNode methodNode, MethodInsnNode methodInsnNode) {
        this.methodNode = methodNode;
        this.methodInsnNode = methodInsnNode;
    }
}
