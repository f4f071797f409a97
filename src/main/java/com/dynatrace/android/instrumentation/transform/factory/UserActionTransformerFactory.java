/*
 * Builds the user-action transformer from a set of boolean switches. generateTransformer loads the
 * agent callback class through the build's class loader, then calls generateSensor for each
 * listener that is switched on. generateSensor finds the listener method by name, looks up the
 * callback overload with the same parameter types, and joins an enter and an exit transformation
 * into one method sensor under a unique sensor key. The page-change and refresh listeners go
 * through addOptionalSensor, which skips a class missing from the class path instead of failing.
 * The collected groups become the method sensors of a DefaultSubTransformer that has no
 * instruction sensors.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.ExitConstructorTransformation;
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
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports user actions: each enabled listener method calls the agent's callback of the same name
 * with its own arguments at its start, and ends the action before it returns. Lambdas and method
 * references that implement a listener are instrumented the same way.
 */
public class UserActionTransformerFactory implements TransformerFactory {

    /**
     * Used only by addOptionalSensor, to note a listener class that is not on the class path.
     */
    private static final Logger logger = LoggerFactory.getLogger("UserActionTransformerFactory");

    /**
     * Nested types use the binary name with '$', the form that Class.forName expects.
     */
    private static final String ON_CLICK_LISTENER = "android.view.View$OnClickListener";
    private static final String ON_ITEM_CLICK_LISTENER = "android.widget.AdapterView$OnItemClickListener";
    private static final String ON_ITEM_SELECTED_LISTENER = "android.widget.AdapterView$OnItemSelectedListener";
    private static final String ON_MENU_ITEM_CLICK_LISTENER = "android.view.MenuItem$OnMenuItemClickListener";
    /**
     * onOptionsItemSelected is declared on Activity itself, so this sensor looks the method up on
     * Activity rather than on a listener interface.
     */
    private static final String ACTIVITY = "android.app.Activity";
    /**
     * Each support/AndroidX pair shares its method name and differs only in class name and sensor
     * key.
     */
    private static final String ON_PAGE_CHANGE_LISTENER_SUPPORT = "android.support.v4.view.ViewPager$OnPageChangeListener";
    private static final String ON_PAGE_CHANGE_LISTENER_ANDROID_X = "androidx.viewpager.widget.ViewPager$OnPageChangeListener";
    private static final String ON_REFRESH_LISTENER_SUPPORT = "android.support.v4.widget.SwipeRefreshLayout$OnRefreshListener";
    private static final String ON_REFRESH_LISTENER_ANDROID_X = "androidx.swiperefreshlayout.widget.SwipeRefreshLayout$OnRefreshListener";

    /**
     * Fixed at construction; Sensors has only final fields, so every call of generateTransformer
     * sees the same switches.
     */
    private final Sensors sensors;

    public UserActionTransformerFactory(Sensors sensors) {
        this.sensors = sensors;
    }

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        // initialize is false, so no static initializer of the agent class runs during the build.
        // If the class is absent, the ClassNotFoundException leaves generateTransformer, unlike a
        // missing optional listener.
        Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
        // Shared by every sensor. With no parameter types, getDeclaredMethod matches only the
        // no-argument overload declared on the callback class.
        Method exitCallback = callback.getDeclaredMethod("onUserActionExit");
        // Filled in the order of the checks below. When every switch is off the list stays empty,
        // and a transformer is still returned.
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();

