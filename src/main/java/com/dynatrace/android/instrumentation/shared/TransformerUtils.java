package com.dynatrace.android.instrumentation.shared;

import com.dynatrace.android.instrumentation.util.Constants;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Helpers that insert instructions at the start or the exits of a method.
 */
public final class TransformerUtils {

    private TransformerUtils() {
        // no instance necessary
    }

    /**
     * Adds the instructions to insert to the given list.
     */
    @FunctionalInterface
    public interface InstructionFactory {
        void addInstructions(InsnList instructions);
    }

    /**
     * Inserts the instructions at the start of the method; in a constructor right after the call of
     * the super or this constructor, once the instance is initialized.
     */
    public static void insertAtMethodStart(MethodNode methodNode, InstructionFactory factory) {
        // The factory fills the list once, and the list is then moved into the method in one
        // piece.
        InsnList instructions = new InsnList();
        factory.addInstructions(instructions);
        // Null for a plain method, which gets the instructions at its very start.
        MethodInsnNode constructorCall = findSuperConstructorCall(methodNode);
        if (constructorCall != null) {
            methodNode.instructions.insert(constructorCall, instructions);
        } else {
            methodNode.instructions.insert(instructions);
        }
    }

    /**
     * Inserts the instructions before each return instruction of the method. A method left by an
     * exception does not run them.
     */
    public static void insertAtMethodExitWithoutExceptionHandling(MethodNode methodNode, InstructionFactory factory) {
        // The snapshot keeps the loop from visiting the instructions it inserts.
        for (AbstractInsnNode node : methodNode.instructions.toArray()) {
            int opcode = node.getOpcode();
            // IRETURN through RETURN are the six return opcodes, one for each result kind and one
            // for void. ATHROW is not among them.
            if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                InsnList instructions = new InsnList();
                // A fresh list for every return, since one instruction node can't sit at two
                // places.
                factory.addInstructions(instructions);
                methodNode.instructions.insertBefore(node, instructions);
            }
        }
    }

    /**
     * Finds the call of the super or this constructor in a constructor: the first constructor call
     * that does not initialize an object created with NEW in the constructor itself.
     *
     * @return the call, or null when the method is not a constructor
     */
    public static MethodInsnNode findSuperConstructorCall(MethodNode methodNode) {
        if (!Constants.CONSTRUCTOR_NAME.equals(methodNode.name)) {
            return null;
        }
        // Counts NEW instructions whose constructor has not been called yet.
        int openNew = 0;
        for (AbstractInsnNode node : methodNode.instructions) {
            if (node.getOpcode() == Opcodes.NEW) {
                openNew++;
            } else if (node.getOpcode() == Opcodes.INVOKESPECIAL
                    && Constants.CONSTRUCTOR_NAME.equals(((MethodInsnNode) node).name)) {
                // With no open NEW, this call initializes the instance itself. In super(new
                // Foo()), NEW Foo raises the count to 1 and Foo.<init> lowers it to 0, so the next
                // <init> call is the super call.
                if (openNew == 0) {
                    return (MethodInsnNode) node;
                }
                openNew--;
            }
        }
        return null;
    }
}
