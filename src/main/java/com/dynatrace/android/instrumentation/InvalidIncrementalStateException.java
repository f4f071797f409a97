package com.dynatrace.android.instrumentation;

/**
 * Thrown when the stored incremental state no longer fits the classes, so an incremental build
 * has to fall back to a full one.
 */
public class InvalidIncrementalStateException extends Exception {

    /**
     * A checked exception, so every caller of instrument must handle the fall back to a full
     * build.
     */
    public InvalidIncrementalStateException(String message) {
        super(message);
    }
}
