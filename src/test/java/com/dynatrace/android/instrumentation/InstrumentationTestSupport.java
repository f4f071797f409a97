/*
 * Shared fixtures for the instrumentation tests. One class loader covers the test JVM's class
 * path. Helpers build an Instrumentor that runs ASM verification, read a class's unmodified bytes,
 * and parse instrumented bytes with ASM to list method names and the calls inside them. Tests
 * instrument through these helpers and then check the result with calls and methodNames.
 */
package com.dynatrace.android.instrumentation;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The class path of the test app: the Android framework, the agent stand-ins, OkHttp and the test
 * classes, without the plugin's own class loader as parent, as the transform builds it.
 */
final class InstrumentationTestSupport {

    /**
     * The entries come from java.class.path. With a null parent only the bootstrap loader sits
     * above this one, so app, framework and library classes resolve from these URLs and never
     * through the loader that runs the tests.
     */
    static final URLClassLoader APP_CLASS_PATH = URLClassLoader.newInstance(
            Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                    .map(InstrumentationTestSupport::toUrl)
                    .toArray(URL[]::new), null);

    /**
     * An incremental state verifier that accepts every class, for tests that do not inspect super
     * types.
     */
    static final IncrementalStateVerifier NO_STATE = (className, superName, interfaces) -> { };

    private InstrumentationTestSupport() {
    }

    private static URL toUrl(String path) {
        try {
            return new File(path).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(path, e);
        }
    }

    /**
     * ASM verification is switched on, so every class a test instruments through here must pass
     * the verifier. The factories are copied into a mutable list.
     */
    static Instrumentor instrumentor(ExclusionManager exclusionManager, TransformerFactory... factories) throws Exception {
        return new Instrumentor.Builder()
                .setClassLoader(APP_CLASS_PATH)
                .setTransformerFactories(new ArrayList<>(Arrays.asList(factories)))
                .shouldPerformAsmVerify(true)
                .setExclusionManager(exclusionManager)
                .build();
    }

    static Instrumentor instrumentor(TransformerFactory... factories) throws Exception {
        // Two empty filter lists, so nothing is excluded.
        return instrumentor(new ExclusionManager(new ArrayList<>(), new ArrayList<>()), factories);
    }

    static byte[] bytes(String className) {
        // Reads from the same loader the instrumentor resolves against. A name that is not on the
        // class path yields a null stream, and readAllBytes then throws a NullPointerException.
        try (InputStream in = APP_CLASS_PATH.getResourceAsStream(className.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] instrument(Instrumentor instrumentor, String className) throws Exception {
        return instrumentor.instrument(className, bytes(className), NO_STATE);
    }

    static ClassNode read(byte[] bytes) {
        ClassNode classNode = new ClassNode();
        // With flags 0 the code is parsed fully, so the instruction lists walked below are
        // complete.
        new ClassReader(bytes).accept(classNode, 0);
        return classNode;
    }

    /**
     * The calls in the given methods of a class, as "owner.name".
     */
    static Set<String> calls(byte[] bytes, String methodNamePrefix) {
        // A TreeSet keeps entries sorted and free of duplicates, so tests can compare with Set.of
        // regardless of call order or how often a call occurs.
        Set<String> calls = new TreeSet<>();
        for (MethodNode method : read(bytes).methods) {
            // This is a prefix match: "instrumented$" gathers every generated method with that
            // prefix, and "on" would gather every method starting with on.
            if (method.name.startsWith(methodNamePrefix)) {
                for (AbstractInsnNode node : method.instructions) {
                    if (node instanceof MethodInsnNode) {
                        MethodInsnNode call = (MethodInsnNode) node;
                        // The package is cut off at the last slash, so a call to
                        // android/app/Activity.onCreate is recorded as "Activity.onCreate".
                        calls.add(call.owner.substring(call.owner.lastIndexOf('/') + 1) + "." + call.name);
                    }
                }
            }
        }
        return calls;
    }

    static List<String> methodNames(byte[] bytes) {
        // Names come in declaration order; overloads appear once each.
        List<String> names = new ArrayList<>();
        read(bytes).methods.forEach(method -> names.add(method.name));
        return names;
    }
}
