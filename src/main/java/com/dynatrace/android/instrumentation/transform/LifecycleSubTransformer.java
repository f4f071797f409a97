/*
 * For each sensor group matching the class, looks up each sensor's method among the declared
 * methods by name and descriptor, adds a super-calling method when it is absent, and then lets the
 * sensor change it. Declared native methods are rejected or logged depending on warningsAsErrors,
 * and declared methods that the exclusion manager filters are left alone.
 */
package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.UnsupportedByteCodeException;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies mandatory method sensors: a matching class that does not declare the sensor's method
 * gets one that calls the super implementation, and the sensor then changes it like a declared
 * one.
 */
public class LifecycleSubTransformer implements SubTransformer {

    private static final Logger logger = LoggerFactory.getLogger("LifecycleSubTransformer");

    private final String name;
    private final List<SensorGroup<MandatoryMethodSensor>> methodSensors;
    private final boolean warningsAsErrors;

    public LifecycleSubTransformer(String name, List<SensorGroup<MandatoryMethodSensor>> methodSensors, boolean warningsAsErrors) {
        this.name = name;
        this.methodSensors = methodSensors;
        this.warningsAsErrors = warningsAsErrors;
    }

    @Override
    public boolean transform(ClassNode classNode, Class<?> clazz, ExclusionManager exclusionManager) {
        // Groups match against the loaded class, so a class that can't be loaded is left
        // unchanged.
        if (clazz == null) {
            return false;
        }
        String className = Type.getObjectType(classNode.name).getClassName();
        boolean changed = false;
        // Sensors of several matching groups can each change or add a method in the same class.
        for (SensorGroup<MandatoryMethodSensor> group : methodSensors) {
            if (!group.matchClass(clazz)) {
                continue;
            }
            for (MandatoryMethodSensor sensor : group.getSensors()) {
                Method method = sensor.getMethod();
                String desc = Type.getMethodDescriptor(method);
                // Only methods that this class itself declares are searched; an inherited
                // implementation counts as absent.
                MethodNode methodNode = classNode.methods.stream()
                        .filter(m -> m.name.equals(method.getName()) && m.desc.equals(desc))
                        .findFirst()
                        .orElse(null);
                if (methodNode == null) {
                    logger.debug("{}: add method {}{} to {}", name, method.getName(), desc, className);
                    // An added method skips the native and exclusion checks below and goes
                    // straight to the sensor.
                    methodNode = Utils.generateSyntheticMethod(classNode.superName, method, method.getName(), true);
                    classNode.methods.add(methodNode);
                } else if ((methodNode.access & Opcodes.ACC_NATIVE) != 0) {
                    String msg = "unable to instrument native method " + className + "#" + method.getName() + desc;
                    if (warningsAsErrors) {
                        throw new UnsupportedByteCodeException(msg);
                    }
                    logger.info(msg);
                    continue;
                } else if (exclusionManager.filterMethod(className, methodNode.name, methodNode.desc)) {
                    continue;
                }
                // Parameters start at slot 1, behind this, so the sensor's method is treated as an
                // instance method.
                sensor.transformMethod(methodNode, 1);
                changed = true;
            }
        }
        return changed;
    }
}
