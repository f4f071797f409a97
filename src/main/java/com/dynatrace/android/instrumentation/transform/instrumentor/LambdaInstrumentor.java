/*
 * Rewrites lambda creation sites so that matching lambdas run through a generated static
 * trampoline method that sensors can instrument. transformMethod scans a method's invokedynamic
 * instructions. For each standard LambdaMetafactory.metafactory site it builds a unique trampoline
 * name and calls instrumentLambda; string-concatenation sites pass silently, and any other
 * bootstrap method is logged or thrown. instrumentLambda looks up an instruction sensor by the
 * lambda's implementation handle and method sensors by its functional interface. When at least one
 * matches, it adds the trampoline to the class node, points the bootstrap handle argument at it,
 * and applies the sensors to the trampoline. warningsAsErrors decides whether unsupported input
 * throws or is only logged.
 */
package com.dynatrace.android.instrumentation.transform.instrumentor;

import com.dynatrace.android.instrumentation.UnknownLambdaTagException;
import com.dynatrace.android.instrumentation.UnsupportedByteCodeException;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.UnableToInstrumentException;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.LambdaConverterData;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.stream.Collectors;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LambdaInstrumentor {

    private static final String CLASS_LAMBDA_METAFACTORY = "java/lang/invoke/LambdaMetafactory";
    private static final String METHOD_LAMBDA_METAFACTORY = "metafactory";
    /**
     * This is the descriptor of the six-parameter metafactory, so only sites using exactly this
     * bootstrap signature are treated as lambdas.
     */
    private static final String DESC_LAMBDA_METAFACTORY =
            "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;";

    private static final Logger logger = LoggerFactory.getLogger("LambdaInstrumentor");
    /**
     * Generated names whose length reaches this value are rejected, because a class file stores a
     * method name's length as an unsigned 16-bit value.
     */
    private static final int MAX_LENGTH_METHOD_NAME = 65536;
    /**
     * These are owner.name pairs of invokedynamic bootstraps that javac emits for string
     * concatenation; they are skipped without a warning.
     */
    private static final List<String> KNOWN_INSTRUCTIONS = Arrays.asList(
            "java/lang/invoke/StringConcatFactory.makeConcat",
            "java/lang/invoke/StringConcatFactory.makeConcatWithConstants");

    /**
     * Instruction sensors are matched against the lambda's implementation method handle, and
     * method sensors against the functional interface method.
     */
    private final List<SensorGroup<InstructionSensor>> instructionSensors;
    private final List<SensorGroup<MethodSensor>> methodSensors;
    private final ClassLoader classLoader;
    private final boolean warningsAsErrors;

    public LambdaInstrumentor(
            ClassLoader classLoader,
            List<SensorGroup<InstructionSensor>> instructionSensors,
            List<SensorGroup<MethodSensor>> methodSensors,
            boolean warningsAsErrors) {
        this.instructionSensors = instructionSensors;
        this.methodSensors = methodSensors;
        this.classLoader = classLoader;
        this.warningsAsErrors = warningsAsErrors;
    }

    public boolean transformMethod(ClassNode classNode, MethodNode method, ExclusionManager exclusionManager) {
        // collect all invokedynamic nodes
        List<InvokeDynamicInsnNode> invokeNodes = new ArrayList<>();
        final ListIterator<AbstractInsnNode> iterator = method.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode node = iterator.next();
            if (node instanceof InvokeDynamicInsnNode) {
                invokeNodes.add((InvokeDynamicInsnNode) node);
            }
        }

        boolean changed = false;
        int lambdaCount = 0;
        for (InvokeDynamicInsnNode node : invokeNodes) {
            // The three static bootstrap arguments expected are the erased SAM type, the
            // implementation handle, and the instantiated method type.
            if (node.bsm.getOwner().equals(CLASS_LAMBDA_METAFACTORY) &&
                    node.bsm.getName().equals(METHOD_LAMBDA_METAFACTORY) &&
                    node.bsm.getDesc().equals(DESC_LAMBDA_METAFACTORY) &&
                    node.bsmArgs.length == 3) {
                // calculate method name
                String methodName = method.name;
                // The two special initializer names are swapped for plain words so the generated
                // name carries no reserved initializer name.
                if (methodName.equals(Constants.CONSTRUCTOR_NAME)) {
                    methodName = "new";
                } else if (methodName.equals(Constants.STATIC_CONSTRUCTOR_NAME)) {
                    methodName = "static";
                }

                // Characters that are illegal in JVM method names become dashes, so overloads stay
                // distinct; for example, "(Ljava/lang/String;)V" becomes "-Ljava-lang-String--V",
                // and the first lambda in foo is named "instrumented$0$foo$-Ljava-lang-String--V".
                String descriptor = method.desc.replaceAll("[.;\\[/()]", "-");
                String newMethodName = "instrumented$" + lambdaCount + "$" + methodName + "$" + descriptor;
                // Unlike other problems here, an over-long name always throws, regardless of
                // warningsAsErrors.
                if (newMethodName.length() >= MAX_LENGTH_METHOD_NAME) {
                    throw new UnableToInstrumentException("exceeded max length for method name " + newMethodName);
                }

                // The counter advances for every metafactory site after the length check, even
                // when nothing is instrumented, so each site in a method keeps a distinct index.
                lambdaCount++;

                // The result is combined with OR, so a single instrumented lambda marks the whole
                // method as changed.
                changed |= instrumentLambda(node, newMethodName, classNode, exclusionManager);
            } else {
                if (!KNOWN_INSTRUCTIONS.contains(node.bsm.getOwner() + "." + node.bsm.getName())) {
                    String msg = "found unknown invokedynamic instruction: owner=" + node.bsm.getOwner() +
                            " name=" + node.bsm.getName() +
                            " desc=" + node.bsm.getDesc();
                    if (warningsAsErrors) {
                        throw new UnsupportedByteCodeException(msg);
                    }
                    logger.info(msg);
                }
            }
        }

        return changed;
    }

    /**
     * Instruments a lambda created by LambdaMetafactory.
     * <p>
     * <quote>
     * When the indy instruction is first executed, the bootstrap method is invoked with the following arguments:
     * - The Lookup describing the class at the invokedynamic instruction,
     * - A String that is the name method of the function object being implemented, as specified in the name field of the InvokeDynamic structure.
     * - A MethodType that is the signature of the invoked method in the function type's erased form (see full method descriptor)
     * - A MethodHandle describing the implementation method
     * - A MethodType that is the signature to which the function type's method should be specialized via bridges.
     * </quote>
     * <p>
     * The implementation method handle is extracted into a trampoline method of the class, which is then
     * instrumented with the matching instruction sensor and method sensors. The bootstrap method handle
     * is redirected to the trampoline method.
     */
    private boolean instrumentLambda(
            final InvokeDynamicInsnNode node,
            final String newMethodName,
            final ClassNode classNode,
            final ExclusionManager exclusionManager) {
        Type samMethodType;
        Handle handleMethod;
        Type instantiatedMethodType;

        try {
            // A bootstrap argument of any other constant type raises ClassCastException, which is
            // reported as an invalid bootstrap below.
            samMethodType = (Type) node.bsmArgs[0];
            handleMethod = (Handle) node.bsmArgs[1];
            instantiatedMethodType = (Type) node.bsmArgs[2];
        } catch (ClassCastException e) {
            String msg = "unknown/invalid lambda bootstrap method";
            if (warningsAsErrors) {
                throw new UnsupportedByteCodeException(msg, e);
            }
            logger.info(msg, e);
            return false;
        }

        Optional<InstructionSensor> instructionSensor = findInstructionSensor(handleMethod, exclusionManager);
        List<MethodSensor> lambdaMethodSensors = findMethodSensors(node, samMethodType);

        // When no sensor matches, no trampoline is added and the invokedynamic node is left
        // untouched.
        if (!instructionSensor.isPresent() && lambdaMethodSensors.isEmpty()) {
            return false;
        }

        LambdaConverterData trampolineMethodData;
        try {
            // The trampoline is added to the class and the bootstrap handle is redirected before
            // any sensor runs, so the sensors below edit the method that the lambda now calls.
            trampolineMethodData = addTrampolineMethod(
                    classNode,
                    node,
                    newMethodName,
                    handleMethod,
                    instantiatedMethodType);
        } catch (UnknownLambdaTagException e) {
            String msg = "unknown invokedynamic node";
            if (warningsAsErrors) {
                throw new UnsupportedByteCodeException(msg, e);
            }
            logger.info(msg, e);
            return false;
        }

        //Instrument the Trampoline with the found instruction if present
        instructionSensor.ifPresent(sensor -> sensor.transform(
                trampolineMethodData.methodNode,
                trampolineMethodData.methodInsnNode));

        // Instrument the Trampoline as if it were any other method
        // The lambda arguments start after the captured arguments of the trampoline
        MethodNode trampolineMethodNode = trampolineMethodData.methodNode;
        // getArgumentsAndReturnSizes shifted right by two gives the argument slots plus one for an
        // implicit this; both sides include that one, so the difference is the number of captured
        // slots. For example, a trampoline "(Ljava/lang/String;J Landroid/view/View;)V" gives 5
        // and "(Landroid/view/View;)V" gives 2, so the lambda arguments start at slot 3.
        int startParameterIndex = (Type.getType(trampolineMethodNode.desc).getArgumentsAndReturnSizes() >> 2)
                - (instantiatedMethodType.getArgumentsAndReturnSizes() >> 2);

        for (MethodSensor methodSensor : lambdaMethodSensors) {
            // Every matching method sensor is applied to the same trampoline, in list order.
            methodSensor.transformMethod(trampolineMethodNode, startParameterIndex);
        }

        return true;
    }

    private Optional<InstructionSensor> findInstructionSensor(Handle handle, ExclusionManager exclusionManager) {
        // The handle owner is an internal slash-separated name; it is converted to a dotted class
        // name for exclusion checks and class loading.
        String need2BeInstrumentedClassName = Type.getObjectType(handle.getOwner()).getClassName();

        if (exclusionManager.filterInvokeInstruction(
                need2BeInstrumentedClassName,
                handle.getName(),
                handle.getDesc())) {
            logger.debug("exclude method handle {}.{}{}",
                    need2BeInstrumentedClassName,
                    handle.getName(),
                    handle.getDesc());
            // An excluded handle only suppresses the instruction sensor; method sensors for the
            // functional interface can still cause a trampoline to be created.
            return Optional.empty();
        }

        Class<?> clazzOwner;
        try {
            clazzOwner = Class.forName(need2BeInstrumentedClassName, false, classLoader);
        } catch (ClassNotFoundException cnfe) {
            logger.info("skip instruction with unknown method call {}.{}{}, {}",
                    need2BeInstrumentedClassName,
                    handle.getName(),
                    handle.getDesc(),
                    cnfe.toString());
            return Optional.empty();
        } catch (Throwable e) {
            // UnsupportedClassVersionError is always rethrown; other errors are rethrown only when
            // warningsAsErrors is set and are otherwise logged as skipped.
            if (warningsAsErrors || e instanceof UnsupportedClassVersionError) {
                throw e;
            }
            logger.info("skip instruction with unknown method call {}.{}{}, {}",
                    need2BeInstrumentedClassName,
                    handle.getName(),
                    handle.getDesc(),
                    e.toString());
            return Optional.empty();
        }

        // findAny returns one arbitrary matching sensor, so at most one instruction sensor is
        // applied to a lambda, even if several match.
        return instructionSensors
                .stream()
                .filter(group -> group.matchClass(clazzOwner))
                .flatMap(group -> group.getSensors().stream())
                .filter(s -> s.matchInstruction(clazzOwner, handle.getName(), handle.getDesc()))
                .findAny();
    }

    private List<MethodSensor> findMethodSensors(InvokeDynamicInsnNode node, Type samMethodType) {
        // The return type of the invokedynamic descriptor is the functional interface the lambda
        // implements, and its argument types are the captured values.
        Type dynamicMethodType = Type.getType(node.desc);
        String lambdaClassName = dynamicMethodType.getReturnType().getClassName();

        Class<?> clazzLambda;
        try {
            clazzLambda = Class.forName(lambdaClassName, false, classLoader);
        } catch (ClassNotFoundException cnfe) {
            logger.info("skip unknown NameAndType: type={} name={}, {}", node.desc, node.name, cnfe.toString());
            return new ArrayList<>();
        } catch (Throwable e) {
            if (warningsAsErrors || e instanceof UnsupportedClassVersionError) {
                throw e;
            }

            logger.info("skip unknown NameAndType: type={} name={}, {}", node.desc, node.name, e.toString());
            return new ArrayList<>();
        }

        // The sensors are matched using the interface method name from the invokedynamic node and
        // the erased SAM descriptor, not the specialized one.
        return methodSensors.stream()
                .filter(group -> group.matchClass(clazzLambda))
                .flatMap(group -> group.getSensors().stream())
                .filter(sensor -> sensor.matchMethod(
                        clazzLambda,
                        node.name,
                        samMethodType.getDescriptor(),
                        true))
                .collect(Collectors.toList());
    }

    private LambdaConverterData addTrampolineMethod(
            final ClassNode classNode,
            final InvokeDynamicInsnNode node,
            final String newMethodName,
            final Handle handleMethod,
            final Type instantiatedMethodType) throws UnknownLambdaTagException {
        Type dynamicMethodType = Type.getType(node.desc);
        String lambdaClassName = dynamicMethodType.getReturnType().getClassName();
        String need2BeInstrumentedClassName = Type.getObjectType(handleMethod.getOwner()).getClassName();

        if (logger.isDebugEnabled()) {
            logger.debug("Detected lambda for method {}.{}{} . Instrument bootstrap method with method call {}.{}{}",
                    lambdaClassName,
                    node.name,
                    instantiatedMethodType.getDescriptor(),
                    need2BeInstrumentedClassName,
                    handleMethod.getName(),
                    handleMethod.getDesc());
        }

        // The captured argument types are passed so that the trampoline's parameters begin with
        // the captured values, followed by the lambda's own arguments.
        LambdaConverterData trampolineMethodData =
                Utils.extractLambdaIntoExtraMethod(newMethodName, handleMethod, instantiatedMethodType, dynamicMethodType.getArgumentTypes());
        MethodNode trampolineMethodNode = trampolineMethodData.methodNode;
        logger.debug("New method {}{} created", trampolineMethodNode.name, trampolineMethodNode.desc);

        // The new method is appended to the class node, which this call mutates; the class
        // therefore gains one method for each instrumented lambda.
        classNode.methods.add(trampolineMethodNode);

        // point the bootstrap method handle to the static trampoline method; in an interface the
        // handle must name an interface method
        Handle handle = new Handle(
                Opcodes.H_INVOKESTATIC,
                classNode.name,
                newMethodName,
                trampolineMethodNode.desc,
                (classNode.access & Opcodes.ACC_INTERFACE) != 0
        );

        // Only the implementation handle is replaced, so the SAM type and the instantiated type
        // stay the same, and the lambda still implements the same interface method.
        node.bsmArgs[1] = handle;

        return trampolineMethodData;
    }
}
