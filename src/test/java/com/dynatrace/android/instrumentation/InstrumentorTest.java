/*
 * Exercises the Instrumentor with real and hand-built transformer factories against the test app's
 * classes. The tests check that untouched classes come back unchanged, how class and method
 * exclusions interact with mandatory sensors and the exclusion report, and what the incremental
 * state verifier receives and may throw. They also cover how a class that fails ASM verification
 * reaches the verification consumer, and how warnings-as-errors changes the outcome when app
 * classes are missing from the class path. Each test builds its own Instrumentor from the shared
 * class path and bytes.
 */
package com.dynatrace.android.instrumentation;

import static com.dynatrace.android.instrumentation.InstrumentationTestSupport.APP_CLASS_PATH;
import static com.dynatrace.android.instrumentation.InstrumentationTestSupport.NO_STATE;
import static com.dynatrace.android.instrumentation.InstrumentationTestSupport.bytes;
import static com.dynatrace.android.instrumentation.InstrumentationTestSupport.calls;
import static com.dynatrace.android.instrumentation.InstrumentationTestSupport.instrument;
import static com.dynatrace.android.instrumentation.InstrumentationTestSupport.instrumentor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.filter.MethodLevelFilter;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.HttpUrlConnectionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LifecycleTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.UserActionTransformerFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * The rules of the Instrumentor around the sensors: what it leaves alone, what it tells the
 * incremental state, and how it fails.
 */
public class InstrumentorTest {

    /**
     * Binary names of the test app classes; anonymous classes are reached by appending $1, $2 and
     * so on.
     */
    private static final String ACTIVITY = "com.dynatrace.android.instrumentation.app.SampleActivity";
    private static final String APPLICATION = "com.dynatrace.android.instrumentation.app.SampleApplication";

    @Test
    public void classNothingMatchesStaysTheSame() throws Exception {
        byte[] original = bytes(APPLICATION);
        // assertSame, not assertEquals: a class no sensor touches must come back as the very array
        // passed in, so the caller can tell it is unchanged by identity.
        assertSame(original, instrumentor(new HttpUrlConnectionTransformerFactory()).instrument(APPLICATION, original, NO_STATE));
    }

    @Test
    public void exclusionsLeaveClassesAndMethodsUnlessMandatory() throws Exception {
        // A mutable list, so the test can clear it later and reuse the same ExclusionManager.
        List<ClassLevelFilter> classFilter = new ArrayList<>(List.of(className -> className.startsWith("com.dynatrace.android.")));
        // This method filter ignores the class name and descriptor, so any onOptionsItemSelected
        // is excluded.
        List<MethodLevelFilter> methodFilter = List.of((className, methodName, desc) -> methodName.equals("onOptionsItemSelected"));
        ExclusionManager exclusionManager = new ExclusionManager(classFilter, methodFilter);
        Instrumentor instrumentor = instrumentor(exclusionManager, new LifecycleTransformerFactory(), new UserActionTransformerFactory(
                new UserActionTransformerFactory.Sensors.Builder().withOnClickListener(true).withOnOptionsItemSelected(true).build()));

        byte[] original = bytes(APPLICATION);
        // With the class filter active, the sample application is excluded and returned as the
        // same array.
        assertSame(original, instrumentor.instrument(APPLICATION, original, NO_STATE));
        // the agent's Application is a mandatory class of the lifecycle sensor
        assertTrue(calls(instrument(instrumentor, "com.dynatrace.android.app.Application"), "onCreate").contains("Callback.onCreate"));

        // After the class filter is cleared, the activity is no longer excluded. The assertions
        // below depend on the manager seeing the emptied list.
        classFilter.clear();
        byte[] activity = instrument(instrumentor, ACTIVITY);
        // The method filter removes only the options item callback. The click listener in the same
        // class still gets its callback inside a generated instrumented$ method.
        assertFalse(calls(activity, "onOptionsItemSelected").contains("Callback.onOptionsItemSelected"));
        assertTrue(calls(activity, "instrumented$").contains("Callback.onClick"));
        // The report holds one entry per exclusion in the order they occurred: the class from the
        // first run, then the method with its descriptor. The agent's Application, being
        // mandatory, does not appear.
        assertEquals(List.of("class: " + APPLICATION, "method: " + ACTIVITY + "#onOptionsItemSelected(Landroid/view/MenuItem;)Z"),
                new ArrayList<>(exclusionManager.getExclusionReport()));
    }

