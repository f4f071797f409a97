package com.dynatrace.android.instrumentation.util;

import com.dynatrace.android.instrumentation.UnknownLambdaTagException;
import com.dynatrace.android.instrumentation.shared.ResolvingClassWriter;

import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.util.CheckClassAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of useful utility functions for bytecode manipulation
 */
public class Utils {

    private static final Logger logger = LoggerFactory.getLogger("Utils");

    /**
     * Extracts a lambda expression into an extra generated method.
     *
     * @param methodName The name of the newly generated method.
     * @param lambdaExpr The method implementation of the lambda.
     * @param lambdaFunctionType the method type of the lambda representation.
     * @param context the types of all parameters of the lambda expression.
     * @return the generated method and the "actual" call to the implementation of the lambda.
     * @throws UnknownLambdaTagException when an unknown tag of the methodhandle is used.
     */
    public static LambdaConverterData extractLambdaIntoExtraMethod(String methodName, Handle lambdaExpr, Type lambdaFunctionType, Type[] context) throws UnknownLambdaTagException {

        // Captured context values come first, then the functional arguments, matching the order
        // the lambda handle expects its arguments.
        List<Type> lambdaParameters = new ArrayList<>();
        lambdaParameters.addAll(Arrays.asList(context));
        lambdaParameters.addAll(Arrays.asList(lambdaFunctionType.getArgumentTypes()));

        StringBuilder methodDescBuilder = new StringBuilder();
        methodDescBuilder.append("(");
        for (Type lambdaParameter : lambdaParameters) {
            methodDescBuilder.append(lambdaParameter.getDescriptor());
        }
        methodDescBuilder.append(")");
        methodDescBuilder.append(lambdaFunctionType.getReturnType().getDescriptor());

        // Private static synthetic method, so the captured values are passed as plain parameters
        // and no receiver is involved.
        MethodNode generatedMethod = new MethodNode(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, methodName, methodDescBuilder.toString(), null, null);

        // add the instructions
        InsnList instructions = generatedMethod.instructions;

        // if it is an unbound constructor call we create the object to be created here
        if (lambdaExpr.getTag() == Opcodes.H_NEWINVOKESPECIAL) {
            // A constructor reference needs a fresh object plus a copy: INVOKESPECIAL on the
            // constructor consumes one and the DUP is what gets returned.
            instructions.add(new TypeInsnNode(Opcodes.NEW, lambdaExpr.getOwner()));
            instructions.add(new InsnNode(Opcodes.DUP));
        }

        // Local slots start at 0 because the method is static and there is no this; long and
        // double take two slots, so (int, long, String) loads from 0, 1 and 3.
        int currentIndex = 0;
        for (Type parameterType : lambdaParameters) {
            // we load all the parameters onto the stack
            instructions.add(new VarInsnNode(parameterType.getOpcode(Opcodes.ILOAD), currentIndex));
            currentIndex += parameterType.getSize();
        }

        int opcode;
        // Field handles are rejected because the generated body can only hold a method call.
        switch (lambdaExpr.getTag()) {
            case Opcodes.H_INVOKEVIRTUAL:
                opcode = Opcodes.INVOKEVIRTUAL;
                break;
            case Opcodes.H_INVOKESTATIC:
                opcode = Opcodes.INVOKESTATIC;
                break;
            case Opcodes.H_INVOKESPECIAL:
                opcode = Opcodes.INVOKESPECIAL;
                break;
            case Opcodes.H_INVOKEINTERFACE:
                opcode = Opcodes.INVOKEINTERFACE;
                break;
            case Opcodes.H_NEWINVOKESPECIAL:
                opcode = Opcodes.INVOKESPECIAL;
                break;
            case Opcodes.H_GETFIELD:
            case Opcodes.H_GETSTATIC:
            case Opcodes.H_PUTSTATIC:
            case Opcodes.H_PUTFIELD:
            default:
                throw new UnknownLambdaTagException("Unsupported tag value " + lambdaExpr.getTag() + " in method handle");// no other are possible -> as lambda is a method call
        }

        // The call keeps the handle's own descriptor, while the return opcode below follows the
        // functional type.
        MethodInsnNode actualLambdaCall = new MethodInsnNode(opcode, lambdaExpr.getOwner(), lambdaExpr.getName(), lambdaExpr.getDesc(), lambdaExpr.isInterface());
        instructions.add(actualLambdaCall);
        instructions.add(new InsnNode(lambdaFunctionType.getReturnType().getOpcode(Opcodes.IRETURN)));

        return new LambdaConverterData(generatedMethod, actualLambdaCall);

    }



