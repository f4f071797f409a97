package com.dynatrace.android.instrumentation;

/**
 * Records the type hierarchy of every instrumented class. The instrumentation of one class depends
 * on the super class and interfaces of others, so a changed class whose direct super types differ
 * from the recorded ones invalidates the incremental state.
 */
public interface IncrementalStateVerifier {

    /**
     * Called for each class before it is instrumented.
     *
     * @param className  the binary name of the class, such as "com.example.MainActivity"
     * @param superName  the binary name of the direct super class, null for java.lang.Object
     * @param interfaces the binary names of the directly implemented interfaces
     * @throws InvalidIncrementalStateException when a changed class's super types differ from the
     *                                          recorded ones
     */
    void verify(String className, String superName, String[] interfaces) throws InvalidIncrementalStateException;
}
