// Stand-in for the monitoring agent's Configuration class: the settings the agent starts with.
package com.dynatrace.android.agent.conf;

/**
 * The values a {@link ConfigurationBuilder} collected.
 */
public class Configuration {

    public final AgentMode mode;
    public final String applicationId;
    public final String beaconUrl;
    public final int graceTime;
    public final int waitTime;
    public final boolean applicationMonitoring;
    public final boolean activityMonitoring;
    public final boolean certificateValidation;
    public final boolean sendEmptyActions;
    public final boolean crashReporting;
    public final boolean webRequestTiming;
    public final boolean noSendInBg;
    public final boolean hybridApp;
    public final boolean debugLogLevel;
    public final boolean autoStart;
    public final boolean userOptIn;
    public final boolean startupLoadBalancing;
    public final String[] monitoredDomains;
    public final InstrumentationFlavor instrumentationFlavor;
    public final AgentStateListenerFactory agentStateListenerFactory;

    Configuration(ConfigurationBuilder builder) {
        mode = builder.mode;
        applicationId = builder.applicationId;
        beaconUrl = builder.beaconUrl;
        graceTime = builder.graceTime;
        waitTime = builder.waitTime;
        applicationMonitoring = builder.applicationMonitoring;
        activityMonitoring = builder.activityMonitoring;
        certificateValidation = builder.certificateValidation;
        sendEmptyActions = builder.sendEmptyActions;
        crashReporting = builder.crashReporting;
        webRequestTiming = builder.webRequestTiming;
        noSendInBg = builder.noSendInBg;
        hybridApp = builder.hybridApp;
        debugLogLevel = builder.debugLogLevel;
        autoStart = builder.autoStart;
        userOptIn = builder.userOptIn;
        startupLoadBalancing = builder.startupLoadBalancing;
        monitoredDomains = builder.monitoredDomains;
        instrumentationFlavor = builder.instrumentationFlavor;
        agentStateListenerFactory = builder.agentStateListenerFactory;
    }
}
