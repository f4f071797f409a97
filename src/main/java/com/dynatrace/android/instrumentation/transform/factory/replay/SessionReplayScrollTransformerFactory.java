/*
 * Builds the session replay scroll sub-transformer from up to three sensor groups.
 * AbsListView.setOnScrollListener call sites are replaced by a call to the session replay API;
 * this instruction group is required. RecyclerView and NestedScrollView each get a method sensor
 * group only when their classes load. For NestedScrollView, listeners are wrapped both in the
 * setter and after the three-argument constructor. For RecyclerView, this is passed to the
 * callback's addOnScrollListener from the constructor and from clearOnScrollListeners.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.ExitConstructorTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionReplayScrollTransformerFactory implements TransformerFactory {

    private static final Logger logger = LoggerFactory.getLogger("SessionReplayScrollTransformerFactory");

    private static final String ABS_LIST_VIEW = "android.widget.AbsListView";
    private static final String LV_ON_SCROLL_LISTENER = "android.widget.AbsListView$OnScrollListener";

    private static final String RECYCLER_VIEW = "androidx.recyclerview.widget.RecyclerView";

    private static final String NESTED_SCROLL_VIEW = "androidx.core.widget.NestedScrollView";
    private static final String NESTED_SV_LISTENER =
            "androidx.core.widget.NestedScrollView$OnScrollChangeListener";

    private static final String CONTEXT = "android.content.Context";
    private static final String ATTRIBUTE_SET = "android.util.AttributeSet";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws
            Exception {
        // Ends up holding zero, one or two groups, depending on which optional libraries the
        // loader can resolve.
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();

        // Each optional group has its own try, so a missing RecyclerView does not disable
        // NestedScrollView, and the reverse is also true. Only ClassNotFoundException is caught; a
        // NoSuchMethodException still propagates.
        try {
            methodSensors.add(generateRecyclerViewSensor(classLoader));
        } catch (ClassNotFoundException e) {
            logger.debug("Deactivate instrumentation for RecyclerView scroll events, " +
                            "because it is not part of the classpath");
        }
        try {
            methodSensors.add(generateNestedScrollViewSensor(classLoader));
        } catch (ClassNotFoundException e) {
            logger.debug("Deactivate instrumentation for NestedScrollView scroll events, " +
                    "because it is not part of the classpath");
        }

        // The list view group is built outside any try, so if AbsListView or the API class is
        // missing, the whole transformer fails rather than dropping the group.
        return new DefaultSubTransformer("SessionReplayScrollTransformer",
                Collections.singletonList(generateListViewSensor(classLoader)),
                methodSensors, classLoader, warningsAsErrors);
    }

    ///////
    // LIST VIEW
    ///////

    private SensorGroup<InstructionSensor> generateListViewSensor(ClassLoader classLoader) throws
            ClassNotFoundException, NoSuchMethodException {
        Class<?> absListView = Class.forName(ABS_LIST_VIEW, false, classLoader);
        Class<?> onScrollListener = Class.forName(LV_ON_SCROLL_LISTENER, false, classLoader);
        Method setOnScrollListener = absListView.getDeclaredMethod("setOnScrollListener", onScrollListener);

        Class<?> callback = Class.forName(Constants.SESSION_REPLAY_INSTRUMENTOR_API, false, classLoader);
        // The replacement takes the AbsListView receiver as its first parameter and the listener
        // as its second. This matches the operand order that the original virtual call leaves on
        // the stack, so the replaced call can consume the same operands.
        Method instrumentedSetOnScrollListener =
                callback.getDeclaredMethod("setOnScrollListener", absListView, onScrollListener);


        ReplaceInstructionSensor sensorSetOnScrollListener = new ReplaceInstructionSensor(setOnScrollListener,
                instrumentedSetOnScrollListener);

        // Takes the class object directly here, unlike the predicate lambdas used for the method
        // sensor groups.
        return new SensorGroupImpl<>(UniqueSensorKeys.SESSION_REPLAY_LIST_VIEW_SCROLL_SENSOR_KEY, absListView, sensorSetOnScrollListener);
    }

    ///////
    // NESTED SCROLL VIEW
    ///////

    private SensorGroup<MethodSensor> generateNestedScrollViewSensor(ClassLoader classLoader) throws
            ClassNotFoundException,
            NoSuchMethodException {

        Class<?> nestedScrollView = Class.forName(NESTED_SCROLL_VIEW, false, classLoader);
        Class<?> nsvListener = Class.forName(NESTED_SV_LISTENER, false, classLoader);
        Method setOnScrollListener =
                nestedScrollView.getDeclaredMethod("setOnScrollChangeListener", nsvListener);

        // constructor
        Class<?> contextClass = Class.forName(CONTEXT, false, classLoader);
        Class<?> attributeSetClass = Class.forName(ATTRIBUTE_SET, false, classLoader);
        // Only the (Context, AttributeSet, int) constructor is selected, so the sensor is attached
        // to that constructor alone.
        Constructor<?> svConstructor =
                nestedScrollView.getDeclaredConstructor(contextClass, attributeSetClass, int.class);

        Class<?> callback =
                Class.forName(Constants.NESTED_SV_CALLBACK, false, classLoader);
        Method callbackSetListener = callback.getDeclaredMethod("wrapOnScrollChangeListener", nsvListener);
        // Loads the listener argument from local slot 1 and passes it through
        // wrapOnScrollChangeListener. The result is stored back into slot 1, so the rest of the
        // setter sees the wrapped listener. The slot is fixed at 1 rather than taken from
        // startParameterIndex.
        MethodTransformation setterTransformation = (methodNode, startParameterIndex) ->
                TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
                    instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
                    instructions.add(Utils.generateMethodCall(callbackSetListener));
                    instructions.add(new VarInsnNode(Opcodes.ASTORE, 1));
                });
        // Runs at each normal exit of the constructor without an exception handler. The stack goes
        // this, this; then GETFIELD gives this, listener; the wrap call gives this, wrapped; and
        // PUTFIELD stores the wrapped listener back into mOnScrollChangeListener.
        MethodTransformation constructorTransformation = (methodNode, startParameterIndex) ->
                TransformerUtils.insertAtMethodExitWithoutExceptionHandling(methodNode, instructions -> {
                    instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    instructions.add(new InsnNode(Opcodes.DUP));
                    // The field owner, name and descriptor are hard-coded as internal names and
                    // must match the real NestedScrollView field; otherwise the injected access
                    // fails when it runs.
                    instructions.add(new FieldInsnNode(Opcodes.GETFIELD, "androidx/core/widget/NestedScrollView",
                            "mOnScrollChangeListener", "Landroidx/core/widget/NestedScrollView$OnScrollChangeListener;"));
                    instructions.add(Utils.generateMethodCall(callbackSetListener));
                    instructions.add(new FieldInsnNode(Opcodes.PUTFIELD, "androidx/core/widget/NestedScrollView",
                            "mOnScrollChangeListener", "Landroidx/core/widget/NestedScrollView$OnScrollChangeListener;"));
                });

        // Identity comparison selects NestedScrollView itself only, not its subclasses.
        return new SensorGroupImpl<>(UniqueSensorKeys.SESSION_REPLAY_NESTED_SV_SCROLL_SENSOR_KEY,
                clazz -> clazz == nestedScrollView, // NOSONAR
                new MethodSensorImpl(svConstructor, constructorTransformation),
                new MethodSensorImpl(setOnScrollListener, setterTransformation));
    }

    ///////
    // RECYCLER VIEW
    ///////

    private SensorGroup<MethodSensor> generateRecyclerViewSensor(ClassLoader classLoader) throws
            ClassNotFoundException, NoSuchMethodException {

        Class<?> recyclerView = Class.forName(RECYCLER_VIEW, false, classLoader);
        // Also instrumented so that the callback runs again after the app removes every scroll
        // listener.
        Method clearOnScrollListeners = recyclerView.getDeclaredMethod("clearOnScrollListeners");

        // constructor
        Class<?> contextClass = Class.forName(CONTEXT, false, classLoader);
        Class<?> attributeSetClass = Class.forName(ATTRIBUTE_SET, false, classLoader);
        // As with NestedScrollView, only the (Context, AttributeSet, int) constructor gets the
        // constructor sensor.
        Constructor<?> rvConstructor =
                recyclerView.getDeclaredConstructor(contextClass, attributeSetClass, int.class);

        Class<?> callback =
                Class.forName(Constants.RECYCLER_VIEW_CALLBACK, false, classLoader);
        Method addOnScrollListener =
                callback.getDeclaredMethod("addOnScrollListener", recyclerView);
        // Both sensors pass this to addOnScrollListener through ExitConstructorTransformation,
        // which is attached to the ordinary method clearOnScrollListeners as well as to the
        // constructor.
        return new SensorGroupImpl<>(UniqueSensorKeys.SESSION_REPLAY_RECYCLER_VIEW_SCROLL_SENSOR_KEY,
                clazz -> clazz == recyclerView, // NOSONAR
                new MethodSensorImpl(rvConstructor, new ExitConstructorTransformation(addOnScrollListener,
                        ParameterInstructionProvider.withThis())),
                new MethodSensorImpl(clearOnScrollListeners, new ExitConstructorTransformation(addOnScrollListener,
                        ParameterInstructionProvider.withThis())));
    }
}
