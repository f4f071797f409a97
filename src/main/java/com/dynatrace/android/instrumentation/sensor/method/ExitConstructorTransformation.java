/*
 * Calls a callback just before each return instruction of a method, handing it values that the
 * parameter provider loads from the method's locals.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;

import org.objectweb.asm.tree.MethodNode;

/**
 * Calls a callback before each normal return of the method; a thrown exception skips it.
 */
public class ExitConstructorTransformation implements MethodTransformation {

    private final Method callback;
    private final ParameterInstructionProvider parameterInstructionProvider;

    public ExitConstructorTransformation(Method callback, ParameterInstructionProvider parameterInstructionProvider) {
        this.callback = callback;
        this.parameterInstructionProvider = parameterInstructionProvider;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // The lambda runs once per return instruction, so each exit gets its own freshly built
        // argument loads and callback call; an instruction list cannot share nodes between
        // positions.
        TransformerUtils.insertAtMethodExitWithoutExceptionHandling(methodNode, instructions -> {
            parameterInstructionProvider.addParameterInstructions(instructions, startParameterIndex);
            instructions.add(Utils.generateMethodCall(callback));
        });
    }
}
