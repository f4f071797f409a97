/*
 * Matches methods by a name and descriptor taken from a reflected method or constructor, and hands
 * each matched method to its transformation unchanged.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.util.Constants;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

/**
 * Matches a method or constructor by name and descriptor. A constructor never matches a lambda.
 */
public class MethodSensorImpl implements MethodSensor {

    private final String name;
    private final String desc;
    private final MethodTransformation transformation;

    public MethodSensorImpl(Method method, MethodTransformation transformation) {
        this(method.getName(), Type.getMethodDescriptor(method), transformation);
    }

    public MethodSensorImpl(Constructor<?> constructor, MethodTransformation transformation) {
        // Constructors share one fixed name, so only the descriptor tells them apart; a
        // constructor taking a String gives (Ljava/lang/String;)V.
        this(Constants.CONSTRUCTOR_NAME, Type.getConstructorDescriptor(constructor), transformation);
    }

    private MethodSensorImpl(String name, String desc, MethodTransformation transformation) {
        this.name = name;
        this.desc = desc;
        this.transformation = transformation;
    }

    @Override
    public boolean matchMethod(Class<?> clazz, String name, String desc, boolean isLambda) {
        // A lambda trampoline is an ordinary method, so a constructor sensor is kept off it even
        // when the descriptors agree.
        if (isLambda && Constants.CONSTRUCTOR_NAME.equals(this.name)) {
            return false;
        }
        // The class argument is ignored; which classes qualify is decided by the sensor group
        // before this call.
        return this.name.equals(name) && this.desc.equals(desc);
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        transformation.transformMethod(methodNode, startParameterIndex);
    }
}
