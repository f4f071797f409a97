// Stand-in for the monitoring agent's ConfigurationPreset class: the preset values that
// ConfigurationBuilder loads.
package com.dynatrace.android.agent.conf;

/**
 * The agent's default settings; the build-time instrumentation rewrites these getters.
 */
public class ConfigurationPreset {

    public static int getGraceTime() {
        return 500;
    }

    public static int getWaitTime() {
        return 60000;
    }

    public static boolean getApplicationMonitoring() {
        return true;
    }

    public static boolean getActivityMonitoring() {
        return true;
    }

    public static boolean getCertificateValidation() {
        return true;
    }

    public static boolean getSendEmptyActions() {
        return false;
    }

    public static boolean getCrashReporting() {
        return true;
    }

    public static boolean getWebRequestTiming() {
        return true;
    }

    public static boolean getNoSendInBg() {
        return false;
    }

    public static boolean getHybridApp() {
        return false;
    }

    public static boolean getDebugLogLevel() {
        return false;
    }

    public static boolean getAutoStart() {
        return false;
    }

    public static boolean getUserOptIn() {
        return false;
    }

    public static boolean getStartupLoadBalancing() {
        return false;
    }

    public static String[] getMonitoredDomains() {
        return new String[0];
    }

    public static InstrumentationFlavor getInstrumentationFlavor() {
        return InstrumentationFlavor.PLAIN;
    }

    public static AgentStateListenerFactory getAgentStateListenerFactory() {
        return null;
    }
}