        // These five types are part of the Android framework, so nothing here catches a
        // ClassNotFoundException from generateSensor; such a failure ends generateTransformer.
        if (sensors.onClickListener) {
            methodSensors.add(generateSensor(UniqueSensorKeys.ON_CLICK_LISTENER_SENSOR_KEY, ON_CLICK_LISTENER, "onClick", classLoader, callback, exitCallback));
        }
        if (sensors.onItemClickListener) {
            methodSensors.add(generateSensor(UniqueSensorKeys.ON_ITEM_CLICK_LISTENER_SENSOR_KEY, ON_ITEM_CLICK_LISTENER, "onItemClick", classLoader, callback, exitCallback));
        }
        if (sensors.onItemSelectedListener) {
            methodSensors.add(generateSensor(UniqueSensorKeys.ON_ITEM_SELECTED_LISTENER_SENSOR_KEY, ON_ITEM_SELECTED_LISTENER, "onItemSelected", classLoader, callback, exitCallback));
        }
        if (sensors.onMenuItemClickListener) {
            methodSensors.add(generateSensor(UniqueSensorKeys.ON_MENU_ITEM_CLICK_LISTENER_SENSOR_KEY, ON_MENU_ITEM_CLICK_LISTENER, "onMenuItemClick", classLoader, callback, exitCallback));
        }
        if (sensors.onOptionsItemSelected) {
            methodSensors.add(generateSensor(UniqueSensorKeys.ON_OPTIONS_ITEM_SELECTED_SENSOR_KEY, ACTIVITY, "onOptionsItemSelected", classLoader, callback, exitCallback));
        }
        // ViewPager and SwipeRefreshLayout come from the support library or AndroidX, if at all
        if (sensors.onPageChangeListener) {
            // Both names are tried on their own. An app with only AndroidX gets one page-change
            // sensor group, and an app with both libraries gets two, each under its own key.
            addOptionalSensor(methodSensors, UniqueSensorKeys.ON_PAGE_CHANGE_LISTENER_SUPPORT_SENSOR_KEY, ON_PAGE_CHANGE_LISTENER_SUPPORT, "onPageSelected", classLoader, callback, exitCallback);
            addOptionalSensor(methodSensors, UniqueSensorKeys.ON_PAGE_CHANGE_LISTENER_ANDROID_X_SENSOR_KEY, ON_PAGE_CHANGE_LISTENER_ANDROID_X, "onPageSelected", classLoader, callback, exitCallback);
        }
        if (sensors.onRefreshListener) {
            addOptionalSensor(methodSensors, UniqueSensorKeys.ON_REFRESH_LISTENER_SUPPORT_SENSOR_KEY, ON_REFRESH_LISTENER_SUPPORT, "onRefresh", classLoader, callback, exitCallback);
            addOptionalSensor(methodSensors, UniqueSensorKeys.ON_REFRESH_LISTENER_ANDROID_X_SENSOR_KEY, ON_REFRESH_LISTENER_ANDROID_X, "onRefresh", classLoader, callback, exitCallback);
        }

