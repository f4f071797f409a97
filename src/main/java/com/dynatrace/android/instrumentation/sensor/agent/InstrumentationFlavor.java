package com.dynatrace.android.instrumentation.sensor.agent;

/**
 * This class has been copied from com.dynatrace.android.agent.conf.InstrumentationFlavor
 * Keep it in sync!
 */
public enum InstrumentationFlavor {
    /**
     * Constant names must match the agent's copy of this enum, because the translation maps by
     * name.
     */
    PLAIN,
    XAMARIN,
    CORDOVA,
    FLUTTER,
    REACT_NATIVE
}
