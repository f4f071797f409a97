// Stand-in for the monitoring agent's ConfigurationFactory class: supplies the configuration for
// the automatic start.
package com.dynatrace.android.agent.conf;

/**
 * The build-time instrumentation rewrites {@link #getConfiguration()} when auto start is configured.
 */
public class ConfigurationFactory {

    /** Returns the configuration for the automatic start, or null when there is none. */
    public static Configuration getConfiguration() {
        return null;
    }
}
