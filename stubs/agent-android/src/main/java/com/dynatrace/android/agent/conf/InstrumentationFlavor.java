// Stand-in for the monitoring agent's InstrumentationFlavor enum: the kind of app being instrumented.
package com.dynatrace.android.agent.conf;

public enum InstrumentationFlavor {
    PLAIN,
    XAMARIN,
    CORDOVA,
    FLUTTER,
    REACT_NATIVE
}
