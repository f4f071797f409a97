package com.dynatrace.android.instrumentation;

/**
 * Thrown for byte code the instrumentation does not understand, when warnings are treated as
 * errors.
 */
public class UnsupportedByteCodeException extends RuntimeException {

    public UnsupportedByteCodeException(String message) {
        super(message);
    }

    /**
     * The cause keeps the original error, such as the class loading failure in Instrumentor.
     */
    public UnsupportedByteCodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