    @Test
    public void verifierSeesTheSuperTypesBeforeAnything() throws Exception {
        // Every class is excluded and no factory is given, yet the verifier is still called. It
        // therefore runs independently of any instrumentation.
        Instrumentor instrumentor = instrumentor(new ExclusionManager(new ArrayList<>(List.of(className -> true)), List.of()));
        List<String> seen = new ArrayList<>();
        // The verifier receives the class name, the super name and the interfaces array.
        instrumentor.instrument(ACTIVITY + "$1", bytes(ACTIVITY + "$1"), (className, superName, interfaces) ->
                seen.addAll(List.of(className, superName, Arrays.toString(interfaces))));
        // Names arrive in dotted form, and the anonymous class's single interface is the click
        // listener.
        assertEquals(List.of(ACTIVITY + "$1", "java.lang.Object", "[android.view.View$OnClickListener]"), seen);

        // An exception thrown by the verifier escapes instrument with its own type.
        assertThrows(InvalidIncrementalStateException.class, () -> instrumentor.instrument(ACTIVITY, bytes(ACTIVITY),
                (className, superName, interfaces) -> {
                    throw new InvalidIncrementalStateException(className);
                }));
    }

    @Test
    public void classFailingVerificationReachesTheConsumer() throws Exception {
        // a broken sensor: it passes the instance where the callback takes an int
        TransformerFactory broken = (classLoader, warningsAsErrors) -> {
            // Types are resolved through the loader the Instrumentor hands to the factory, without
            // initialization, so the sensor refers to the app class path's types.
            Class<?> activity = Class.forName("android.app.Activity", false, classLoader);
            Method onPageSelected = Class.forName("com.dynatrace.android.callback.Callback", false, classLoader)
                    .getDeclaredMethod("onPageSelected", int.class);
            // The sensor targets Activity.onOptionsItemSelected(MenuItem). Because the sample
            // activity declares that method, the faulty start instructions land there.
            MethodSensor sensor = new MethodSensorImpl(activity.getDeclaredMethod("onOptionsItemSelected",
                    Class.forName("android.view.MenuItem", false, classLoader)),
                    new StartMethodTransformation(onPageSelected, (instructions, index) -> instructions.add(
                            new VarInsnNode(Opcodes.ALOAD, 0))));
            // The group is anchored on Activity, and the sample activity is instrumented through
            // it.
            return new DefaultSubTransformer("Broken", List.of(), List.of(new SensorGroupImpl<>("Broken", activity, sensor)),
                    classLoader, warningsAsErrors);
        };
        // Receives the rejected bytes. An AtomicReference is used because a method reference
        // cannot assign a local variable.
        AtomicReference<byte[]> dump = new AtomicReference<>();
        Instrumentor instrumentor = new Instrumentor.Builder()
                .setClassLoader(APP_CLASS_PATH)
                .setTransformerFactories(List.of(broken))
                .shouldPerformAsmVerify(true)
                .setVerificationConsumer(dump::set)
                .build();

        // Verification failure still surfaces as an exception, yet the consumer has been given the
        // bytes. Those bytes contain the inserted onPageSelected call.
        assertThrows(RuntimeException.class, () -> instrument(instrumentor, ACTIVITY));
        assertNotNull(dump.get());
        assertTrue(calls(dump.get(), "onOptionsItemSelected").contains("Callback.onPageSelected"));
    }

    @Test
    public void classMissingFromTheClassPathFailsOnlyWithWarningsAsErrors() throws Exception {
        // the app's own classes are missing: only their calls can be instrumented
        URLClassLoader withoutApp = URLClassLoader.newInstance(Arrays.stream(APP_CLASS_PATH.getURLs())
                .filter(url -> !url.getPath().endsWith("test-classes" + File.separator) && !url.getPath().endsWith("test-classes/"))
                .toArray(URL[]::new), null);
        List<TransformerFactory> factories = Collections.singletonList(new HttpUrlConnectionTransformerFactory());

        // Without the test-classes entry, the activity's own types cannot be loaded. By default
        // the HttpURLConnection calls inside request are still rewritten.
        Instrumentor lenient = new Instrumentor.Builder().setClassLoader(withoutApp).setTransformerFactories(factories).build();
        assertTrue(calls(instrument(lenient, ACTIVITY), "request").contains("Callback.getResponseCode"));

        Instrumentor strict = new Instrumentor.Builder().setClassLoader(withoutApp).setTransformerFactories(factories)
                .setWarningsAsErrors(true).build();
        // With warnings as errors, the same missing types make instrumentation throw
        // UnsupportedByteCodeException.
        assertThrows(UnsupportedByteCodeException.class, () -> instrument(strict, ACTIVITY));
    }
}