    /**
     * Generates a synthetic method that represents the super call to the method passed in.
     *
     * @param oldClassName the name of the class the method belongs to.
     * @param baseMethod   the method we want to invoke.
     * @param newName      the name of the generated method; usually unique.
     * @param invokeSuper  if true, invokes the method using invokespecial.
     * @return the generated Method.
     */
    public static MethodNode generateSyntheticMethod(String oldClassName, Method baseMethod, String newName, boolean invokeSuper) {

        // extract the parameter types from the method
        Type methodDesc = Type.getType(baseMethod);

        // The thrown exceptions are copied so the new method declares the same checked exceptions
        // as the original.
        Class<?>[] exceptions = baseMethod.getExceptionTypes();
        String[] exceptionsInternalNames = new String[exceptions.length];
        for (int i = 0; i < exceptions.length; i++) {
            exceptionsInternalNames[i] = Type.getInternalName(exceptions[i]);
        }

        //set the access (drop abstract, native and synchronized, and mark it as synthetic)
        int access = baseMethod.getModifiers() & ~(Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNCHRONIZED) | Opcodes.ACC_SYNTHETIC;

        //the new method keeps the descriptor of the original method
        String methodDescription = methodDesc.getDescriptor();


        // generating the signature may fail for some generic types; in that case no signature is used
        String newSignature =  null;
        try { //generate the new signature
            newSignature  = generateSignature(baseMethod);
            // With exceptions the signature ends in "^..." parts, which are cut off before
            // comparing it with the plain descriptor.
            int signatureEndIndex = (exceptionsInternalNames.length > 0) ? newSignature.indexOf("^") : newSignature.length();
            String descriptorLessSignature = newSignature.substring(0, signatureEndIndex);
            
            // Equal means the method has no generic information, so storing a signature would only
            // repeat the descriptor.
            if (methodDescription.equals(descriptorLessSignature)) {
                //we do not want to have the signature string generated if it is equal to the plain method description!
                newSignature = null;
            }
        }
        catch (RuntimeException e) { //we should have to swallow that error here

            // Any runtime failure, including an unsupported reflective type, leaves the method
            // without a signature rather than failing the whole generation.
            newSignature = null;

            logger.info("discard signature value for synthetic method", e);
        }

        // create the new method node
        MethodNode sm = new MethodNode(access,
                newName,
                methodDescription,
                newSignature,
                exceptionsInternalNames);

        //now generate the content
        InsnList insns = sm.instructions;

        int currentIndex = 0;
        // Reflection modifier bits have the same values as the class file access flags, so the ASM
        // constant can test them.
        boolean isStatic = ((baseMethod.getModifiers() & Opcodes.ACC_STATIC) != 0);
        if (!isStatic) {
            // Slot 0 holds this for instance methods, and the parameters start at 1.
            insns.add(new VarInsnNode(Opcodes.ALOAD, currentIndex));
            currentIndex++;
        }

        // The loop moves by each type's size so that long and double arguments take two slots.
        for (Type parameterType : methodDesc.getArgumentTypes()) {
            insns.add(new VarInsnNode(parameterType.getOpcode(Opcodes.ILOAD), currentIndex));
            currentIndex += parameterType.getSize();
        }
        // the overridden method does not need to match invocation on a super call
        boolean isPrivate = invokeSuper || (baseMethod.getModifiers() & Opcodes.ACC_PRIVATE) != 0;
        // TODO find out whether it originates from an interface to invoke the super method (need to do this recursively)
        insns.add(new MethodInsnNode(
                isStatic ? Opcodes.INVOKESTATIC : isPrivate ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL,
                oldClassName,
                baseMethod.getName(),
                methodDesc.getDescriptor(),
                false
        ));

        //add return instruction corresponding to the return value of the method.
        insns.add(new InsnNode(methodDesc.getReturnType().getOpcode(Opcodes.IRETURN)));

        return sm;
    }

