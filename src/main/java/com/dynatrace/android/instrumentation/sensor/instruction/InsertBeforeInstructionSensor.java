package com.dynatrace.android.instrumentation.sensor.instruction;

import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.function.Function;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Inserts instructions before the call of an instance method; the call itself stays. The receiver
 * and the arguments are moved from the stack into new locals and loaded again for the call.
 */
public class InsertBeforeInstructionSensor extends InstructionSensorImpl {

    /**
     * @param transformer gets the local index that holds the receiver and returns the instructions
     *                    to insert
     */
    public InsertBeforeInstructionSensor(Method method, Function<Integer, InsnList> transformer) {
        // The inserted instructions must leave the stack as they found it, because the receiver
        // and arguments are loaded again right after them.
        super(matchMethod(method), (methodNode, methodInsnNode) ->
                insertBefore(methodNode, methodInsnNode, (receiverIndex, loadAll) -> transformer.apply(receiverIndex)));
    }

    /**
     * @param callback a static method that gets the receiver and the call's arguments
     */
    public InsertBeforeInstructionSensor(Method method, Method callback) {
        super(matchMethod(method), (methodNode, methodInsnNode) ->
                insertBefore(methodNode, methodInsnNode, (receiverIndex, loadAll) -> {
                    // The callback's parameters must be the receiver followed by the call's
                    // arguments. It must return void, or its result stays on the stack under the
                    // reloaded values.
                    loadAll.add(Utils.generateMethodCall(callback));
                    return loadAll;
                }));
    }

    private interface Insertion {
        InsnList create(int receiverIndex, InsnList loadReceiverAndArguments);
    }

    private static void insertBefore(MethodNode methodNode, MethodInsnNode call, Insertion insertion) {
        Type[] argumentTypes = Type.getArgumentTypes(call.desc);
        int[] argumentIndex = new int[argumentTypes.length];
        // a generated lambda trampoline has no maxLocals yet, so its parameters are counted too
        int receiverIndex = Math.max(methodNode.maxLocals, Type.getArgumentsAndReturnSizes(methodNode.desc) >> 2);
        int nextIndex = receiverIndex + 1;
        for (int i = 0; i < argumentTypes.length; i++) {
            argumentIndex[i] = nextIndex;
            nextIndex += argumentTypes[i].getSize();
        }
        // Raising maxLocals gives a later insertion in the same method fresh slots instead of
        // these.
        methodNode.maxLocals = nextIndex;

        InsnList instructions = new InsnList();
        // the last argument is on top of the stack
        for (int i = argumentTypes.length - 1; i >= 0; i--) {
            instructions.add(new VarInsnNode(argumentTypes[i].getOpcode(Opcodes.ISTORE), argumentIndex[i]));
        }
        // The receiver is below the arguments, so it is stored last.
        instructions.add(new VarInsnNode(Opcodes.ASTORE, receiverIndex));
        // load builds a new list on each call, because an instruction node can belong to only one
        // list.
        instructions.add(insertion.create(receiverIndex, load(receiverIndex, argumentTypes, argumentIndex)));
        // This reload restores the stack the original call expects.
        instructions.add(load(receiverIndex, argumentTypes, argumentIndex));
        methodNode.instructions.insertBefore(call, instructions);
    }

    private static InsnList load(int receiverIndex, Type[] argumentTypes, int[] argumentIndex) {
        InsnList instructions = new InsnList();
        instructions.add(new VarInsnNode(Opcodes.ALOAD, receiverIndex));
        for (int i = 0; i < argumentTypes.length; i++) {
            instructions.add(new VarInsnNode(argumentTypes[i].getOpcode(Opcodes.ILOAD), argumentIndex[i]));
        }
        return instructions;
    }
}
