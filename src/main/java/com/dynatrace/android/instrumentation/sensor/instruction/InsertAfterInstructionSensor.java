package com.dynatrace.android.instrumentation.sensor.instruction;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import java.lang.reflect.Method;

import org.objectweb.asm.tree.InsnList;

/**
 * Inserts instructions right after the call of a method. For a constructor, only the creation of
 * a new object counts: the super or this call inside a constructor leaves nothing on the stack.
 */
public class InsertAfterInstructionSensor extends InstructionSensorImpl {

    public InsertAfterInstructionSensor(String methodName, TransformerUtils.InstructionFactory factory) {
        // This matches by name alone, whatever the owner and descriptor are. For constructors the
        // name is "<init>".
        super((owner, name, desc) -> methodName.equals(name), (methodNode, methodInsnNode) -> {
            // Only the one super or this call is skipped. Other calls to the named method in the
            // same method still get the instructions.
            if (methodInsnNode == TransformerUtils.findSuperConstructorCall(methodNode)) {
                return;
            }
            InsnList instructions = new InsnList();
            factory.addInstructions(instructions);
            // The instructions go directly after the call, so they find the call's result on top
            // of the stack.
            methodNode.instructions.insert(methodInsnNode, instructions);
        });
    }

    public InsertAfterInstructionSensor(Method method, TransformerUtils.InstructionFactory factory) {
        super(matchMethod(method), (methodNode, methodInsnNode) -> {
            InsnList instructions = new InsnList();
            factory.addInstructions(instructions);
            methodNode.instructions.insert(methodInsnNode, instructions);
        });
    }
}
