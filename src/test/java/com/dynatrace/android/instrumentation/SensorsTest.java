/*
 * Builds an Instrumentor per sensor family from the production factories and instruments classes
 * of the sample app, the agent and AndroidX. The tests assert which calls appear in which methods,
 * using the support helpers. Where a result only shows at run time, the instrumented bytes are
 * defined by AgentLoader and executed: a listener class's lambdas and the agent's configuration
 * factory. Public fields of the configuration built that way are read reflectively through field.
 */
package com.dynatrace.android.instrumentation;

import static com.dynatrace.android.instrumentation.InstrumentationTestSupport.APP_CLASS_PATH;
import static com.dynatrace.android.instrumentation.InstrumentationTestSupport.bytes;
import static com.dynatrace.android.instrumentation.InstrumentationTestSupport.calls;
import static com.dynatrace.android.instrumentation.InstrumentationTestSupport.instrument;
import static com.dynatrace.android.instrumentation.InstrumentationTestSupport.instrumentor;
import static com.dynatrace.android.instrumentation.InstrumentationTestSupport.methodNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration;
import com.dynatrace.android.instrumentation.transform.factory.AgentConfigurationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpClientTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpUrlConnectionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HybridAppTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LifecycleTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LocationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.OkHttpTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.UserActionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.ServiceInitializationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayFragmentTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayScrollTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayTableReloadTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayWebViewTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayWindowCallbackTransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;
import com.google.common.base.CaseFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;

/**
 * Each sensor family, built by its real factory over the test app's class path, changes the
 * classes it covers; every changed class passes the byte code verification.
 */
public class SensorsTest {

    private static final String ACTIVITY = "com.dynatrace.android.instrumentation.app.SampleActivity";
    private static final String APPLICATION = "com.dynatrace.android.instrumentation.app.SampleApplication";

    @Test
    public void userActionsReachListenersAndLambdas() throws Exception {
        // Only these three user action sensors are switched on here; any other sensor keeps what
        // the builder yields by default.
        Instrumentor instrumentor = instrumentor(new UserActionTransformerFactory(new UserActionTransformerFactory.Sensors.Builder()
                .withOnClickListener(true).withOnOptionsItemSelected(true).withOnPageChangeListener(true).build()));

        // The first anonymous class is a click listener. Its onClick gets both an entry callback
        // and an exit callback.
        Set<String> anonymousListener = calls(instrument(instrumentor, ACTIVITY + "$1"), "onClick");
        assertTrue(anonymousListener.contains("Callback.onClick"));
        assertTrue(anonymousListener.contains("Callback.onUserActionExit"));

        byte[] activity = instrument(instrumentor, ACTIVITY);
        // For a listener written as a lambda in the activity, the callback goes into a generated
        // method whose name starts with instrumented$.
        assertTrue(calls(activity, "instrumented$").contains("Callback.onClick"));
        assertTrue(calls(activity, "onOptionsItemSelected").contains("Callback.onOptionsItemSelected"));

        // a lambda in an interface links to the trampoline as an interface method
        String listeners = "com.dynatrace.android.instrumentation.app.SampleListeners";
        byte[] instrumented = instrument(instrumentor, listeners);
        assertTrue(calls(instrumented, "instrumented$").contains("Callback.onClick"));
        // Loading and initializing the instrumented class proves the JVM accepts its links. The
        // other classes of the package come unchanged from AgentLoader.
        Class<?> loaded = Class.forName(listeners, true, new AgentLoader(Map.of(listeners, instrumented)));
        // disabling runs through the rewritten code and must still return an object.
        assertNotNull(loaded.getMethod("disabling").invoke(null));
    }

    @Test
    public void webRequestsRunThroughTheCallbacks() throws Exception {
        // All three web request factories run in one Instrumentor over the activity in a single
        // pass.
        byte[] activity = instrument(instrumentor(new HttpUrlConnectionTransformerFactory(), new OkHttpTransformerFactory(),
                new HttpClientTransformerFactory()), ACTIVITY);

        Set<String> urlConnection = calls(activity, "request");
        assertTrue(urlConnection.contains("Callback.openConnection"));
        assertTrue(urlConnection.contains("Callback.getResponseCode"));
        // The direct getResponseCode call is gone, so the sensor replaces the call rather than
        // wrapping it.
        assertFalse(urlConnection.contains("HttpURLConnection.getResponseCode"));

        // For OkHttp, the build step gets an onBuild hook and Call.execute is replaced by
        // OkCallback.execute.
        Set<String> okHttp = calls(activity, "call");
        assertTrue(okHttp.contains("OkCallback.onBuild"));
        assertTrue(okHttp.contains("OkCallback.execute"));
        assertFalse(okHttp.contains("Call.execute"));

        // For HttpClient, only the presence of the callback calls is checked, not the absence of
        // the originals.
        Set<String> httpClient = calls(activity, "execute");
        assertTrue(httpClient.contains("HttpClientCallback.newInstance"));
        assertTrue(httpClient.contains("HttpClientCallback.execute"));
    }

