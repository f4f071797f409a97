/*
 * Instruments one class file at a time. It reports the class's direct super types to the
 * incremental verifier, returns excluded classes untouched, and otherwise parses the class into an
 * ASM tree that every transformer may change. Only when some transformer reports a change is the
 * tree cleaned of dangling debug entries, written with recomputed frames and optionally verified.
 * The Builder turns transformer factories into transformers and registers each factory's mandatory
 * classes with the exclusion manager. The builder's class loader serves class loading, frame
 * computation and verification alike.
 */
package com.dynatrace.android.instrumentation;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.shared.ResolvingClassWriter;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the transformers of one build over each class and writes the classes they changed.
 */
public class Instrumentor {

    private static final Logger logger = LoggerFactory.getLogger("Instrumentor");

    private final ClassLoader classLoader;
    private final List<SubTransformer> transformers;
    private final boolean performAsmVerify;
    private final Consumer<byte[]> verificationConsumer;
    private final ExclusionManager exclusionManager;
    private final boolean warningsAsErrors;

    private Instrumentor(Builder builder, List<SubTransformer> transformers) {
        this.classLoader = builder.classLoader;
        this.transformers = transformers;
        this.performAsmVerify = builder.performAsmVerify;
        this.verificationConsumer = builder.verificationConsumer;
        this.exclusionManager = builder.exclusionManager;
        this.warningsAsErrors = builder.warningsAsErrors;
    }

    /**
     * Instruments one class.
     *
     * @param className the binary class name, such as "com.example.MainActivity"
     * @param bytes     the class file
     * @param verifier  told about the class's super types before anything else
     * @return the changed class file, or the given one when nothing changed
     * @throws InvalidIncrementalStateException when the class's super types differ from the
     *                                          recorded ones
     */
    public byte[] instrument(String className, byte[] bytes, IncrementalStateVerifier verifier) throws InvalidIncrementalStateException {
        ClassReader reader = new ClassReader(bytes);
        // ASM gives internal names with slashes, while the verifier expects binary names, so
        // "com/example/Base" becomes "com.example.Base"; a missing super name stays null.
        String superName = reader.getSuperName() == null ? null : Type.getObjectType(reader.getSuperName()).getClassName();
        String[] interfaces = reader.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            // The interface names are converted in place in the same way.
            interfaces[i] = Type.getObjectType(interfaces[i]).getClassName();
        }
        // Runs before the exclusion check, so excluded classes are reported too, and an exception
        // here stops the class before anything is parsed.
        verifier.verify(className, superName, interfaces);

        // An excluded class comes back as the very array it arrived in.
        if (exclusionManager.filterClass(className)) {
            return bytes;
        }

        ClassNode classNode = new ClassNode();
        // SKIP_FRAMES drops the old stack map frames, which inserted code would make wrong; the
        // writer below recomputes them.
        reader.accept(classNode, ClassReader.SKIP_FRAMES);
        // May be null when loading fails, and transformers then receive null.
        Class<?> clazz = loadClass(className);

        boolean changed = false;
        for (SubTransformer transformer : transformers) {
            // The non-short-circuit |= makes every transformer run even after an earlier one
            // changed the class; they run in factory order on the same tree.
            changed |= transformer.transform(classNode, clazz, exclusionManager);
        }
        // An unchanged class keeps its original bytes instead of being rewritten.
        if (!changed) {
            return bytes;
        }
        logger.debug("instrumented class {}", className);

        for (MethodNode method : classNode.methods) {
            // a sensor that replaces a method body leaves debug entries and handlers behind whose
            // labels are gone
            method.localVariables.removeIf(variable -> !method.instructions.contains(variable.start));
            method.tryCatchBlocks.removeIf(block -> !method.instructions.contains(block.start));
        }
        // COMPUTE_FRAMES recomputes frames for the whole class; the class loader is handed over so
        // the writer can look up the types it needs for that.
        ClassWriter writer = new ResolvingClassWriter(ClassWriter.COMPUTE_FRAMES, classLoader);
        classNode.accept(writer);
        byte[] newBytes = writer.toByteArray();

        if (performAsmVerify) {
            try {
                Utils.verify(newBytes, classLoader);
            } catch (RuntimeException e) {
                // The failing bytes go to the consumer before the exception is rethrown. The
                // consumer ignores them unless one was set on the builder.
                verificationConsumer.accept(newBytes);
                throw e;
            }
        }
        return newBytes;
    }

    /**
     * Method sensors match on the loaded class; a class that can't be loaded only gets its calls
     * instrumented.
     */
    private Class<?> loadClass(String className) {
        try {
            // Passing false loads the class without running its static initializers.
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            String msg = "unable to load class " + className + ", " + e;
            // UnsupportedClassVersionError always aborts, while the other load failures abort only
            // when warnings are errors; otherwise they are logged at info level and the class is
            // instrumented without its Class object.
            if (warningsAsErrors || e instanceof UnsupportedClassVersionError) {
                throw new UnsupportedByteCodeException(msg, e);
            }
            logger.info(msg);
            return null;
        }
    }

    public static class Builder {
        private ClassLoader classLoader;
        /**
         * The defaults are no factories, a consumer that ignores the bytes, and an exclusion
         * manager built from two empty lists.
         */
        private List<TransformerFactory> transformerFactories = new ArrayList<>();
        private boolean performAsmVerify;
        private Consumer<byte[]> verificationConsumer = bytes -> { };
        private ExclusionManager exclusionManager = new ExclusionManager(new ArrayList<>(), new ArrayList<>());
        private boolean warningsAsErrors;

        public Builder setClassLoader(ClassLoader classLoader) {
            this.classLoader = classLoader;
            return this;
        }

        public Builder setTransformerFactories(List<TransformerFactory> transformerFactories) {
            this.transformerFactories = transformerFactories;
            return this;
        }

        public Builder shouldPerformAsmVerify(boolean performAsmVerify) {
            this.performAsmVerify = performAsmVerify;
            return this;
        }

        public Builder setVerificationConsumer(Consumer<byte[]> verificationConsumer) {
            this.verificationConsumer = verificationConsumer;
            return this;
        }

        public Builder setExclusionManager(ExclusionManager exclusionManager) {
            this.exclusionManager = exclusionManager;
            return this;
        }

        public Builder setWarningsAsErrors(boolean warningsAsErrors) {
            this.warningsAsErrors = warningsAsErrors;
            return this;
        }

        /**
         * @throws Exception when a factory can't build its transformer
         */
        public Instrumentor build() throws Exception {
            // A factory that returns null adds no transformer but still contributes its mandatory
            // classes.
            List<SubTransformer> transformers = new ArrayList<>();
            for (TransformerFactory factory : transformerFactories) {
                SubTransformer transformer = factory.generateTransformer(classLoader, warningsAsErrors);
                if (transformer != null) {
                    transformers.add(transformer);
                }
                // Mandatory classes go to whichever exclusion manager is set at this point, so
                // setExclusionManager must be called before build.
                exclusionManager.addMandatoryClasses(factory.mandatoryClasses());
            }
            // The Instrumentor copies the builder's fields, so setter calls after build don't
            // reach it.
            return new Instrumentor(this, transformers);
        }
    }
}
