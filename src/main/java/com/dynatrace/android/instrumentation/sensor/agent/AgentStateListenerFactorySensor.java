/*
 * Replaces a method's whole body with a static call to getAgentStateListenerFactory on the class
 * named by Constants.DYNATRACE_SESSION_REPLAY, and returns that result; startParameterIndex is
 * ignored.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Constants;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Rewrites ConfigurationPreset.getAgentStateListenerFactory() so that it returns the session
 * replay agent's factory, of the getter's own return type.
 */
public class AgentStateListenerFactorySensor implements MethodTransformation {

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        InsnList instructions = methodNode.instructions;
        instructions.clear();
        // The descriptor takes no arguments and returns the rewritten method's own return type, so
        // a getter returning Lx/Factory; calls ()Lx/Factory;. Replacing dots with slashes turns
        // the class name into an internal name.
        instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                Constants.DYNATRACE_SESSION_REPLAY.replace('.', '/'),
                "getAgentStateListenerFactory",
                Type.getMethodDescriptor(Type.getReturnType(methodNode.desc)),
                false));
        instructions.add(new InsnNode(Opcodes.ARETURN));
    }
}
