/*
 * Builds a transformer with a single sensor group that targets android.view.Window. That group
 * replaces each call of Window.setCallback(Window.Callback) with the InstrumentorAPI's
 * setWindowCallback(Window, Window.Callback). generateTransformer puts the group in the
 * instruction sensor list and leaves the method sensor list empty. All classes are loaded without
 * initialization through the build's class loader. A missing class or method throws out of
 * generateTransformer, so this factory never returns null.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Redirects the calls of Window.setCallback to the InstrumentorAPI, which sets the callback
 * itself, so session replay sees the window's events.
 */
public class SessionReplayWindowCallbackTransformerFactory implements TransformerFactory {

    /**
     * The nested Callback type uses the binary name with '$', as Class.forName requires.
     */
    private static final String WINDOW = "android.view.Window";
    private static final String WINDOW_CALLBACK = "android.view.Window$Callback";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        return new DefaultSubTransformer("SessionReplayWindowCallbackTransformer",
                Collections.singletonList(generateWindowSensor(classLoader)), new ArrayList<>(), classLoader, warningsAsErrors);
    }

    private SensorGroup<InstructionSensor> generateWindowSensor(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> window = Class.forName(WINDOW, false, classLoader);
        Class<?> windowCallback = Class.forName(WINDOW_CALLBACK, false, classLoader);
        // Exact signature lookup: setCallback declared on Window itself, with one Window.Callback
        // parameter.
        Method setCallback = window.getDeclaredMethod("setCallback", windowCallback);

        Class<?> instrumentorApi = Class.forName(Constants.SESSION_REPLAY_INSTRUMENTOR_API, false, classLoader);
        // The replacement takes the Window as its first parameter and the callback second. These
        // are the values the original virtual call takes from the operand stack: first the
        // receiver, then the argument.
        Method instrumentSetCallback = instrumentorApi.getDeclaredMethod("setWindowCallback", window, windowCallback);

        return new SensorGroupImpl<>(UniqueSensorKeys.SESSION_REPLAY_WINDOW_CALLBACK_SENSOR_KEY, window,
                new ReplaceInstructionSensor(setCallback, instrumentSetCallback));
    }
}
