package com.dynatrace.android.instrumentation.sensor;

import java.util.List;

/**
 * Sensors that apply to the classes a group matches: for instruction sensors the owner of a called
 * method, for method sensors the class that declares the method.
 */
public interface SensorGroup<T> {

    /**
     * Decides whether the sensors from getSensors apply to the given class.
     */
    boolean matchClass(Class<?> clazz);

    List<T> getSensors();
}
