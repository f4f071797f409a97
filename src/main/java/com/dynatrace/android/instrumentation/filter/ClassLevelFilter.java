package com.dynatrace.android.instrumentation.filter;

/**
 * Excludes whole classes from instrumentation.
 */
@FunctionalInterface
public interface ClassLevelFilter {

    /**
     * @param className the binary class name, such as "com.example.MainActivity"
     * @return true when the class is excluded
     */
    boolean filter(String className);
}
