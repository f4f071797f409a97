/*
 * Keeps the reflected method beside the name-and-descriptor matching of its parent, so a
 * transformer can look that method up, or add it, in a class.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import java.lang.reflect.Method;

public class MandatoryMethodSensorImpl extends MethodSensorImpl implements MandatoryMethodSensor {

    private final Method method;

    public MandatoryMethodSensorImpl(Method method, MethodTransformation transformation) {
        super(method, transformation);
        this.method = method;
    }

    @Override
    public Method getMethod() {
        return method;
    }
}
