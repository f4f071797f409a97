package com.dynatrace.android.instrumentation.filter;

/**
 * Excludes single methods from instrumentation.
 */
@FunctionalInterface
public interface MethodLevelFilter {

    /**
     * @param className         the binary class name, such as "com.example.MainActivity"
     * @param methodName        the method name
     * @param methodDescription the method descriptor, such as "(Landroid/view/View;)V"
     * @return true when the method is excluded
     */
    boolean filter(String className, String methodName, String methodDescription);
}
