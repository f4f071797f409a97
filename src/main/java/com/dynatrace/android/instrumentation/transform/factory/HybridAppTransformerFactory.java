/*
 * Builds the sub-transformer for WebView-based hybrid apps, from two instruction-sensor groups.
 * The `CookieManager` group inserts a call to the agent's `restoreCookies()` after each of four
 * cookie-removal methods. The `WebView` group inserts a call to `instrumentWebView` before both
 * `loadUrl` overloads, passing it the `WebView` taken from a local variable. Every class and
 * method is resolved by reflection through the supplied loader, and any failure propagates out of
 * `generateTransformer`.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import static org.objectweb.asm.Opcodes.ALOAD;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertAfterInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertBeforeInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.VarInsnNode;

public class HybridAppTransformerFactory implements TransformerFactory {

    private static final String COOKIE_MANAGER = "android.webkit.CookieManager";
    private static final String VALUE_CALLBACK = "android.webkit.ValueCallback";
    private static final String WEB_VIEW = "android.webkit.WebView";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(generateCookieManagerSensors(classLoader));
        instructionSensors.add(generateWebViewSensors(classLoader));

        return new DefaultSubTransformer("HybridAppTransformer", instructionSensors, new ArrayList<>(), classLoader, warningsAsErrors);
    }

    private SensorGroup<InstructionSensor> generateCookieManagerSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> valueCallback = Class.forName(VALUE_CALLBACK, false, classLoader);
        Class<?> cookieManager = Class.forName(COOKIE_MANAGER, false, classLoader);
        // Both the singular and plural removal methods are looked up, the plural ones with a
        // `ValueCallback` parameter; if any one of the four is absent, `getDeclaredMethod` throws
        // and no group is built.
        Method removeAllCookie = cookieManager.getDeclaredMethod("removeAllCookie"),
                removeAllCookies = cookieManager.getDeclaredMethod("removeAllCookies", valueCallback),
                removeSessionCookie = cookieManager.getDeclaredMethod("removeSessionCookie"),
                removeSessionCookies = cookieManager.getDeclaredMethod("removeSessionCookies", valueCallback);

        Class<?> dynatraceClass = Class.forName(Constants.DYNATRACE, false, classLoader);
        Method restoreCookies = dynatraceClass.getDeclaredMethod("restoreCookies");
        // One instruction factory is shared by all four sensors; it only appends a call to the
        // no-argument `restoreCookies`, so it needs nothing from the stack.
        TransformerUtils.InstructionFactory factory = instructions -> instructions.add(Utils.generateMethodCall(restoreCookies));

        return new SensorGroupImpl<>(UniqueSensorKeys.COOKIE_MANAGER_SENSOR_KEY, cookieManager, new InstructionSensor[]{
                new InsertAfterInstructionSensor(removeAllCookie, factory),
                new InsertAfterInstructionSensor(removeAllCookies, factory),
                new InsertAfterInstructionSensor(removeSessionCookie, factory),
                new InsertAfterInstructionSensor(removeSessionCookies, factory),
        });
    }

    private SensorGroup<InstructionSensor> generateWebViewSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> webView = Class.forName(WEB_VIEW, false, classLoader);
        // Both overloads are resolved by exact parameter types, (`String`) and (`String`, `Map`),
        // so each sensor targets only its own overload.
        Method loadUrlOnlyString = webView.getDeclaredMethod("loadUrl", String.class),
                loadUrlWithMap = webView.getDeclaredMethod("loadUrl", String.class, Map.class);

        Class<?> callback = Class.forName(Constants.DYNATRACE, false, classLoader);
        Method instrumentWebView = callback.getDeclaredMethod("instrumentWebView", webView);

        // The sensor supplies a local-variable slot index; `ALOAD` pushes the reference stored
        // there, which `instrumentWebView` takes as its single `WebView` argument.
        Function<Integer, InsnList> transformer = varIndex -> {
            InsnList instructions = new InsnList();
            instructions.add(new VarInsnNode(ALOAD, varIndex));
            instructions.add(Utils.generateMethodCall(instrumentWebView));
            return instructions;
        };
        // Both sensors share the same instruction builder, so either `loadUrl` overload gets an
        // identical `instrumentWebView` call inserted before it.
        InsertBeforeInstructionSensor sensorLoadUrlOnlyString = new InsertBeforeInstructionSensor(loadUrlOnlyString, transformer),
                sensorLoadUrlWithMap = new InsertBeforeInstructionSensor(loadUrlWithMap, transformer);

        return new SensorGroupImpl<>(UniqueSensorKeys.WEB_VIEW_SENSOR_KEY, webView, new InstructionSensor[]{
                sensorLoadUrlOnlyString, sensorLoadUrlWithMap
        });

    }
}
