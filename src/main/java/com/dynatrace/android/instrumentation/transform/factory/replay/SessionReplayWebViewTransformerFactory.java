/*
 * Builds a sub-transformer that instruments call sites on WebView. Before each call to either
 * loadUrl overload, it inserts a call that passes a WebView reference to the instrumentor API's
 * trackWebView. It replaces each setWebViewClient call with the instrumentor API's static
 * setWebViewClient, which takes the WebView and the client. All classes and methods are resolved
 * reflectively through the given class loader, so if one is missing, generateTransformer throws
 * instead of returning a transformer.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertBeforeInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.VarInsnNode;

public class SessionReplayWebViewTransformerFactory implements TransformerFactory {

    private static final String WEB_VIEW = "android.webkit.WebView";
    private static final String WEB_VIEW_CLIENT = "android.webkit.WebViewClient";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        // Only one instruction sensor group is registered, and the empty list passed below means
        // the transformer has no method sensors.
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(generateWebViewSensors(classLoader));

        return new DefaultSubTransformer(
                "SessionReplayWebViewTransformer",
                instructionSensors,
                new ArrayList<>(),
                classLoader,
                warningsAsErrors
        );
    }

    private SensorGroup<InstructionSensor> generateWebViewSensors(ClassLoader classLoader)
            throws ClassNotFoundException, NoSuchMethodException {

        // Passing false loads the class without running its static initializers; a missing
        // overload makes getDeclaredMethod throw NoSuchMethodException, which aborts the whole
        // generation.
        Class<?> webView = Class.forName(WEB_VIEW, false, classLoader);
        Method loadUrlOnlyString = webView.getDeclaredMethod("loadUrl", String.class);
        Method loadUrlWithMap = webView.getDeclaredMethod("loadUrl", String.class, Map.class);

        Class<?> webViewClient = Class.forName(WEB_VIEW_CLIENT, false, classLoader);
        // getDeclaredMethod needs exact parameter types, so WebViewClient is resolved from the
        // same loader before setWebViewClient is looked up.
        Method setWebViewClient = webView.getDeclaredMethod("setWebViewClient", webViewClient);

        Class<?> instrumentorApi =
                Class.forName(Constants.SESSION_REPLAY_INSTRUMENTOR_API, false, classLoader);
        Method instrumentWebView = instrumentorApi.getDeclaredMethod("trackWebView", webView);
        Method instrumentSetWebViewClient = instrumentorApi.getDeclaredMethod("setWebViewClient", webView, webViewClient);

        // The sensor supplies startIndex; the generated code loads the reference held in that
        // local slot and passes it as the single WebView argument of trackWebView.
        Function<Integer, InsnList> transformer = startIndex -> {
            InsnList instructions = new InsnList();
            instructions.add(new VarInsnNode(Opcodes.ALOAD, startIndex));

            instructions.add(Utils.generateMethodCall(instrumentWebView));

            return instructions;
        };
        // Both loadUrl overloads share the same lambda because trackWebView needs only the WebView
        // reference and none of the URL or header arguments.
        InsertBeforeInstructionSensor sensorLoadUrlOnlyString = new InsertBeforeInstructionSensor(
                loadUrlOnlyString,
                transformer
        );
        InsertBeforeInstructionSensor sensorLoadUrlWithMap = new InsertBeforeInstructionSensor(
                loadUrlWithMap,
                transformer
        );
        // The replacement takes (WebView, WebViewClient), the receiver followed by the argument of
        // the instance call, so the static call consumes the same operand stack as the original
        // call.
        ReplaceInstructionSensor sensorSetWebViewClient = new ReplaceInstructionSensor(
                setWebViewClient,
                instrumentSetWebViewClient
        );

        // The group matches against the WebView class, and its three sensors are checked against
        // calls on that class.
        return new SensorGroupImpl<>(UniqueSensorKeys.SESSION_REPLAY_WEB_VIEW_SENSOR_KEY, webView, new InstructionSensor[]{
                sensorLoadUrlOnlyString,
                sensorLoadUrlWithMap,
                sensorSetWebViewClient
        });
    }


}
