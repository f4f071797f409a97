/*
 * Builds a transformer with no instruction sensors and one method sensor group, in which
 * implementations of the location listener's onLocationChanged first call the agent callback with
 * the same Location argument.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Hands every location the app's location listeners receive to the agent.
 */
public class LocationTransformerFactory implements TransformerFactory {

    private static final String LOCATION_LISTENER = "android.location.LocationListener";
    private static final String LOCATION = "android.location.Location";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        // Missing platform or callback classes propagate as exceptions here, unlike in the
        // optional OkHttp factory.
        return new DefaultSubTransformer("LocationTransformer", new ArrayList<>(),
                Collections.singletonList(generateLocationSensor(classLoader)), classLoader, warningsAsErrors);
    }

    private SensorGroup<MethodSensor> generateLocationSensor(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        // Passing false for initialize only resolves the classes through the instrumentation class
        // loader, without running static initializers.
        Class<?> listener = Class.forName(LOCATION_LISTENER, false, classLoader);
        Class<?> location = Class.forName(LOCATION, false, classLoader);
        // The parameter type selects the single-argument onLocationChanged; a missing method
        // throws NoSuchMethodException.
        Method onLocationChanged = listener.getDeclaredMethod("onLocationChanged", location);

        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        Method locationCallback = callback.getDeclaredMethod("onLocationChanged", location);

        // withAllParameters loads the listener method's one parameter from the first parameter
        // slot, slot 1 in an instance method, so the callback receives the Location before the
        // listener's own code runs.
        return new SensorGroupImpl<>(UniqueSensorKeys.LOCATION_SENSOR, listener,
                new MethodSensorImpl(onLocationChanged, new StartMethodTransformation(locationCallback,
                        ParameterInstructionProvider.withAllParameters(onLocationChanged))));
    }
}
