/*
 * Builds the sensor group that targets the agent's ConfigurationPreset class as loaded by a given
 * class loader. Each sensor pairs one parameterless getter of that class with an action. The
 * action passes the getter's method-node instructions and the matching PresetConfiguration value
 * to Utils.replaceGetterInstructions. The instrumentation flavor is first translated into the
 * agent's own enum type through Utils.translateEnum and InstrumentationFlavorTranslation. Class
 * lookups use the given loader without initializing the class, and a missing class or getter
 * surfaces as an exception from generateConfigurationPresetSensor.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationPresetSensorFactory {

    /**
     * These fully qualified names are resolved with Class.forName against the agent's class
     * loader, not against this project's enum copy.
     */
    public static final String CONFIG_PRESET_CLASS                          = "com.dynatrace.android.agent.conf.ConfigurationPreset";
    public static final String INSTRUMENTATION_FLAVOR_CLASS                 = "com.dynatrace.android.agent.conf.InstrumentationFlavor";

    /**
     * The sensor actions read this configuration each time one of them runs.
     */
    private final PresetConfiguration presetConfig;

    public ConfigurationPresetSensorFactory(PresetConfiguration config) {
        this.presetConfig = config;
    }

    public SensorGroup<MethodSensor> generateConfigurationPresetSensor(ClassLoader classLoader)
                                    throws Exception
    {
        //Get ConfigurationPreset class object that is loaded inside of the android-agent dex from passed classloader
        Class<?> configPresetClass = Class.forName(CONFIG_PRESET_CLASS, false, classLoader);
        // The matcher compares Class objects by identity, so a class with the same name from a
        // different loader does not match.
        return new SensorGroupImpl<>(UniqueSensorKeys.CONFIGURATION_PRESET_SENSOR, otherClass -> configPresetClass == otherClass, getMethodList(classLoader));
    }

    private List<MethodSensor> getMethodList(ClassLoader classLoader) throws NoSuchMethodException, ClassNotFoundException {
        //Get InstrumentationFlavor class object that is loaded inside of the android-agent dex from passed classloader
        Class<?> agentInstrumentationFlavorClass = Class.forName(ConfigurationPresetSensorFactory.INSTRUMENTATION_FLAVOR_CLASS,
                                                            false, classLoader);

        // The flavor is translated once, up front, so the flavor sensor's action reuses this
        // agent-side constant instead of translating on every run.
        Enum<? extends Enum<?>> translatedInstrumentationFlavor = Utils.translateEnum(agentInstrumentationFlavorClass, presetConfig.getInstrumentationFlavor(), new InstrumentationFlavorTranslation());

        List<MethodSensor> sensors = new ArrayList<>();
        // These actions ignore the index argument and pass on only the method node's instruction
        // list. With default Builder values the getGraceTime sensor passes 500 and the getWaitTime
        // sensor passes 60000.
        sensors.add(new MethodSensorImpl(findGetter("getGraceTime", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.getGraceTime())));

        sensors.add(new MethodSensorImpl(findGetter("getWaitTime", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.getWaitTime())));

        sensors.add(new MethodSensorImpl(findGetter("getApplicationMonitoring", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.isApplicationMonitoring())));

        sensors.add(new MethodSensorImpl(findGetter("getActivityMonitoring", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.isActivityMonitoring())));

        sensors.add(new MethodSensorImpl(findGetter("getCertificateValidation", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.isCertificateValidation())));

        sensors.add(new MethodSensorImpl(findGetter("getSendEmptyActions", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.isSendEmptyActions())));

        sensors.add(new MethodSensorImpl(findGetter("getCrashReporting", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.isCrashReporting())));

        sensors.add(new MethodSensorImpl(findGetter("getWebRequestTiming", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.isWebRequestTiming())));

        // The array is passed on by reference as the configuration holds it, and it is empty by
        // default.
        sensors.add(new MethodSensorImpl(findGetter("getMonitoredDomains", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.getMonitoredDomains())));

        sensors.add(new MethodSensorImpl(findGetter("getNoSendInBg", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.isNoSendInBg())));

        sensors.add(new MethodSensorImpl(findGetter("getHybridApp", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.isHybridApp())));

        sensors.add(new MethodSensorImpl(findGetter("getDebugLogLevel", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.isDebugLogLevel())));

        sensors.add(new MethodSensorImpl(findGetter("getAutoStart", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.isAutoStart())));

        sensors.add(new MethodSensorImpl(findGetter("getUserOptIn", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.isUserOptIn())));

        sensors.add(new MethodSensorImpl(findGetter("getStartupLoadBalancing", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.isStartupLoadBalancing())));

        sensors.add(new MethodSensorImpl(findGetter("getInstrumentationFlavor", classLoader),
                (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, translatedInstrumentationFlavor)));

        // The getAgentStateListenerFactory getter is looked up only when session replay is
        // enabled. With session replay disabled, its absence from the class causes no
        // NoSuchMethodException.
        if (presetConfig.isSessionReplayEnabled()) {
            sensors.add(new MethodSensorImpl(findGetter("getAgentStateListenerFactory", classLoader),
                    new AgentStateListenerFactorySensor()));
        }

        return sensors;
    }

    /**
     * Resolves the preset class again on each call and uses getDeclaredMethod with no parameter
     * types. Only a parameterless method declared directly on the class is found, not an inherited
     * one.
     */
    private Method findGetter(String name, ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        return Class.forName(ConfigurationPresetSensorFactory.CONFIG_PRESET_CLASS, false, classLoader).getDeclaredMethod(name);
    }
}
