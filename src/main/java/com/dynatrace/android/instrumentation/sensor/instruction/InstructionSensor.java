package com.dynatrace.android.instrumentation.sensor.instruction;

import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Changes the code around a call of a method.
 */
public interface InstructionSensor {

    /**
     * @param owner the class that owns the called method
     * @param name  the name of the called method
     * @param desc  the descriptor of the called method
     * @return true when this sensor transforms the call
     */
    boolean matchInstruction(Class<?> owner, String name, String desc);

    /**
     * @param methodNode     the method that holds the call
     * @param methodInsnNode the call
     */
    void transform(MethodNode methodNode, MethodInsnNode methodInsnNode);
}
