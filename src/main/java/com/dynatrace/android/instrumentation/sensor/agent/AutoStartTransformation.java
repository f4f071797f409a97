/*
 * Looks up the builder class, its three-argument constructor, its build method and an agent mode
 * constant once, by reflection through the given class loader. transformMethod then replaces a
 * method's body with code that creates a builder from the mode, applicationId and agentPath, calls
 * build and returns the result. When a class or member is missing, construction throws, so
 * failures surface before any method is rewritten.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Rewrites ConfigurationFactory.getConfiguration() so that it returns a configuration built from
 * the application id and URL of the build, and the agent starts with the app.
 */
public class AutoStartTransformation implements MethodTransformation {

    private static final String CONFIG_BUILDER_CLASS = "com.dynatrace.android.agent.conf.ConfigurationBuilder";
    private static final String AGENT_MODE_CLASS = "com.dynatrace.android.agent.conf.AgentMode";

    private final BuilderConfiguration builderConfig;
    private final Constructor<?> builderConstructor;
    private final Method buildMethod;
    private final Enum<?> agentMode;

    public AutoStartTransformation(BuilderConfiguration builderConfig, ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        this.builderConfig = builderConfig;
        Class<?> builderClass = Class.forName(CONFIG_BUILDER_CLASS, false, classLoader);
        Class<?> agentModeClass = Class.forName(AGENT_MODE_CLASS, false, classLoader);
        // The parameter order must match the pushes in transformMethod: the mode first, then
        // applicationId and agentPath.
        builderConstructor = builderClass.getDeclaredConstructor(agentModeClass, String.class, String.class);
        buildMethod = builderClass.getDeclaredMethod("build");
        // SaaS agents send to the beacon URL, the others to the agent path of their server
        String mode = builderConfig.isSaas ? "SAAS" : "APP_MON";
        // Enum.valueOf throws IllegalArgumentException when the loaded enum has no constant with
        // that name.
        agentMode = Enum.valueOf(agentModeClass.asSubclass(Enum.class), mode);
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        InsnList instructions = methodNode.instructions;
        // The old body is discarded. NEW followed by DUP leaves two references: the constructor
        // call consumes one, and the other is the receiver for build.
        instructions.clear();
        instructions.add(new TypeInsnNode(Opcodes.NEW, Type.getInternalName(builderConstructor.getDeclaringClass())));
        instructions.add(new InsnNode(Opcodes.DUP));
        Utils.pushEnumToStack(instructions, (Enum) agentMode);
        Utils.pushValueToStack(instructions, builderConfig.applicationId);
        Utils.pushValueToStack(instructions, builderConfig.agentPath);
        instructions.add(Utils.generateConstructorCall(builderConstructor));
        instructions.add(Utils.generateMethodCall(buildMethod));
        instructions.add(new InsnNode(Opcodes.ARETURN));
    }

    /**
     * The values the agent starts with.
     */
    public static class BuilderConfiguration {
        private final String applicationId;
        private final String agentPath;
        private final boolean isSaas;

        /**
         * applicationId becomes the builder's second constructor argument and agentPath its third.
         */
        public BuilderConfiguration(String applicationId, String agentPath, boolean isSaas) {
            this.applicationId = applicationId;
            this.agentPath = agentPath;
            this.isSaas = isSaas;
        }
    }
}
