// Stand-in for the monitoring agent's ConfigurationBuilder class: collects the settings for a
// Configuration.
package com.dynatrace.android.agent.conf;

/**
 * Collects the agent's settings. The build-time instrumentation inserts a call to
 * {@link #loadPreset()} at the end of the constructor.
 */
public class ConfigurationBuilder {

    AgentMode mode;
    String applicationId;
    String beaconUrl;
    int graceTime;
    int waitTime;
    boolean applicationMonitoring;
    boolean activityMonitoring;
    boolean certificateValidation;
    boolean sendEmptyActions;
    boolean crashReporting;
    boolean webRequestTiming;
    boolean noSendInBg;
    boolean hybridApp;
    boolean debugLogLevel;
    boolean autoStart;
    boolean userOptIn;
    boolean startupLoadBalancing;
    String[] monitoredDomains;
    InstrumentationFlavor instrumentationFlavor;
    AgentStateListenerFactory agentStateListenerFactory;

    public ConfigurationBuilder(AgentMode mode, String applicationId, String beaconUrl) {
        this.mode = mode;
        this.applicationId = applicationId;
        this.beaconUrl = beaconUrl;
    }

    /** Copies the values of {@link ConfigurationPreset} into this builder. */
    public void loadPreset() {
        graceTime = ConfigurationPreset.getGraceTime();
        waitTime = ConfigurationPreset.getWaitTime();
        applicationMonitoring = ConfigurationPreset.getApplicationMonitoring();
        activityMonitoring = ConfigurationPreset.getActivityMonitoring();
        certificateValidation = ConfigurationPreset.getCertificateValidation();
        sendEmptyActions = ConfigurationPreset.getSendEmptyActions();
        crashReporting = ConfigurationPreset.getCrashReporting();
        webRequestTiming = ConfigurationPreset.getWebRequestTiming();
        noSendInBg = ConfigurationPreset.getNoSendInBg();
        hybridApp = ConfigurationPreset.getHybridApp();
        debugLogLevel = ConfigurationPreset.getDebugLogLevel();
        autoStart = ConfigurationPreset.getAutoStart();
        userOptIn = ConfigurationPreset.getUserOptIn();
        startupLoadBalancing = ConfigurationPreset.getStartupLoadBalancing();
        monitoredDomains = ConfigurationPreset.getMonitoredDomains();
        instrumentationFlavor = ConfigurationPreset.getInstrumentationFlavor();
        agentStateListenerFactory = ConfigurationPreset.getAgentStateListenerFactory();
    }

    /** Returns a configuration holding the collected values. */
    public Configuration build() {
        return new Configuration(this);
    }
}
