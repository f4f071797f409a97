/*
 * Builds the sub-transformer that traces `java.net` URL connections, from three instruction-sensor
 * groups. The `HttpURLConnection` group swaps calls to `getResponseCode`, `getInputStream` and
 * `getOutputStream` for static `Callback` methods, and adds a `Callback.newInstance` call after
 * constructor calls. The `URLConnection` group swaps the two stream getters for `Callback`
 * overloads typed on `URLConnection`. The `URL` group passes each connection returned by
 * `openConnection` to `Callback.openConnection`. There is no catch, so a missing class or method
 * makes `generateTransformer` throw.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import static org.objectweb.asm.Opcodes.DUP;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertAfterInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.InsnNode;

public class HttpUrlConnectionTransformerFactory implements TransformerFactory {

    /**
     * Class names are resolved through the supplied loader, including the `java.net` ones.
     */
    private static final String HTTP_URL_CONNECTION = "java.net.HttpURLConnection";
    private static final String URL_CONNECTION = "java.net.URLConnection";
    private static final String URL = "java.net.URL";
    private static final String CALLBACK = "com.dynatrace.android.callback.Callback";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(generateHttpUrlConnectionSensors(classLoader));
        instructionSensors.add(generateUrlConnectionSensors(classLoader));
        instructionSensors.add(generateUrlSensors(classLoader));

        return new DefaultSubTransformer("HttpUrlConnectionTransformer", instructionSensors, new ArrayList<>(), classLoader, warningsAsErrors);
    }

    private SensorGroup<InstructionSensor> generateHttpUrlConnectionSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> urlConnection = Class.forName(URL_CONNECTION, false, classLoader);
        Class<?> connection = Class.forName(HTTP_URL_CONNECTION, false, classLoader);

        Method getResponseCode = connection.getDeclaredMethod("getResponseCode");
        // The stream getters are read from `URLConnection` because `getDeclaredMethod` sees only
        // members declared on the class it is called on.
        Method getInputStream = urlConnection.getDeclaredMethod("getInputStream");
        Method getOutputStream = urlConnection.getDeclaredMethod("getOutputStream");

        Class<?> callback = Class.forName(CALLBACK, false, classLoader);
        // Each replacement callback takes the connection as its single argument, so a static call
        // can consume the receiver that the original no-argument instance call would have used.
        Method getResponseCodeCallback = callback.getDeclaredMethod("getResponseCode", connection);
        Method getInputStreamCallback = callback.getDeclaredMethod("getInputStream", connection);
        Method getOutputStreamCallback = callback.getDeclaredMethod("getOutputStream", connection);
        Method newInstanceCallback = callback.getDeclaredMethod("newInstance", connection);

        // This group is given the `Class` itself as its matcher, while the other two groups pass
        // identity lambdas.
        return new SensorGroupImpl<>(UniqueSensorKeys.HTTP_URL_CONNECTION_SENSOR_KEY, connection,
                new InstructionSensor[]{
                        new ReplaceInstructionSensor(getResponseCode, getResponseCodeCallback),
                        new ReplaceInstructionSensor(getInputStream, getInputStreamCallback),
                        new ReplaceInstructionSensor(getOutputStream, getOutputStreamCallback),
                        new InsertAfterInstructionSensor(Constants.CONSTRUCTOR_NAME, instructions -> {
                            // `DUP` copies the freshly constructed connection so `newInstance`
                            // receives it while the original reference remains on the stack.
                            instructions.add(new InsnNode(DUP));
                            instructions.add(Utils.generateMethodCall(newInstanceCallback));
                        })
                }
        );

    }

    private SensorGroup<InstructionSensor> generateUrlConnectionSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> connection = Class.forName(URL_CONNECTION, false, classLoader);

        Method getInputStream = connection.getDeclaredMethod("getInputStream");
        Method getOutputStream = connection.getDeclaredMethod("getOutputStream");

        Class<?> callback = Class.forName(CALLBACK, false, classLoader);
        // These callback overloads take `URLConnection`, unlike the `HttpURLConnection`-typed ones
        // in the group above, so the two groups bind to different `Callback` methods.
        Method getInputStreamCallback = callback.getDeclaredMethod("getInputStream", connection);
        Method getOutputStreamCallback = callback.getDeclaredMethod("getOutputStream", connection);

        // Identity comparison matches only this exact `Class` object from this loader.
        return new SensorGroupImpl<>(UniqueSensorKeys.URL_CONNECTION_SENSOR_KEY, otherClazz -> connection == otherClazz,
                new InstructionSensor[]{
                        new ReplaceInstructionSensor(getInputStream, getInputStreamCallback),
                        new ReplaceInstructionSensor(getOutputStream, getOutputStreamCallback)
                }
        );

    }

    private SensorGroup<InstructionSensor> generateUrlSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> url = Class.forName(URL, false, classLoader);

        Method openConnection = url.getDeclaredMethod("openConnection");

        Class<?> connection = Class.forName(URL_CONNECTION, false, classLoader);

        Class<?> callback = Class.forName(CALLBACK, false, classLoader);
        // The parameter type is `URLConnection`, the declared return type of
        // `URL.openConnection()`, which the inserted call consumes.
        Method openConnectionCallback = callback.getDeclaredMethod("openConnection", connection);

        return new SensorGroupImpl<>(UniqueSensorKeys.URL_SENSOR_KEY, otherClazz -> url == otherClazz,
                new InstructionSensor[]{
                        new InsertAfterInstructionSensor(openConnection, instructions -> {
                            // Runs after `openConnection`, so the returned connection is on top of
                            // the stack; `DUP` hands a copy to the callback.
                            instructions.add(new InsnNode(DUP));
                            instructions.add(Utils.generateMethodCall(openConnectionCallback));
                        })
                }
        );

    }
}
