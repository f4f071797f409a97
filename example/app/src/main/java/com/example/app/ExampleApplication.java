package com.example.app;

import android.app.Application;

/**
 * The app's application class; it has no onCreate of its own.
 */
public class ExampleApplication extends Application {
}
