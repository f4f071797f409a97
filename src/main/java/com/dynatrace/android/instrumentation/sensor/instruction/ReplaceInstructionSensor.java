package com.dynatrace.android.instrumentation.sensor.instruction;

import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;

/**
 * Replaces the call of a method with a call of a static method that takes the receiver first and
 * then the call's arguments.
 */
public class ReplaceInstructionSensor extends InstructionSensorImpl {

    /**
     * The operand stack stays as the original call built it, so the replacement's parameters must
     * be the receiver followed by the call's arguments. Its result takes the place of the original
     * one.
     */
    public ReplaceInstructionSensor(Method method, Method replacement) {
        super(matchMethod(method),
                (methodNode, methodInsnNode) -> methodNode.instructions.set(methodInsnNode, Utils.generateMethodCall(replacement)));
    }
}
