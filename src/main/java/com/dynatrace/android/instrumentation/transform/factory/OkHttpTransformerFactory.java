/*
 * Builds a transformer for OkHttp with three sensor groups. Client builders get the agent's
 * onBuild callback before they build, synchronous Call.execute calls are replaced by the agent's
 * execute, and implementations of Callback.onResponse and onFailure report to the agent at their
 * start. Every OkHttp and agent class is resolved through the instrumentation class loader, and a
 * missing one turns the whole transformer off.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertBeforeInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional transformer for OkHttp 3 and later: returns null instead of failing when OkHttp is not
 * on the classpath.
 */
public class OkHttpTransformerFactory implements TransformerFactory {

    private static final Logger logger = LoggerFactory.getLogger("OkHttpTransformerFactory");

    private static final String OK_HTTP_CLIENT_BUILDER = "okhttp3.OkHttpClient$Builder";
    private static final String CALL = "okhttp3.Call";
    private static final String CALLBACK = "okhttp3.Callback";
    private static final String RESPONSE = "okhttp3.Response";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        try {
            // Loading the agent's callback class first means that, when it is missing, the same
            // catch turns the transformer off before any OkHttp class is needed.
            Class<?> okCallback = Class.forName(Constants.OKCALLBACK_DYNATRACE, false, classLoader);
            List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
            instructionSensors.add(generateClientSensors(classLoader, okCallback));
            instructionSensors.add(generateCallSensors(classLoader, okCallback));

            return new DefaultSubTransformer("OkHttpTransformer", instructionSensors,
                    Collections.singletonList(generateCallbackSensors(classLoader, okCallback)), classLoader, warningsAsErrors);
        } catch (ClassNotFoundException e) {
            logger.debug("Deactivate instrumentation for OkHttp web requests, because it is not part of the classpath");
            // Callers get null instead of a transformer in this case.
            return null;
        }
    }

    /**
     * The callback sees every client builder before it builds a client.
     */
    private SensorGroup<InstructionSensor> generateClientSensors(ClassLoader classLoader, Class<?> okCallback) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> builder = Class.forName(OK_HTTP_CLIENT_BUILDER, false, classLoader);
        // The no-argument build method is matched by name and empty parameter list, and the
        // agent's onBuild takes the builder itself as its parameter.
        Method build = builder.getDeclaredMethod("build");
        return new SensorGroupImpl<>(UniqueSensorKeys.OK_HTTP_CLIENT_SENSOR_KEY, builder,
                new InsertBeforeInstructionSensor(build, okCallback.getDeclaredMethod("onBuild", builder)));
    }

    /**
     * Synchronous calls run through the callback, which performs them.
     */
    private SensorGroup<InstructionSensor> generateCallSensors(ClassLoader classLoader, Class<?> okCallback) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> call = Class.forName(CALL, false, classLoader);
        // The call object on the stack becomes the only argument of the agent's execute(Call), so
        // the stack at the call site keeps its layout.
        return new SensorGroupImpl<>(UniqueSensorKeys.CALL_SENSOR_KEY, call,
                new ReplaceInstructionSensor(call.getDeclaredMethod("execute"), okCallback.getDeclaredMethod("execute", call)));
    }

    /**
     * Asynchronous calls are reported when the app's callback gets the response or the failure.
     */
    private SensorGroup<MethodSensor> generateCallbackSensors(ClassLoader classLoader, Class<?> okCallback) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> callback = Class.forName(CALLBACK, false, classLoader);
        Class<?> call = Class.forName(CALL, false, classLoader);
        Class<?> response = Class.forName(RESPONSE, false, classLoader);
        // Looked up with parameter types, so only the two-argument forms are matched:
        // onResponse(Call, Response) and onFailure(Call, IOException).
        Method onResponse = callback.getDeclaredMethod("onResponse", call, response);
        Method onFailure = callback.getDeclaredMethod("onFailure", call, IOException.class);

        // In an implementation of onResponse, withAllParameters loads slot 1 (the Call) and slot 2
        // (the Response), so the agent's onResponse(Call, Response) receives them in that order
        // before the app's code; onFailure works the same way with the IOException.
        return new SensorGroupImpl<>(UniqueSensorKeys.CALLBACK_SENSOR_KEY, callback,
                new MethodSensorImpl(onResponse, new StartMethodTransformation(okCallback.getDeclaredMethod("onResponse", call, response),
                        ParameterInstructionProvider.withAllParameters(onResponse))),
                new MethodSensorImpl(onFailure, new StartMethodTransformation(okCallback.getDeclaredMethod("onFailure", call, IOException.class),
                        ParameterInstructionProvider.withAllParameters(onFailure))));
    }
}