    @Test
    public void applicationGetsTheMandatoryOnCreate() throws Exception {
        Instrumentor instrumentor = instrumentor(new LifecycleTransformerFactory());

        byte[] application = instrument(instrumentor, APPLICATION);
        // After instrumentation the application has an onCreate. Its calls are exactly the super
        // call and the lifecycle callback.
        assertTrue(methodNames(application).contains("onCreate"));
        assertEquals(Set.of("Application.onCreate", "Callback.onCreate"), calls(application, "onCreate"));
        // the agent's own Application declares onCreate: the callback goes into it
        assertTrue(calls(instrument(instrumentor, "com.dynatrace.android.app.Application"), "onCreate").contains("Callback.onCreate"));
    }

    @Test
    public void hybridAppAndLocationCallTheAgent() throws Exception {
        byte[] activity = instrument(instrumentor(new HybridAppTransformerFactory()), ACTIVITY);
        // In load, the web view is registered and cookies restored, while the app's own loadUrl
        // call stays.
        Set<String> calls = calls(activity, "load");
        assertTrue(calls.contains("Dynatrace.instrumentWebView"));
        assertTrue(calls.contains("Dynatrace.restoreCookies"));
        assertTrue(calls.contains("WebView.loadUrl"));
        // the method reference webView::loadUrl runs through a trampoline that holds the call
        assertEquals(Set.of("Dynatrace.instrumentWebView", "WebView.loadUrl"), calls(activity, "instrumented$"));

        // The activity's second anonymous class listens for locations. Its onLocationChanged ends
        // up calling only the callback.
        byte[] locationListener = instrument(instrumentor(new LocationTransformerFactory()), ACTIVITY + "$2");
        assertEquals(Set.of("Callback.onLocationChanged"), calls(locationListener, "onLocationChanged"));
    }

    @Test
    public void autoStartBuildsTheConfigurationFromThePresets() throws Exception {
        // Presets that are not set keep the builder's values. The three set here are checked after
        // the configuration is built.
        PresetConfiguration presets = new PresetConfiguration.Builder()
                .withGraceTime(1234)
                .withInstrumentationFlavor(InstrumentationFlavor.FLUTTER)
                .withSessionReplayEnabled(true)
                .build();
        Instrumentor instrumentor = instrumentor(new AgentConfigurationTransformerFactory(
                new AutoStartTransformation.BuilderConfiguration("app-id", "http://localhost/mbeacon", true), presets));

        // Factory, builder and preset are all instrumented and handed to one AgentLoader, so every
        // piece of configuration code run below is the instrumented one.
        Map<String, byte[]> instrumented = new HashMap<>();
        for (String name : new String[]{"ConfigurationFactory", "ConfigurationBuilder", "ConfigurationPreset"}) {
            String className = "com.dynatrace.android.agent.conf." + name;
            instrumented.put(className, instrument(instrumentor, className));
        }
        Class<?> factory = Class.forName("com.dynatrace.android.agent.conf.ConfigurationFactory", true, new AgentLoader(instrumented));
        // Static call; it runs the inserted code and returns the agent configuration whose public
        // fields are read below.
        Object configuration = factory.getMethod("getConfiguration").invoke(null);

        assertEquals("app-id", field(configuration, "applicationId"));
        assertEquals("http://localhost/mbeacon", field(configuration, "beaconUrl"));
        // Enum fields are compared through toString because their types come from AgentLoader, not
        // from the loader running the test.
        assertEquals("SAAS", field(configuration, "mode").toString());
        // field returns a boxed Integer here, which equals the boxed literal 1234.
        assertEquals(1234, field(configuration, "graceTime"));
        assertEquals("FLUTTER", field(configuration, "instrumentationFlavor").toString());
        assertNotNull(field(configuration, "agentStateListenerFactory"));

        // a constant with a body of its own is read from the field of its enum type
        InsnList instructions = new InsnList();
        // The first emitted instruction is a field load. Its owner and descriptor use the internal
        // form of the declaring enum type.
        Utils.pushEnumToStack(instructions, CaseFormat.LOWER_HYPHEN);
        FieldInsnNode field = (FieldInsnNode) instructions.getFirst();
        assertEquals("com/google/common/base/CaseFormat", field.owner);
        assertEquals("Lcom/google/common/base/CaseFormat;", field.desc);
    }

