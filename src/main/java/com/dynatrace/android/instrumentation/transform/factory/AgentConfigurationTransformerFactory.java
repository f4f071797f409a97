/*
 * Builds the sub-transformer that rewrites the agent's own configuration code, using method
 * sensors only and no instruction sensors. `generateTransformer` resolves three agent classes
 * through the supplied class loader and builds one sensor group for each: the
 * `ConfigurationBuilder` constructor, `ConfigurationFactory.getConfiguration`, and a preset sensor
 * made by `ConfigurationPresetSensorFactory`. The `builderConfig` passed at construction decides
 * whether `getConfiguration` gets auto-start or manual-start instructions. `mandatoryClasses`
 * names the same three agent classes, and any of them that fails to load makes
 * `generateTransformer` throw.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.ConfigurationBuilderTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.ConfigurationPresetSensorFactory;
import com.dynatrace.android.instrumentation.sensor.agent.ManualStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AgentConfigurationTransformerFactory implements TransformerFactory {

    private static final String CONFIG_FACTORY_CLASS = "com.dynatrace.android.agent.conf.ConfigurationFactory";
    private static final String CONFIG_BUILDER_CLASS = "com.dynatrace.android.agent.conf.ConfigurationBuilder";
    private static final String AGENT_MODE_CLASS = "com.dynatrace.android.agent.conf.AgentMode";

    /**
     * May be null, and that is meaningful: a null value makes the factory sensor insert
     * manual-start instructions instead of auto-start calls.
     */
    private AutoStartTransformation.BuilderConfiguration builderConfig;
    /**
     * Handed unchanged to `ConfigurationPresetSensorFactory`, which builds the third sensor group.
     */
    private PresetConfiguration presetConfig;

    public AgentConfigurationTransformerFactory(AutoStartTransformation.BuilderConfiguration builderConfig, PresetConfiguration presetConfig) {
        this.builderConfig = builderConfig;
        this.presetConfig = presetConfig;
    }

    /**
     * `ClassNotFoundException` and `NoSuchMethodException` from the helpers are not caught, so a
     * missing agent class or member fails the whole call instead of returning null.
     */
    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {

        // create methodSensors
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(generateConfigurationBuilderSensor(classLoader));
        methodSensors.add(generateConfigurationFactorySensor(classLoader));
        methodSensors.add(new ConfigurationPresetSensorFactory(presetConfig).generateConfigurationPresetSensor(classLoader));

        // The instruction-sensor list is empty, so only the three method-sensor groups act on the
        // code.
        return new DefaultSubTransformer("AgentConfigurationTransformer", new ArrayList<>(), methodSensors, classLoader, warningsAsErrors);
    }

    @Override
    public List<String> mandatoryClasses() {
        // Lists the configuration factory, the configuration builder and the preset class;
        // `AGENT_MODE_CLASS` is not included, although the builder constructor lookup needs it.
        return Arrays.asList(CONFIG_FACTORY_CLASS, CONFIG_BUILDER_CLASS,
                ConfigurationPresetSensorFactory.CONFIG_PRESET_CLASS);
    }


    private SensorGroup<MethodSensor> generateConfigurationFactorySensor(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        // Passing false to `Class.forName` loads the class without running its static
        // initializers, which is enough for reflection.
        Class configFactoryClass = Class.forName(CONFIG_FACTORY_CLASS, false, classLoader);
        // The matcher compares `Class` objects by identity, so only the class loaded through this
        // same loader matches; a class with the same name from another loader does not.
        return new SensorGroupImpl<>(UniqueSensorKeys.CONFIGURATION_FACTORY_SENSOR, otherClass -> configFactoryClass == otherClass,
                new MethodSensor[]{new MethodSensorImpl(getConfiguration(classLoader), builderConfig != null ?
                // if we have a BuilderConfiguration, insert auto start calls
                new AutoStartTransformation(builderConfig, classLoader) :
                // otherwise manual start instructions
                new ManualStartTransformation(classLoader))});
    }

    /**
     * Declared to throw `Exception`, although its body only raises `ClassNotFoundException` or
     * `NoSuchMethodException`.
     */
    private SensorGroup<MethodSensor> generateConfigurationBuilderSensor(ClassLoader classLoader) throws Exception {
        Class configBuilderClass = Class.forName(CONFIG_BUILDER_CLASS, false, classLoader);
        return new SensorGroupImpl<>(UniqueSensorKeys.CONFIGURATION_BUILDER_SENSOR, otherClass -> configBuilderClass == otherClass,
                new MethodSensor[]{new MethodSensorImpl(ctorConfigurationBuilder(classLoader),
                        new ConfigurationBuilderTransformation(classLoader))});
    }

    /**
     * `getDeclaredConstructor` also finds non-public constructors, but the parameter list must be
     * exactly (`AgentMode`, `String`, `String`); any other signature raises
     * `NoSuchMethodException`.
     */
    private Constructor ctorConfigurationBuilder(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        return Class.forName(CONFIG_BUILDER_CLASS, false, classLoader)
                .getDeclaredConstructor(Class.forName(AGENT_MODE_CLASS, false, classLoader),
                        String.class, String.class);
    }

    /**
     * `getDeclaredMethod` searches only the factory class itself, not its superclasses, and
     * matches the overload with no parameters.
     */
    private Method getConfiguration(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        return Class.forName(CONFIG_FACTORY_CLASS, false, classLoader).getDeclaredMethod(
                "getConfiguration");
    }
}
