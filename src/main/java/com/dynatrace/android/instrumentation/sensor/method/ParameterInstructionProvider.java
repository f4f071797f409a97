package com.dynatrace.android.instrumentation.sensor.method;

import java.lang.reflect.Method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Loads the arguments of a callback call from the locals of the instrumented method.
 */
@FunctionalInterface
public interface ParameterInstructionProvider {

    void addParameterInstructions(InsnList instructions, int startParameterIndex);

    /**
     * Passes the instance the method runs on.
     */
    static ParameterInstructionProvider withThis() {
        // Slot 0 holds the instance only in an instance method. startParameterIndex is ignored.
        return (instructions, startParameterIndex) -> instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
    }

    /**
     * Passes the instance, followed by every parameter of the given method.
     */
    static ParameterInstructionProvider withThisAndAllParameters(Method method) {
        return (instructions, startParameterIndex) -> {
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            withAllParameters(method).addParameterInstructions(instructions, startParameterIndex);
        };
    }

    /**
     * Passes every parameter of the given method; this is not available in a lambda's trampoline.
     */
    static ParameterInstructionProvider withAllParameters(Method method) {
        return (instructions, startParameterIndex) -> {
            int index = startParameterIndex;
            // The types come from the given method, so they must match the parameters of the
            // instrumented method slot by slot.
            for (Type parameterType : Type.getArgumentTypes(method)) {
                // getOpcode picks ILOAD, LLOAD, FLOAD, DLOAD or ALOAD to fit the parameter type.
                instructions.add(new VarInsnNode(parameterType.getOpcode(Opcodes.ILOAD), index));
                // A long or a double takes two slots. For (long, String) starting at 1, the loads
                // read slots 1 and 3.
                index += parameterType.getSize();
            }
        };
    }
}
