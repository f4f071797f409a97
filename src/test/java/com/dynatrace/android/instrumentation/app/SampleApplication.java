package com.dynatrace.android.instrumentation.app;

/**
 * An app's Application class that does not declare onCreate.
 */
public class SampleApplication extends android.app.Application {
}
