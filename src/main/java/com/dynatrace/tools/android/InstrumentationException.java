package com.dynatrace.tools.android;

/**
 * A fatal error of the instrumentation that fails the build.
 */
public class InstrumentationException extends RuntimeException {

  /**
   * Unchecked, so it passes through lambdas and callbacks without being declared.
   */
  public InstrumentationException(String message, Throwable cause) {
    super(message, cause);
  }
}
