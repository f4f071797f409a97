/*
 * Calls a callback at the start of a method, passing values that the parameter provider loads from
 * the method's locals.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;

import org.objectweb.asm.tree.MethodNode;

/**
 * Calls a callback at the start of the method, in a constructor right after the super or this
 * constructor call.
 */
public class StartMethodTransformation implements MethodTransformation {

    private final Method callback;
    private final ParameterInstructionProvider parameterInstructionProvider;

    public StartMethodTransformation(Method callback, ParameterInstructionProvider parameterInstructionProvider) {
        this.callback = callback;
        this.parameterInstructionProvider = parameterInstructionProvider;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // The arguments are pushed before the call so the callback receives them in order;
        // TransformerUtils places the list after the super or this constructor call in a
        // constructor, since the instance can't be used before it is initialized.
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            parameterInstructionProvider.addParameterInstructions(instructions, startParameterIndex);
            instructions.add(Utils.generateMethodCall(callback));
        });
    }
}
