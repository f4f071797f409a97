/*
 * Holds the preset values that ConfigurationPresetSensorFactory bakes into the agent's
 * configuration getters: one field per getter, plus a session-replay switch. Instances come only
 * from the nested Builder, which starts from defaults, lets each with-method override one value,
 * and checks in build that monitoredDomains is not null. The fields are final, so a built instance
 * keeps its values. The exception is the monitoredDomains array, which is stored and returned by
 * reference, so its contents can still change.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

public class PresetConfiguration {
    private final boolean certificateValidation;
    private final int graceTime;
    private final int waitTime;
    private final boolean sendEmptyActions;
    private final boolean applicationMonitoring;
    private final boolean activityMonitoring;
    private final boolean crashReporting;
    private final boolean webRequestTiming;
    /**
     * This is the same array the Builder held; it is not copied here or in the getter.
     */
    private final String[] monitoredDomains;
    private final boolean noSendInBg;
    private final boolean hybridApp;
    private final boolean debugLogLevel;
    private final boolean autoStart;
    private final boolean userOptIn;
    private final boolean startupLoadBalancing;
    private final InstrumentationFlavor instrumentationFlavor;
    /**
     * This value is not baked into a getter; it only decides whether the agent-state-listener
     * sensor is built.
     */
    private final boolean isSessionReplayEnabled;

    /**
     * Private so that every instance goes through Builder.build and its null check on
     * monitoredDomains.
     */
    private PresetConfiguration(Builder builder) {
        this.certificateValidation = builder.certificateValidation;
        this.graceTime = builder.graceTime;
        this.waitTime = builder.waitTime;
        this.sendEmptyActions = builder.sendEmptyActions;
        this.applicationMonitoring = builder.applicationMonitoring;
        this.activityMonitoring = builder.activityMonitoring;
        this.crashReporting = builder.crashReporting;
        this.webRequestTiming = builder.webRequestTiming;
        this.monitoredDomains = builder.monitoredDomains;
        this.noSendInBg = builder.noSendInBg;
        this.hybridApp = builder.hybridApp;
        this.debugLogLevel = builder.debugLogLevel;
        this.autoStart = builder.autoStart;
        this.userOptIn = builder.userOptIn;
        this.startupLoadBalancing = builder.startupLoadBalancing;
        this.instrumentationFlavor = builder.instrumentationFlavor;
        this.isSessionReplayEnabled = builder.isSessionReplayEnabled;
    }

    public boolean isCertificateValidation() {
        return certificateValidation;
    }

    public int getGraceTime() {
        return graceTime;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public boolean isSendEmptyActions() {
        return sendEmptyActions;
    }

    public boolean isApplicationMonitoring() {
        return applicationMonitoring;
    }

    public boolean isActivityMonitoring() {
        return activityMonitoring;
    }

    public boolean isCrashReporting() {
        return crashReporting;
    }

    public boolean isWebRequestTiming() {
        return webRequestTiming;
    }

    /**
     * Returns the stored array itself, so writes to it affect every later reader, including the
     * sensor that passes it on.
     */
    public String[] getMonitoredDomains() {
        return monitoredDomains;
    }

    public boolean isNoSendInBg() {
        return noSendInBg;
    }

    public boolean isHybridApp() {
        return hybridApp;
    }

    public boolean isDebugLogLevel() {
        return debugLogLevel;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public boolean isUserOptIn() {
        return userOptIn;
    }

    public boolean isStartupLoadBalancing() {
        return startupLoadBalancing;
    }

    public InstrumentationFlavor getInstrumentationFlavor() {
        return instrumentationFlavor;
    }

    public boolean isSessionReplayEnabled() {
        return isSessionReplayEnabled;
    }

    /**
     * Each with-method sets one field and returns this builder for chaining, and a later call for
     * the same field overwrites the earlier one. A builder can be reused for several build calls,
     * and those instances then share the same monitoredDomains array.
     */
    public static class Builder {
        /**
         * Every boolean starts true except isSessionReplayEnabled, which starts false.
         */
        private boolean certificateValidation = true;
        /**
         * graceTime defaults to 500 and waitTime to 60000. Both are passed on unchanged with no
         * range check, so zero or negative values are accepted too.
         */
        private int graceTime = 500;
        private int waitTime = 60000;
        private boolean sendEmptyActions = true;
        private boolean applicationMonitoring = true;
        private boolean activityMonitoring = true;
        private boolean crashReporting = true;
        private boolean webRequestTiming = true;
        /**
         * The default is an empty array, so build succeeds when no domains are given.
         */
        private String[] monitoredDomains = new String[]{};
        private boolean noSendInBg = true;
        private boolean hybridApp = true;
        private boolean debugLogLevel = true;
        private boolean autoStart = true;
        private boolean userOptIn = true;
        private boolean startupLoadBalancing = true;
        /**
         * Defaults to PLAIN. Build does not reject a null flavor, but the translation's apply
         * calls name() on it.
         */
        private InstrumentationFlavor instrumentationFlavor = InstrumentationFlavor.PLAIN;
        private boolean isSessionReplayEnabled = false;


        public Builder withCertificateValidation(boolean certificateValidation) {
            this.certificateValidation = certificateValidation;
            return this;
        }

        public Builder withGraceTime(int graceTime) {
            this.graceTime = graceTime;
            return this;
        }

        public Builder withWaitTime(int waitTime) {
            this.waitTime = waitTime;
            return this;
        }

        public Builder withSendEmptyActions(boolean sendEmptyActions) {
            this.sendEmptyActions = sendEmptyActions;
            return this;
        }

        public Builder withApplicationMonitoring(boolean applicationMonitoring) {
            this.applicationMonitoring = applicationMonitoring;
            return this;
        }

        public Builder withActivityMonitoring(boolean activityMonitoring) {
            this.activityMonitoring = activityMonitoring;
            return this;
        }

        public Builder withCrashReporting(boolean crashReporting) {
            this.crashReporting = crashReporting;
            return this;
        }

        public Builder withWebRequestTiming(boolean webRequestTiming) {
            this.webRequestTiming = webRequestTiming;
            return this;
        }

        /**
         * Passing null here is allowed, but it makes build throw IllegalArgumentException.
         */
        public Builder withMonitoredDomains(String[] monitoredDomains) {
            this.monitoredDomains = monitoredDomains;
            return this;
        }

        public Builder withNoSendInBg(boolean noSendInBg) {
            this.noSendInBg = noSendInBg;
            return this;
        }

        public Builder withHybridApp(boolean hybridApp) {
            this.hybridApp = hybridApp;
            return this;
        }

        public Builder withDebugLogLevel(boolean debugLogLevel) {
            this.debugLogLevel = debugLogLevel;
            return this;
        }

        public Builder withAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        public Builder withUserOptIn(boolean userOptIn) {
            this.userOptIn = userOptIn;
            return this;
        }

        public Builder withStartupLoadBalancing(boolean startupLoadBalancing) {
            this.startupLoadBalancing = startupLoadBalancing;
            return this;
        }

        public Builder withInstrumentationFlavor(InstrumentationFlavor instrumentationFlavor) {
            this.instrumentationFlavor = instrumentationFlavor;
            return this;
        }

        public Builder withSessionReplayEnabled(boolean sessionReplayEnabled) {
            this.isSessionReplayEnabled = sessionReplayEnabled;
            return this;
        }

        /**
         * Only monitoredDomains is validated; every other value is copied as given.
         */
        public PresetConfiguration build() {
            if (monitoredDomains == null) {
                throw new IllegalArgumentException("The value for monitoredDomains must not be null");
            }
            return new PresetConfiguration(this);
        }
    }
}
