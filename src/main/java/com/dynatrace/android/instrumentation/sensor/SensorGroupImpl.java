/*
 * Holds a name, a class predicate and a list of sensors. matchClass only delegates to the
 * predicate, and toString returns the name. The constructor that takes a Class matches that class
 * and every subtype through isAssignableFrom, so a group for Activity also matches MainActivity.
 */
package com.dynatrace.android.instrumentation.sensor;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * A named sensor group that matches a class and its subtypes, or the classes a predicate accepts.
 */
public class SensorGroupImpl<T> implements SensorGroup<T> {

    private final String name;
    private final Predicate<Class<?>> classMatcher;
    private final List<T> sensors;

    @SafeVarargs
    public SensorGroupImpl(String name, Class<?> clazz, T... sensors) {
        // Arrays.asList wraps the varargs array as a fixed-size list, so callers of getSensors
        // can't add or remove sensors.
        this(name, clazz::isAssignableFrom, Arrays.asList(sensors));
    }

    @SafeVarargs
    public SensorGroupImpl(String name, Predicate<Class<?>> classMatcher, T... sensors) {
        this(name, classMatcher, Arrays.asList(sensors));
    }

    public SensorGroupImpl(String name, Predicate<Class<?>> classMatcher, List<T> sensors) {
        this.name = name;
        this.classMatcher = classMatcher;
        this.sensors = sensors;
    }

    @Override
    public boolean matchClass(Class<?> clazz) {
        return classMatcher.test(clazz);
    }

    @Override
    public List<T> getSensors() {
        return sensors;
    }

    @Override
    public String toString() {
        return name;
    }
}
