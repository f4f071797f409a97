package com.dynatrace.android.instrumentation.sensor.instruction;

/**
 * Thrown when a sensor can't apply its change to a method.
 */
public class UnableToInstrumentException extends RuntimeException {

    /**
     * Unchecked, so sensor lambdas can throw it without declaring it.
     */
    public UnableToInstrumentException(String message) {
        super(message);
    }
}
