package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Makes the ConfigurationBuilder constructor end with loading the presets, so that every
 * configuration, built at auto start or by the app, gets the values the instrumented
 * ConfigurationPreset getters return.
 */
public class ConfigurationBuilderTransformation implements MethodTransformation {

    private static final String CONFIG_BUILDER_CLASS = "com.dynatrace.android.agent.conf.ConfigurationBuilder";

    private final Method loadPreset;

    public ConfigurationBuilderTransformation(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        // loadPreset must be declared by the builder class itself and take no parameters. The
        // class is not initialized by this lookup.
        loadPreset = Class.forName(CONFIG_BUILDER_CLASS, false, classLoader).getDeclaredMethod("loadPreset");
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // The call goes in before each normal return of the constructor. At that point the object
        // is fully initialized, so calling an instance method on it is allowed.
        TransformerUtils.insertAtMethodExitWithoutExceptionHandling(methodNode, instructions -> {
            // Slot 0 of a constructor holds this.
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            instructions.add(Utils.generateMethodCall(loadPreset));
        });
    }
}
