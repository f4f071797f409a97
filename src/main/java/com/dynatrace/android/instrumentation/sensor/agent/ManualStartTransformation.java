package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Rewrites ConfigurationFactory.getConfiguration() so that it returns no configuration: the agent
 * does not start with the app, the app starts it itself.
 */
public class ManualStartTransformation implements MethodTransformation {

    public ManualStartTransformation(ClassLoader classLoader) {
        // nothing to look up: the getter returns null
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        InsnList instructions = methodNode.instructions;
        // The body is cleared entirely, so the parameters and startParameterIndex play no part.
        instructions.clear();
        // Callers of getConfiguration must handle null.
        instructions.add(new InsnNode(Opcodes.ACONST_NULL));
        instructions.add(new InsnNode(Opcodes.ARETURN));
    }
}
