/*
 * Builds the session replay table-reload sub-transformer, which reports adapter changes on list
 * widgets. At AbsListView.setAdapter call sites, a call to the session replay API's setAdapter is
 * inserted before the original call, which still runs. RecyclerView.setAdapter itself gets a
 * StartMethodTransformation that passes this and the adapter to the RecyclerView callback. The
 * AbsListView group is required, while the RecyclerView group is dropped if its classes cannot be
 * loaded.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertBeforeInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionReplayTableReloadTransformerFactory implements TransformerFactory {

    private static final Logger logger =
            LoggerFactory.getLogger("SessionReplayTableReloadTransformerFactory");

    private static final String ABS_LIST_VIEW = "android.widget.AbsListView";
    private static final String ANDROID_VIEW = "android.view.View";
    private static final String LIST_ADAPTER = "android.widget.ListAdapter";
    private static final String RECYCLER_VIEW = "androidx.recyclerview.widget.RecyclerView";
    private static final String RECYCLER_VIEW_ADAPTER = "androidx.recyclerview.widget.RecyclerView$Adapter";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        // Only ClassNotFoundException disables the RecyclerView group; a missing setAdapter method
        // propagates instead.
        try {
            methodSensors.add(generateRecyclerViewTableReloadSensor(classLoader));
        } catch (ClassNotFoundException e) {
            logger.debug("Deactivate instrumentation for RecyclerView table reload events, " +
                            "because it is not part of the classpath");
        }

        // The AbsListView group is built with no try around it, so its failure aborts the whole
        // transformer.
        return new DefaultSubTransformer("SessionReplayTableReloadTransformer",
                Collections.singletonList(generateAbsListSensors(classLoader)),
                methodSensors, classLoader, warningsAsErrors);
    }

    ///////
    // ABS LIST VIEW
    ///////

    private SensorGroup<InstructionSensor> generateAbsListSensors(ClassLoader classLoader) throws
            ClassNotFoundException, NoSuchMethodException {
        Class<?> listView = Class.forName(ABS_LIST_VIEW, false, classLoader);
        Class<?> adapter = Class.forName(LIST_ADAPTER, false, classLoader);
        // View is loaded because the callback declares its first parameter as View rather than
        // AbsListView.
        Class<?> androidView = Class.forName(ANDROID_VIEW, false, classLoader);

        Method listSetAdapter = listView.getDeclaredMethod("setAdapter", adapter);

        Class<?> callback =
                Class.forName(Constants.SESSION_REPLAY_INSTRUMENTOR_API, false, classLoader);
        // The callback is looked up as (View, ListAdapter) and is paired with
        // AbsListView.setAdapter(ListAdapter) in InsertBeforeInstructionSensor.
        Method instrumentSetAdapter = callback.getDeclaredMethod("setAdapter", androidView, adapter);

        // The original setAdapter call is kept, unlike ReplaceInstructionSensor in the scroll
        // factory.
        InsertBeforeInstructionSensor sensorListSetAdapter = new InsertBeforeInstructionSensor(listSetAdapter,
                instrumentSetAdapter);

        // Passes the AbsListView class directly rather than a predicate, as the list view scroll
        // group also does.
        return new SensorGroupImpl<>(UniqueSensorKeys.SESSION_REPLAY_RELOAD_LIST_VIEW_SENSOR_KEY, listView, sensorListSetAdapter);
    }

    ///////
    // RECYCLER VIEW
    ///////

    private SensorGroup<MethodSensor> generateRecyclerViewTableReloadSensor(ClassLoader classLoader) throws
            ClassNotFoundException,
            NoSuchMethodException {
        Class<?> recyclerView = Class.forName(RECYCLER_VIEW, false, classLoader);
        Class<?> adapter = Class.forName(RECYCLER_VIEW_ADAPTER, false, classLoader);

        // Must be declared on RecyclerView itself with a RecyclerView$Adapter parameter, or
        // NoSuchMethodException is thrown.
        Method setAdapter = recyclerView.getDeclaredMethod("setAdapter", adapter);

        Class<?> callback =
                Class.forName(Constants.RECYCLER_VIEW_CALLBACK, false, classLoader);
        Method instrumentedSetAdapter =
                callback.getDeclaredMethod("setAdapter", recyclerView, adapter);

        // Identity comparison limits instrumentation to RecyclerView's own setAdapter;
        // withThisAndAllParameters supplies this and the adapter, matching the callback's
        // (RecyclerView, Adapter) signature.
        return new SensorGroupImpl<>(UniqueSensorKeys.SESSION_REPLAY_RELOAD_RECYCLER_VIEW_SENSOR_KEY,
                clazz -> clazz == recyclerView, // NOSONAR
                new MethodSensorImpl(setAdapter, new StartMethodTransformation(instrumentedSetAdapter,
                        ParameterInstructionProvider.withThisAndAllParameters(setAdapter))));
    }
}
