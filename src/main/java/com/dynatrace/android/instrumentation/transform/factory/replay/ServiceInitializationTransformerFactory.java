/*
 * Builds a lifecycle sub-transformer that adds a call to the session replay start method, passing
 * the Application instance, to onCreate in the Application classes picked by
 * NonAbstractClassMatcher. generateTransformer resolves android.app.Application and the start
 * method through the supplied class loader and wraps them in one mandatory method sensor group.
 * That group is handed to LifecycleSubTransformer. Nothing here catches a missing class or method,
 * so a lookup failure propagates out of generateTransformer.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.filter.NonAbstractClassMatcher;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceInitializationTransformerFactory implements TransformerFactory {

    private static final String APPLICATION = "android.app.Application";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws
            Exception {
        // The transformer carries exactly one group, the Application sensor group built below.
        List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(generateApplicationSensors(classLoader));
        return new LifecycleSubTransformer("SessionReplayAutoStartTransformer", methodSensors, warningsAsErrors);
    }

    @Override
    public List<String> mandatoryClasses() {
        // The class reported here is a different name from the APPLICATION constant that is
        // resolved and instrumented below.
        return Collections.singletonList("com.dynatrace.android.app.Application");
    }

    ///////
    // APPLICATION
    ///////

    private SensorGroup<MandatoryMethodSensor> generateApplicationSensors(ClassLoader classLoader) throws
            ClassNotFoundException,
            NoSuchMethodException {
        // Passing false loads the class without running its static initializers, and resolving
        // through the given loader makes later Method lookups match that loader's view of the
        // classes.
        Class<?> application = Class.forName(APPLICATION, false, classLoader);
        // getDeclaredMethod only finds a no-argument onCreate declared on Application itself, and
        // throws NoSuchMethodException otherwise.
        Method onCreate = application.getDeclaredMethod("onCreate");

        Class<?> callback =
                Class.forName(Constants.DYNATRACE_SESSION_REPLAY, false, classLoader);
        // The start method must take exactly one parameter of the Application type, because
        // withThis supplies only the instance being initialized.
        Method sessionReplayStart = callback.getDeclaredMethod("start", application);

        return new SensorGroupImpl<>(UniqueSensorKeys.SESSION_REPLAY_APPLICATION_SENSOR_KEY, new NonAbstractClassMatcher(application),
                new MandatoryMethodSensorImpl(onCreate,
                        new StartMethodTransformation(sessionReplayStart,
                                ParameterInstructionProvider.withThis())));
    }
}