    @Test
    public void sessionReplayHooksViewsFragmentsAndWindow() throws Exception {
        // All six session replay factories share one Instrumentor, so each class below is
        // instrumented by the whole set.
        Instrumentor instrumentor = instrumentor(new ServiceInitializationTransformerFactory(), new SessionReplayWebViewTransformerFactory(),
                new SessionReplayScrollTransformerFactory(), new SessionReplayTableReloadTransformerFactory(),
                new SessionReplayFragmentTransformerFactory(), new SessionReplayWindowCallbackTransformerFactory());

        byte[] activity = instrument(instrumentor, ACTIVITY);
        assertTrue(calls(activity, "load").contains("InstrumentorAPI.trackWebView"));
        // replay's calls are exactly these four. Scroll listener and window callback go through
        // InstrumentorAPI, while for setAdapter both the API call and the original
        // ListView.setAdapter remain.
        assertEquals(Set.of("InstrumentorAPI.setOnScrollListener", "InstrumentorAPI.setAdapter", "ListView.setAdapter",
                "InstrumentorAPI.setWindowCallback"), calls(activity, "replay"));
        // The application's onCreate starts session replay.
        assertTrue(calls(instrument(instrumentor, APPLICATION), "onCreate").contains("DynatraceSessionReplay.start"));

        // Library classes are instrumented too. The scroll listener is added in the constructor
        // and again in clearOnScrollListeners, so it is in place after construction and after a
        // clear.
        byte[] recyclerView = instrument(instrumentor, "androidx.recyclerview.widget.RecyclerView");
        assertTrue(calls(recyclerView, "<init>").contains("RecyclerViewCallback.addOnScrollListener"));
        assertTrue(calls(recyclerView, "clearOnScrollListeners").contains("RecyclerViewCallback.addOnScrollListener"));
        assertTrue(calls(recyclerView, "setAdapter").contains("RecyclerViewCallback.setAdapter"));
        byte[] scrollView = instrument(instrumentor, "androidx.core.widget.NestedScrollView");
        // Both the constructor and the setter wrap the scroll change listener.
        assertTrue(calls(scrollView, "<init>").contains("NestedScrollViewCallback.wrapOnScrollChangeListener"));
        assertTrue(calls(scrollView, "setOnScrollChangeListener").contains("NestedScrollViewCallback.wrapOnScrollChangeListener"));
        byte[] fragment = instrument(instrumentor, "androidx.fragment.app.Fragment");
        assertTrue(calls(fragment, "onViewCreated").contains("InstrumentorAPI.fragmentViewCreated"));
        // onCreateAnimation makes exactly these two calls: the API hook and getContext.
        assertEquals(Set.of("InstrumentorAPI.onCreateFragmentAnimation", "Fragment.getContext"), calls(fragment, "onCreateAnimation"));
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        // Uses the object's own class, so fields of classes defined by AgentLoader are found.
        return object.getClass().getField(name).get(object);
    }

    /**
     * Runs the given agent or app classes as instrumented, and the others of com.dynatrace.android
     * as they are, apart from the test's class path.
     */
    private static class AgentLoader extends ClassLoader {
        /**
         * Maps binary names to instrumented bytes; any name missing here is defined from its
         * unmodified bytes.
         */
        private final Map<String, byte[]> instrumented;

        AgentLoader(Map<String, byte[]> instrumented) {
            // Classes outside the package are delegated to APP_CLASS_PATH, the same class path the
            // instrumentor resolved against.
            super(APP_CLASS_PATH);
            this.instrumented = instrumented;
        }

        /**
         * Synchronized, so two threads loading one name cannot both reach defineClass.
         */
        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Classes of com.dynatrace.android. are defined child-first here, so the instrumented
            // ones and the unchanged ones they reference share this loader. A copy loaded by the
            // parent would not see the instrumented classes.
            if (!name.startsWith("com.dynatrace.android.")) {
                return super.loadClass(name, resolve);
            }
            // A class already defined here is returned as it is, since defining the same name
            // twice throws a LinkageError.
            Class<?> clazz = findLoadedClass(name);
            if (clazz == null) {
                // getOrDefault evaluates bytes(name) even when instrumented bytes exist, so every
                // name loaded here must also be on APP_CLASS_PATH.
                byte[] bytes = instrumented.getOrDefault(name, bytes(name));
                clazz = defineClass(name, bytes, 0, bytes.length);
            }
            return clazz;
        }
    }
}
