/*
 * Builds an instruction sensor from two functions: a matcher that decides whether a call
 * instruction is handled, and a transformer that rewrites that call inside its method. Both
 * interface methods only delegate to these functions.
 */
package com.dynatrace.android.instrumentation.sensor.instruction;

import java.lang.reflect.Method;
import java.util.function.BiConsumer;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * An instruction sensor made of a matcher and a transformation.
 */
public class InstructionSensorImpl implements InstructionSensor {

    /**
     * Decides whether a call is transformed.
     */
    @FunctionalInterface
    public interface InstructionMatcher {
        boolean match(Class<?> owner, String name, String desc);
    }

    private final InstructionMatcher matcher;
    private final BiConsumer<MethodNode, MethodInsnNode> transformer;

    public InstructionSensorImpl(InstructionMatcher matcher, BiConsumer<MethodNode, MethodInsnNode> transformer) {
        this.matcher = matcher;
        this.transformer = transformer;
    }

    @Override
    public boolean matchInstruction(Class<?> owner, String name, String desc) {
        return matcher.match(owner, name, desc);
    }

    @Override
    public void transform(MethodNode methodNode, MethodInsnNode methodInsnNode) {
        transformer.accept(methodNode, methodInsnNode);
    }

    /**
     * Matches calls of the given method by name and descriptor.
     */
    static InstructionMatcher matchMethod(Method method) {
        String desc = Type.getMethodDescriptor(method);
        // Compares only name and descriptor and ignores the owner, so narrowing to a class is left
        // to the sensor group; for example a method void run(int) yields descriptor (I)V and
        // matches every call named run with that descriptor.
        return (owner, name, callDesc) -> method.getName().equals(name) && desc.equals(callDesc);
    }
}
