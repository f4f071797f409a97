package com.dynatrace.android.instrumentation.sensor.filter;

import java.lang.reflect.Modifier;
import java.util.function.Predicate;

/**
 * Matches the concrete subclasses of a class; abstract classes and interfaces are left out.
 */
public class NonAbstractClassMatcher implements Predicate<Class<?>> {

    private final Class<?> baseClass;

    public NonAbstractClassMatcher(Class<?> baseClass) {
        this.baseClass = baseClass;
    }

    @Override
    public boolean test(Class<?> clazz) {
        // baseClass matches itself when it is concrete. Interfaces carry the abstract modifier, so
        // they fail the second check.
        return baseClass.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers());
    }
}
