package com.dynatrace.android.instrumentation.sensor.method;

import java.lang.reflect.Method;

/**
 * A method sensor whose method every matching class must have: a class that does not declare it
 * gets one that calls the super implementation.
 */
public interface MandatoryMethodSensor extends MethodSensor {

    /**
     * The method a matching class must have; its name and descriptor find or create it.
     */
    Method getMethod();
}
