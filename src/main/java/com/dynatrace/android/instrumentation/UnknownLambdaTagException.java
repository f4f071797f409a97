package com.dynatrace.android.instrumentation;

/**
 * Thrown when a lambda's method handle has a tag that can't be turned into a method call.
 */
public class UnknownLambdaTagException extends Exception {

    /**
     * A checked exception, so callers must catch or declare it.
     */
    public UnknownLambdaTagException(String message) {
        super(message);
    }
}
