/*
 * Builds the sub-transformer that traces Apache HttpClient web requests, or returns null when
 * those classes cannot be loaded. It creates two instruction-sensor groups. The first rewrites
 * every `execute` call on an `HttpClient` into a static `execute` call on `HttpClientCallback`,
 * with the client passed as an extra first argument. The second inserts a
 * `HttpClientCallback.newInstance` call after constructor calls of `HttpRequestBase`. Both groups
 * need the callback class as well as the Apache classes, so any of them missing disables the whole
 * transformer.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import static org.objectweb.asm.Opcodes.DUP;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertAfterInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensorImpl;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientTransformerFactory implements TransformerFactory {

    private static final Logger logger = LoggerFactory.getLogger("HttpClientTransformerFactory");

    private static final String HTTP_CLIENT = "org.apache.http.client.HttpClient";
    private static final String HTTP_REQUEST_BASE = "org.apache.http.client.methods.HttpRequestBase";
    private static final String HTTP_CLIENT_CALLBACK = "com.dynatrace.android.callback.HttpClientCallback";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        // Only `ClassNotFoundException` is caught; a `NoSuchMethodException` from the request-base
        // sensor still propagates to the caller.
        try {
            List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
            // The client group is built first, so a missing `HttpClient` class skips the
            // request-base lookups entirely.
            instructionSensors.add(generateHttpClientSensors(classLoader));
            instructionSensors.add(generateHttpRequestBaseSensors(classLoader));

            return new DefaultSubTransformer("HttpClientTransformer", instructionSensors, new ArrayList<>(), classLoader, warningsAsErrors);
        } catch (ClassNotFoundException e) {
            logger.debug("Deactivate instrumentation for HttpClient web requests, because it is not part of the classpath");
            // HttpClient not included -> no instrumentation
            return null;
        }
    }

    /**
     * Generate sensors to support HTTP web request tracing, only supports if the application uses {@link org.apache.http.client.methods.HttpRequestBase}.
     *
     * @return the declared HTTP web request sensors
     * @throws ClassNotFoundException if either HTTP client classes could not be found.
     */
    private SensorGroup<InstructionSensor> generateHttpRequestBaseSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> request = Class.forName(HTTP_REQUEST_BASE, false, classLoader);
        Class<?> callback = Class.forName(HTTP_CLIENT_CALLBACK, false, classLoader);
        // The callback's `newInstance` must take exactly an `HttpRequestBase` parameter; otherwise
        // `NoSuchMethodException` escapes the catch above.
        Method newInstanceCallback = callback.getDeclaredMethod("newInstance", request);

        return new SensorGroupImpl<>(UniqueSensorKeys.HTTP_REQUEST_BASE_SENSOR_KEY, request, new InstructionSensor[]{
                new InsertAfterInstructionSensor(Constants.CONSTRUCTOR_NAME, instructions -> {
                    // `DUP` copies the reference on top of the stack, giving the callback call its
                    // own copy of the request while the original stays for the code that follows.
                    instructions.add(new InsnNode(DUP));
                    instructions.add(Utils.generateMethodCall(newInstanceCallback));
                })});
    }

    /**
     * Generate sensors to support HTTP web request tracing, only supports if the application uses {@link org.apache.http.client.HttpClient}.
     *
     * @return the declared HTTP web request sensors
     * @throws ClassNotFoundException if either HTTP client classes could not be found.
     */
    private SensorGroup<InstructionSensor> generateHttpClientSensors(ClassLoader classLoader) throws ClassNotFoundException {
        Class<?> client = Class.forName(HTTP_CLIENT, false, classLoader);
        return new SensorGroupImpl<>(UniqueSensorKeys.HTTP_CLIENT_SENSOR_KEY, client,
                new InstructionSensor[]{
                        new InstructionSensorImpl((owner, methodName, desc) -> methodName.equals("execute"), (methodNode, methodInsnNode) -> {
                            StringBuilder sb = new StringBuilder(methodInsnNode.desc);
                            // Inserting just after the opening '(' adds the client's internal type
                            // as the first parameter. For example,
                            // `(Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;`
                            // becomes
                            // `(Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;`.
                            // The receiver already on the stack then becomes the static call's
                            // first argument.
                            sb.insert(1, "L" + HTTP_CLIENT.replace('.', '/') + ";");
                            // `set` swaps the node in place, so the instructions around it are
                            // kept; false marks the owner as a class, not an interface.
                            methodNode.instructions.set(methodInsnNode, new MethodInsnNode(INVOKESTATIC,
                                    HTTP_CLIENT_CALLBACK.replace('.', '/'), "execute", sb.toString(), false));
                        })
                }
        );
    }
}