    /**
     * Builds the generic signature of the given method from its reflection information.
     *
     * @param m the method
     * @return the signature of the given method.
     */
    private static String generateSignature(Method m) {

        // This builds a JVM generic signature: formal type parameters, then parameters, return
        // type and ^-prefixed throws.
        StringBuilder b = new StringBuilder();
        TypeVariable<Method>[] types = m.getTypeParameters();
        if (types.length > 0) {
            b.append("<");
            for (TypeVariable<Method> type : types) {
                b.append(type.getName());

                boolean first = true;
                // Only the first bound may be a class bound; later bounds are interface bounds and
                // need the extra ":" added by determineType.
                for (java.lang.reflect.Type bound : type.getBounds()) {
                    b.append(":");
                    b.append(determineType(bound, first));
                    first = false;
                }
            }
            b.append(">");
        }
        b.append("(");
        for (java.lang.reflect.Type parameterType : m.getGenericParameterTypes()) {
            b.append(determineType(parameterType, false));
        }
        b.append(")");
        b.append(determineType(m.getGenericReturnType(), false));

        for (java.lang.reflect.Type exceptionType : m.getGenericExceptionTypes()) {
            b.append("^");
            b.append(determineType(exceptionType, false));
        }

        return b.toString();
        // this is
        // (generic arguments)(arguments)return type generic^exception^exception^...^exception

    }