        // The second argument holds instruction sensor groups, which stay empty here, since all of
        // this transformer's work is done by method sensors.
        return new DefaultSubTransformer("UserActionTransformer", new ArrayList<>(), methodSensors, classLoader, warningsAsErrors);
    }

    /**
     * Only ClassNotFoundException is caught. A listener class that is present but lacks the
     * method, or whose callback overload is missing, still throws NoSuchMethodException.
     */
    private void addOptionalSensor(List<SensorGroup<MethodSensor>> methodSensors, String key, String className, String methodName,
                                   ClassLoader classLoader, Class<?> callback, Method exitCallback) throws NoSuchMethodException {
        try {
            methodSensors.add(generateSensor(key, className, methodName, classLoader, callback, exitCallback));
        } catch (ClassNotFoundException e) {
            // Logged at debug level only, so the skip does not fail the build.
            logger.debug("Deactivate instrumentation for {}, because it is not part of the classpath", className);
        }
    }

    private SensorGroup<MethodSensor> generateSensor(String key, String className, String methodName, ClassLoader classLoader,
                                                     Class<?> callback, Method exitCallback) throws ClassNotFoundException, NoSuchMethodException {
        // Loaded without initialization from the app's class path, the same way as the callback
        // class.
        Class<?> listener = Class.forName(className, false, classLoader);
        // Matches by name alone, among the methods the type itself declares (inherited ones are
        // not included). If no method matches, the exception message is Class.method, for example
        // android.view.View$OnClickListener.onClick.
        Method method = Arrays.stream(listener.getDeclaredMethods())
                .filter(m -> m.getName().equals(methodName))
                .findFirst()
                .orElseThrow(() -> new NoSuchMethodException(className + "." + methodName));
        // The callback must take exactly the listener method's parameter types. For
        // onItemClick(AdapterView, View, int, long), the agent needs an onItemClick with those
        // same four types, or NoSuchMethodException is thrown.
        Method enterCallback = callback.getDeclaredMethod(methodName, method.getParameterTypes());
        // Loads every parameter of the instrumented method as an argument for the enter callback.
        StartMethodTransformation enter = new StartMethodTransformation(enterCallback, ParameterInstructionProvider.withAllParameters(method));
        // The instruction provider adds nothing, so the exit callback is called with no arguments,
        // which fits the no-argument onUserActionExit.
        ExitConstructorTransformation exit = new ExitConstructorTransformation(exitCallback, (instructions, startParameterIndex) -> { });

        // The single method sensor first applies the enter transformation, then the exit
        // transformation, to the same MethodNode with the startParameterIndex its caller passes
        // in.
        return new SensorGroupImpl<>(key, listener, new MethodSensorImpl(method, (methodNode, startParameterIndex) -> {
            enter.transformMethod(methodNode, startParameterIndex);
            exit.transformMethod(methodNode, startParameterIndex);
        }));
    }

    /**
     * The listeners whose methods are instrumented; all are off unless enabled.
     */
    public static class Sensors {
        /**
         * Copied once from the Builder and never changed afterwards.
         */
        private final boolean onClickListener;
        private final boolean onItemClickListener;
        private final boolean onItemSelectedListener;
        private final boolean onMenuItemClickListener;
        private final boolean onPageChangeListener;
        private final boolean onRefreshListener;
        private final boolean onOptionsItemSelected;

        /**
         * Private, so Builder.build is the only way to create an instance.
         */
        private Sensors(Builder builder) {
            onClickListener = builder.onClickListener;
            onItemClickListener = builder.onItemClickListener;
            onItemSelectedListener = builder.onItemSelectedListener;
            onMenuItemClickListener = builder.onMenuItemClickListener;
            onPageChangeListener = builder.onPageChangeListener;
            onRefreshListener = builder.onRefreshListener;
            onOptionsItemSelected = builder.onOptionsItemSelected;
        }

        public static class Builder {
            /**
             * Any switch whose with-method is never called keeps the boolean default of false.
             */
            private boolean onClickListener;
            private boolean onItemClickListener;
            private boolean onItemSelectedListener;
            private boolean onMenuItemClickListener;
            private boolean onPageChangeListener;
            private boolean onRefreshListener;
            private boolean onOptionsItemSelected;

            /**
             * Each with-method returns this for chaining. Calling the same one twice keeps the
             * last value.
             */
            public Builder withOnClickListener(boolean onClickListener) {
                this.onClickListener = onClickListener;
                return this;
            }

            public Builder withOnItemClickListener(boolean onItemClickListener) {
                this.onItemClickListener = onItemClickListener;
                return this;
            }

            public Builder withOnItemSelectedListener(boolean onItemSelectedListener) {
                this.onItemSelectedListener = onItemSelectedListener;
                return this;
            }

            public Builder withOnMenuItemClickListener(boolean onMenuItemClickListener) {
                this.onMenuItemClickListener = onMenuItemClickListener;
                return this;
            }

            public Builder withOnPageChangeListener(boolean onPageChangeListener) {
                this.onPageChangeListener = onPageChangeListener;
                return this;
            }

            public Builder withOnRefreshListener(boolean onRefreshListener) {
                this.onRefreshListener = onRefreshListener;
                return this;
            }

            public Builder withOnOptionsItemSelected(boolean onOptionsItemSelected) {
                this.onOptionsItemSelected = onOptionsItemSelected;
                return this;
            }

            /**
             * Copies the builder's current values, so later changes to the builder do not affect a
             * Sensors that has already been built.
             */
            public Sensors build() {
                return new Sensors(this);
            }
        }
    }
}
