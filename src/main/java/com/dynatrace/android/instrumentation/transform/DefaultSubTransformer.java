/*
 * Walks every method of a class and applies three passes in turn. Call instructions are rewritten
 * by the first matching instruction sensor, lambdas and method references go to the
 * LambdaInstrumentor, and method sensors from the groups matching the class change the method
 * body. Owner classes of calls are loaded lazily and cached for the life of the transformer,
 * across every class it sees.
 */
package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.instrumentor.LambdaInstrumentor;
import com.dynatrace.android.instrumentation.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies instruction sensors to the calls whose owner class a group matches, method sensors to
 * the methods of a class a group matches, and both to lambdas and method references.
 */
public class DefaultSubTransformer implements SubTransformer {

    private static final Logger logger = LoggerFactory.getLogger("DefaultSubTransformer");

    private final String name;
    private final List<SensorGroup<InstructionSensor>> instructionSensors;
    private final List<SensorGroup<MethodSensor>> methodSensors;
    private final ClassLoader classLoader;
    private final boolean warningsAsErrors;
    private final LambdaInstrumentor lambdaInstrumentor;
    /**
     * Owner classes of calls, loaded once per transformer; an empty value marks a class that can't
     * be loaded.
     */
    private final Map<String, Optional<Class<?>>> ownerClasses = new HashMap<>();

    public DefaultSubTransformer(String name,
                                 List<SensorGroup<InstructionSensor>> instructionSensors,
                                 List<SensorGroup<MethodSensor>> methodSensors,
                                 ClassLoader classLoader,
                                 boolean warningsAsErrors) {
        this.name = name;
        this.instructionSensors = instructionSensors;
        this.methodSensors = methodSensors;
        this.classLoader = classLoader;
        this.warningsAsErrors = warningsAsErrors;
        // The lambda instrumentor gets the same sensor lists, so lambdas and method references are
        // handled by the same sensors as ordinary code.
        lambdaInstrumentor = new LambdaInstrumentor(classLoader, instructionSensors, methodSensors, warningsAsErrors);
    }

    @Override
    public boolean transform(ClassNode classNode, Class<?> clazz, ExclusionManager exclusionManager) {
        // Converts the internal name to the dotted form that the exclusion manager and the log
        // use, for example com/example/Foo to com.example.Foo.
        String className = Type.getObjectType(classNode.name).getClassName();
        // Without a loaded class no group can be matched, so only method sensors are dropped; call
        // rewriting and lambdas still run, since they depend on call owners, not on this class.
        List<MethodSensor> classMethodSensors = clazz == null ? new ArrayList<>() : methodSensors.stream()
                .filter(group -> group.matchClass(clazz))
                .flatMap(group -> group.getSensors().stream())
                .collect(Collectors.toList());

        boolean changed = false;
        // a copy, since lambda trampolines are added to the class while its methods are walked
        for (MethodNode method : new ArrayList<>(classNode.methods)) {
            // Abstract and native methods have no body to change.
            if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                    || exclusionManager.filterMethod(className, method.name, method.desc)) {
                continue;
            }
            // The non-short-circuit |= makes every pass run even after an earlier one changed the
            // method.
            changed |= transformInstructions(method, exclusionManager);
            changed |= lambdaInstrumentor.transformMethod(classNode, method, exclusionManager);

            // Slot 0 holds this in an instance method, so its parameters start at 1; for void
            // f(long a, int b), a uses slots 1 and 2 and b uses slot 3.
            int startParameterIndex = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
            for (MethodSensor sensor : classMethodSensors) {
                // Every matching sensor is applied, in list order, so several sensors can change
                // the same method.
                if (sensor.matchMethod(clazz, method.name, method.desc, false)) {
                    logger.debug("{}: instrument method {}.{}{}", name, className, method.name, method.desc);
                    sensor.transformMethod(method, startParameterIndex);
                    changed = true;
                }
            }
        }
        return changed;
    }

    private boolean transformInstructions(MethodNode method, ExclusionManager exclusionManager) {
        boolean changed = false;
        // Iterates a snapshot, so a sensor that replaces or inserts instructions does not disturb
        // the walk, and newly inserted calls are not visited.
        for (AbstractInsnNode node : method.instructions.toArray()) {
            if (!(node instanceof MethodInsnNode)) {
                continue;
            }
            MethodInsnNode call = (MethodInsnNode) node;
            // super calls other than constructors stay as they are
            if (call.getOpcode() == Opcodes.INVOKESPECIAL && !Constants.CONSTRUCTOR_NAME.equals(call.name)) {
                continue;
            }
            String ownerName = Type.getObjectType(call.owner).getClassName();
            // Calls on array types, such as clone on an int[], have an owner starting with [ and
            // are skipped before any loading.
            if (call.owner.startsWith("[")
                    || exclusionManager.filterInvokeInstruction(ownerName, call.name, call.desc)) {
                continue;
            }
            // Failed loads are cached as empty too, so each owner is looked up at most once unless
            // loading throws, which leaves no entry.
            Optional<Class<?>> owner = ownerClasses.computeIfAbsent(ownerName, this::loadClass);
            if (!owner.isPresent()) {
                continue;
            }
            // Only the first matching sensor is used, searching groups and then their sensors in
            // list order, since its transform may replace the call node.
            Optional<InstructionSensor> sensor = instructionSensors.stream()
                    .filter(group -> group.matchClass(owner.get()))
                    .flatMap(group -> group.getSensors().stream())
                    .filter(s -> s.matchInstruction(owner.get(), call.name, call.desc))
                    .findFirst();
            if (sensor.isPresent()) {
                logger.debug("{}: instrument call of {}.{}{}", name, ownerName, call.name, call.desc);
                sensor.get().transform(method, call);
                changed = true;
            }
        }
        return changed;
    }

    private Optional<Class<?>> loadClass(String className) {
        try {
            return Optional.of(Class.forName(className, false, classLoader));
        } catch (ClassNotFoundException e) {
            logger.info("skip instruction with unknown owner {}, {}", className, e.toString());
            return Optional.empty();
        } catch (Throwable e) {
            // as in LambdaInstrumentor: a class compiled for a newer JVM is always fatal
            if (warningsAsErrors || e instanceof UnsupportedClassVersionError) {
                throw e;
            }
            logger.info("skip instruction with unknown owner {}, {}", className, e.toString());
            return Optional.empty();
        }
    }
}