    private static String determineType(java.lang.reflect.Type generic, boolean isFormalTypeParameter) {
        if (generic instanceof TypeVariable) {
            // Type variables are written as T<name>; with toString() of a TypeVariable giving the
            // name, T gives "TT;".
            return "T" + generic + ";";
        } else if (generic instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) generic;
            Class<?> rawType = (Class<?>) pt.getRawType();
            StringBuilder b = new StringBuilder();
            // An interface as the first bound gets an empty class bound, giving
            // "T::Ljava/lang/Comparable<...>;".
            if (isFormalTypeParameter && rawType.isInterface()) {
                b.append(":");
            }
            b.append(Type.getType(rawType).getDescriptor());
            // The trailing ';' of the raw descriptor is removed so the type arguments can go in:
            // List<String> gives "Ljava/util/List<Ljava/lang/String;>;".
            b.deleteCharAt(b.length() - 1);
            b.append("<");
            for (java.lang.reflect.Type subType : pt.getActualTypeArguments()) {
                b.append(determineType(subType, false));
            }
            b.append(">;");
            
            return b.toString();
        } else if (generic instanceof Class) {
            Class<?> c = (Class<?>) generic;
            String descriptor = Type.getType(c).getDescriptor();
            if (isFormalTypeParameter && c.isInterface()) {
                return ":" + descriptor;
            }
            
            return descriptor;
        } else if (generic instanceof WildcardType) {
            WildcardType wt = (WildcardType) generic;
            java.lang.reflect.Type[] lowerbound = wt.getLowerBounds();
            // A lower bound means "? super X" and is written "-X"; it is checked first because
            // such a wildcard still reports Object as its upper bound.
            if (lowerbound.length > 0) {
                return "-" + determineType(lowerbound[0], false);
            }
            java.lang.reflect.Type[] upperbound = wt.getUpperBounds();
            // "? extends Object" and a bare "?" are both written "*".
            if (upperbound.length > 0 && upperbound[0] != Object.class) {
                return "+" + determineType(upperbound[0], false);

            }
            return "*";

        } else if (generic instanceof GenericArrayType) {
            GenericArrayType gat = (GenericArrayType) generic;
            
            return "[" + determineType(gat.getGenericComponentType(), false);
        }
	    // Any other Type implementation gets here; generateSyntheticMethod catches this exception
	    // and drops the signature.
	    throw new UnsupportedOperationException("unknown type class " + generic.getClass().getName());
    }


    /**
     * Generates a MethodInsNode that calls the given Method that way as it should be called on the stack. Makes it "hassle free". Except that you know it does and possible Verify errors if you call with a wrong interface method.
     * It does not consume the consumed argument values but add the generated instructions to the the given list implicit by return value.
     * The return type must match the given methods return type at last of the given MethodInsnNode instructions.
     *
     * @param targetMethod the method we want to call.
     * @return the generated MethodInsnNode.
     */
    public static MethodInsnNode generateMethodCall(Method targetMethod) {

        int invokeOpcode;
        boolean interfaceCall;
        // Static methods are checked first, so a static method declared on an interface still gets
        // INVOKESTATIC and a false interface flag.
        if ((targetMethod.getModifiers() & Opcodes.ACC_STATIC) != 0) {
            interfaceCall = false;
            invokeOpcode = Opcodes.INVOKESTATIC;

        } else if (targetMethod.getDeclaringClass().isInterface()) {
            interfaceCall = true;
            // it will not happen that a default method invocation is done as the declaring class is not the interface?
            invokeOpcode = Opcodes.INVOKEINTERFACE;

        } else {
            interfaceCall = false;
            // Private methods need INVOKESPECIAL because they cannot be dispatched virtually.
            invokeOpcode = ((targetMethod.getModifiers() & Opcodes.ACC_PRIVATE) != 0) ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;

        }

        return new MethodInsnNode(invokeOpcode, Type.getType(targetMethod.getDeclaringClass()).getInternalName(), targetMethod.getName(), Type.getType(targetMethod).getDescriptor(), interfaceCall);
    }

    /**
     * Generates a call to a constructor. Before this call there has to be a NEW + DUP.
     * TODO does not work for inner classes; requires additional parameter to add to stack?
     *
     * @param cs the constructor.
     * @return the method call node.
     */
    public static MethodInsnNode generateConstructorCall(Constructor cs) {
        // The receiver is the uninitialized object from NEW and DUP; the constructor's explicit
        // arguments must be pushed after them.
        return new MethodInsnNode(Opcodes.INVOKESPECIAL, Type.getType(cs.getDeclaringClass()).getInternalName(), Constants.CONSTRUCTOR_NAME, Type.getType(cs).getDescriptor(), false);
    }

    /**
     * Verifies the given class does not violate classloading rules.
     *
     * @param clazz the class to verify.
     */
    public static void verify(byte[] clazz, ClassLoader classLoader) {

        ClassReader cr = new ClassReader(clazz);

        ClassNode cn = new ClassNode();
        // The ClassNode is rebuilt with flags 0, so debug info and frames are kept for the check.
        cr.accept(cn, 0);

        // CheckClassAdapter with data-flow checks enabled reports violations by throwing; the
        // ResolvingClassWriter resolves types through the given class loader.
        cn.accept(new CheckClassAdapter(new ResolvingClassWriter(0, classLoader), true));

    }

    /**
     * Pushes the given int value to the operand stack (represented by the given list of instructions)
     *
     * @param list the instruction list representing the operand stack
     * @param value the int value going to be pushed
     */
    public static void pushValueToStack(InsnList list, int value) {
        // LDC is always used here, even for small values that would fit a shorter constant
        // instruction.
        list.add(new LdcInsnNode(value));
    }

    /**
     * Pushes the given boolean value to the operand stack (represented by the given list of instructions)
     *
     * @param list the instruction list representing the operand stack
     * @param value the boolean value going to be pushed
     */
    public static void pushValueToStack(InsnList list, boolean value) {
        list.add(new InsnNode(value ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
    }

    /**
     * Pushes the given String value to the operand stack (represented by the given list of instructions)
     *
     * @param list the instruction list representing the operand stack
     * @param value the String value going to be pushed
     */
    public static void pushValueToStack(InsnList list, String value) {
        if (value == null) {
            pushNullToStack(list);
            return;
        }

        list.add(new LdcInsnNode(value));
    }

    /**
     * Pushes the given String array to the operand stack (represented by the given list of instructions)
     *
     * @param list the instruction list representing the operand stack
     * @param values the String array going to be pushed
     */
    public static void pushValueToStack(InsnList list, String[] values) {
        if (values == null) {
            pushNullToStack(list);
            return;
        }

        // The length goes on first because ANEWARRAY reads it from the stack.
        pushValueToStack(list, values.length);
        Type arrayType = Type.getType(values.getClass());
        list.add(new TypeInsnNode(Opcodes.ANEWARRAY, arrayType.getElementType().getInternalName()));

        for (int i = 0; i < values.length; i++) {
            // DUP keeps the array reference on the stack after each AASTORE, so the finished array
            // is what remains at the end.
            list.add(new InsnNode(Opcodes.DUP));
            pushValueToStack(list, i);
            // A null element pushes ACONST_NULL, so the stored array keeps null at that index.
            pushValueToStack(list, values[i]);
            list.add(new InsnNode(Opcodes.AASTORE));
        }
    }

    /**
     * Pushes the null constant to the operand stack (represented by the given list of instructions)
     *
     * @param list the instruction list representing the operand stack
     */
    public static void pushNullToStack(InsnList list) {
        list.add(new InsnNode(Opcodes.ACONST_NULL));
    }

    /**
     * Pushes an enum to the operand stack (represented by the given list of instructions) via a GETSTATIC instruction
     *
     * @param list the instruction list representing the operand stack
     * @param enumerator the Enum constant to be pushed
     */
    public static <E extends Enum<E>> void pushEnumToStack(InsnList list, E enumerator) {
        if (enumerator == null) {
            pushNullToStack(list);
            return;
        }

        // getDeclaringClass gives the enum type itself even for a constant with its own body, as in
        // replaceGetterInstructions.
        Type type = Type.getType(enumerator.getDeclaringClass());
        list.add(new FieldInsnNode(Opcodes.GETSTATIC, type.getInternalName(), enumerator.name(), type.getDescriptor()));
    }

    /**
     * Replaces all instructions of the given instruction list, with instructions that load value to the operand stack and execute an IRETURN instruction
     *
     * @param instructions the instrcutions contained in getter methods
     * @param value the int constant that gets returned by the getter instead of the actual value
     */
    public static void replaceGetterInstructions(InsnList instructions, int value) {
        // The whole body is replaced, so the getter always returns this constant no matter what
        // code it had before.
        instructions.clear();
        pushValueToStack(instructions, value);
        instructions.add(new InsnNode(Opcodes.IRETURN));
    }

    /**
     * Replaces all instructions of the given instruction list, with instructions that load value to the operand stack and execute an xRETURN instruction
     *
     * @param instructions the instructions contained in getter methods
     * @param enumerator the enum constant that gets returned by the getter instead of the actual value
     */
    public static <E extends Enum<E>> void replaceGetterInstructions(InsnList instructions, Enum<?> enumerator) {

        instructions.clear();
        // getDeclaringClass gives the enum type itself even for a constant with its own body, so
        // the GETSTATIC owner and descriptor stay correct.
        Type type = Type.getType(enumerator.getDeclaringClass());
        instructions.add(new FieldInsnNode(Opcodes.GETSTATIC, type.getInternalName(), enumerator.name(), type.getDescriptor()));
        instructions.add(new InsnNode(Opcodes.ARETURN));
    }

    /**
     * Translates from the original enumerator (SDK) to the target enumerator (SR API).
     * It is required that both enum types have the enumerators with the same name.
     *
     * @param targetEnumerator The class of the target enumerator
     * @param valueToTranslate The value to translate
     * @param translation      A function with which you can translate the source enumerator
     * @return The new value from the target enumerator
     */
    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>>Enum<? extends Enum<?>> translateEnum(Class<?> targetEnumerator, E valueToTranslate, Function<E, String> translation) {

        if (valueToTranslate == null) {
            throw new IllegalArgumentException("The given enum value must not be null");
        }

        if (!targetEnumerator.isEnum()) {
            throw new IllegalArgumentException("Class " + targetEnumerator.getName() + " is not an Enum");
        }

        // The isEnum check above makes this unchecked cast hold.
        Class<? extends Enum<?>> castedTargetEnumClass = (Class<? extends Enum<?>>) targetEnumerator;

        String translatedName = translation.apply(valueToTranslate);

        if (translatedName == null) {
            throw new IllegalArgumentException("The given translation function did not return a value for " + valueToTranslate.name());
        }

        // Names are matched exactly; a name missing from the target enum raises
        // UnsupportedOperationException below rather than returning null.
        Optional<? extends Enum<?>> valueCounterpart = Arrays.stream(castedTargetEnumClass.getEnumConstants())
                .filter(enumValue -> enumValue.name().equals(translatedName))
                .findAny();

        if (!valueCounterpart.isPresent()) {
            throw new UnsupportedOperationException("Cannot translate enum " + valueToTranslate.getDeclaringClass().getName() + "#" + valueToTranslate.name() + " to " + targetEnumerator.getName() + "#" + translatedName);
        }

        return valueCounterpart.get();
    }

    /**
     * Replaces all instructions of the given instruction list, with instructions that load value to the operand stack and execute an xRETURN instruction
     *
     * @param instructions the instructions contained in getter methods
     * @param value the boolean constant that gets returned by the getter instead of the actual value
     */
    public static void replaceGetterInstructions(InsnList instructions, boolean value) {
        instructions.clear();
        pushValueToStack(instructions, value);
        instructions.add(new InsnNode(Opcodes.IRETURN));

    }

    /**
     * Replaces all instructions of the given instruction list, with instructions that load value to the operand stack and execute an xRETURN instruction
     *
     * @param instructions the instructions contained in getter methods
     * @param value the array of String constants that gets returned by the getter instead of the actual value
     */
    public static void replaceGetterInstructions(InsnList instructions, String[] value) {
        instructions.clear();
        // A null array makes the getter return null.
        pushValueToStack(instructions, value);
        instructions.add(new InsnNode(Opcodes.ARETURN));
    }
}
