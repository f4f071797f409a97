/*
 * Builds the sub-transformer that hooks `Application.onCreate`, with a single mandatory-method
 * sensor group. The group matches `Application` classes through `NonAbstractClassMatcher`. It
 * pairs `onCreate` with a `StartMethodTransformation` that calls a callback `onCreate` taking the
 * application, with its argument supplied by `ParameterInstructionProvider.withThis()`. Unlike the
 * other factories here, it hands the groups to a `LifecycleSubTransformer`, which takes no class
 * loader.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.filter.NonAbstractClassMatcher;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LifecycleTransformerFactory implements TransformerFactory {

    private static final String APPLICATION = "android.app.Application";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        // create methodSensors
        List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(generateApplicationSensors(classLoader));

        // Only the sensor groups and the warnings flag are passed on; the class loader is used
        // just for the reflective lookups below.
        return new LifecycleSubTransformer("LifecycleTransformer", methodSensors, warningsAsErrors);
    }

    @Override
    public List<String> mandatoryClasses() {
        // The required class is `com.dynatrace.android.app.Application`, a different name from the
        // `android.app.Application` that the sensor targets.
        return Collections.singletonList("com.dynatrace.android.app.Application");
    }

    private SensorGroup<MandatoryMethodSensor> generateApplicationSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> application = Class.forName(APPLICATION, false, classLoader);
        // `getDeclaredMethod` must find `onCreate` with no parameters declared on `Application`
        // itself, or `NoSuchMethodException` propagates.
        Method onCreate = application.getDeclaredMethod("onCreate");

        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        // The callback's single parameter must be exactly the `Application` type loaded above.
        Method onCreateCallback = callback.getDeclaredMethod("onCreate", application);

        return new SensorGroupImpl<>(UniqueSensorKeys.APPLICATION_SENSOR_KEY, new NonAbstractClassMatcher(application), new MandatoryMethodSensor[]{
                new MandatoryMethodSensorImpl(onCreate,
                        new StartMethodTransformation(onCreateCallback, ParameterInstructionProvider.withThis()))});
    }

}
