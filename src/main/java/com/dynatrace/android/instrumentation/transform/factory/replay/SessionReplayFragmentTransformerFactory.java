/*
 * Builds a sub-transformer that instruments androidx Fragment itself; the matcher compares class
 * identity, so subclasses are not selected by it. onViewCreated gets a StartMethodTransformation
 * that passes this and both of its parameters to the session replay API. The bodies of
 * onCreateAnimation and onCreateAnimator are replaced entirely: each now returns what the API
 * returns for this, the three original parameters and getContext(). When any class cannot be
 * loaded, generateTransformer logs it and returns null. A missing method still throws.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionReplayFragmentTransformerFactory implements TransformerFactory {

    private static final Logger logger = LoggerFactory.getLogger("SessionReplayFragmentTransformerFactory");

    private static final String ANDROID_FRAGMENT = "androidx.fragment.app.Fragment";
    private static final String ANDROID_VIEW = "android.view.View";
    private static final String ANDROID_BUNDLE = "android.os.Bundle";
    private static final String ANDROID_CONTEXT = "android.content.Context";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        // Only ClassNotFoundException is caught here, so a missing method on Fragment or on the
        // callback class still fails the build step instead of disabling the sensor.
        try {
            List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
            sensors.add(generateAndroidXFragmentSensors(classLoader));
            // The instruction sensor list is empty, so this transformer works only through the
            // method sensors.
            return new DefaultSubTransformer("SessionReplayFragmentTransformer", new ArrayList<>(),
                    sensors, classLoader, warningsAsErrors);
        } catch (ClassNotFoundException e) {
            logger.debug("Deactivate instrumentation for (androidx) Fragment events, because it is not part of the " +
                    "classpath");
        }
        // A null result means no fragment transformer; callers must handle null rather than a
        // transformer with no sensors.
        return null;
    }

    private SensorGroup<MethodSensor> generateAndroidXFragmentSensors(ClassLoader classLoader) throws
            ClassNotFoundException, NoSuchMethodException {
        Class<?> fragment = Class.forName(ANDROID_FRAGMENT, false, classLoader);
        Class<?> view = Class.forName(ANDROID_VIEW, false, classLoader);
        Class<?> bundle = Class.forName(ANDROID_BUNDLE, false, classLoader);
        Class<?> context = Class.forName(ANDROID_CONTEXT, false, classLoader);
        // Object is resolved through the same loader so the callback signatures below match the
        // loader's own Object class.
        Class<?> object = Class.forName(Object.class.getName(), false, classLoader);

        Method onViewCreated = fragment.getDeclaredMethod("onViewCreated", view, bundle);
        Method onCreateAnimation = fragment.getDeclaredMethod("onCreateAnimation", int.class, boolean.class, int.class);
        Method onCreateAnimator = fragment.getDeclaredMethod("onCreateAnimator", int.class, boolean.class, int.class);

        Class<?> callback =
                Class.forName(Constants.SESSION_REPLAY_INSTRUMENTOR_API, false, classLoader);
        // Every callback takes the fragment as a plain Object first, followed by the original
        // parameters; the animation callbacks also take a trailing Context.
        Method instrumentOnViewCreated = callback.getDeclaredMethod("fragmentViewCreated", object, view, bundle);
        Method instrumentOnAnimation =
                callback.getDeclaredMethod("onCreateFragmentAnimation", object, int.class, boolean.class, int.class,
                        context);
        Method instrumentOnAnimator =
                callback.getDeclaredMethod("onCreateFragmentAnimator", object, int.class, boolean.class, int.class,
                        context);

        // getContext is invoked in the injected code to supply the Context argument the animation
        // callbacks require.
        Method getContext = fragment.getDeclaredMethod("getContext");

        // Builds the operand stack as this, int, boolean, int, Context, which matches the callback
        // signature (Object, int, boolean, int, Context). Each of the three parameters takes one
        // local slot; the boolean is loaded with ILOAD because the JVM stores booleans as ints.
        // For example, with startParameterIndex 1 it loads slots 1, 2 and 3.
        ParameterInstructionProvider provider = (instructions, startParameterIndex) -> {
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            instructions.add(new VarInsnNode(Opcodes.ILOAD, startParameterIndex));
            instructions.add(new VarInsnNode(Opcodes.ILOAD, startParameterIndex + 1));
            instructions.add(new VarInsnNode(Opcodes.ILOAD, startParameterIndex + 2));
            // A second this is pushed so the getContext call can consume it and leave the Context
            // on top of the stack as the last argument.
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            instructions.add(Utils.generateMethodCall(getContext));
        };

        return new SensorGroupImpl<>(UniqueSensorKeys.SESSION_REPLAY_FRAGMENT_SENSOR_KEY,
                clazz -> clazz == fragment,
                new MethodSensorImpl(onViewCreated, new StartMethodTransformation(instrumentOnViewCreated,
                        ParameterInstructionProvider.withThisAndAllParameters(onViewCreated))),
                new MethodSensorImpl(onCreateAnimation, new ReplaceInsnListTransformation(instrumentOnAnimation,
                        provider)),
                new MethodSensorImpl(onCreateAnimator, new ReplaceInsnListTransformation(instrumentOnAnimator,
                        provider)));
    }

    /**
     * Discards the whole original body of the target method and replaces it with one call to the
     * callback, whose result is returned directly.
     */
    private static class ReplaceInsnListTransformation implements MethodTransformation {
        private final Method instrumentedMethod;
        private final ParameterInstructionProvider paramInstructionProvider;

        public ReplaceInsnListTransformation(Method instrumentedMethod,
                                             ParameterInstructionProvider paramInstructionProvider) {
            this.instrumentedMethod = instrumentedMethod;
            this.paramInstructionProvider = paramInstructionProvider;
        }

        @Override
        public void transformMethod(MethodNode methodNode, int startParameterIndex) {
            InsnList instructions = methodNode.instructions;
            // After clear, none of the original instructions run; the callback alone decides the
            // method's return value.
            instructions.clear();
            paramInstructionProvider.addParameterInstructions(instructions, startParameterIndex);
            instructions.add(Utils.generateMethodCall(instrumentedMethod));
            // ARETURN returns the callback's result as a reference, so this transformation only
            // fits target methods that return an object.
            instructions.add(new InsnNode(Opcodes.ARETURN));
        }
    }
}
