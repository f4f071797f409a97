/*
 * Decides whether classes, methods and call sites are left out of instrumentation by testing names
 * against class-level and method-level filters. A set of always-included class names overrides
 * every match. filterClass and filterMethod record each exclusion they make in a sorted report,
 * while filterInvokeInstruction only answers and records nothing. Filter lists can grow after
 * construction, so later calls see filters added through addClassFilter or addClassFileFilter.
 */
package com.dynatrace.android.instrumentation.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExclusionManager {

    private static final Logger logger = LoggerFactory.getLogger("ExclusionManager");

    /**
     * Names here win over any filter match, compared against the exact class name string passed
     * in.
     */
    private final Set<String> alwaysIncludeClasses = new HashSet<>();
    private List<MethodLevelFilter> methodFilter;
    private List<ClassLevelFilter> classFilter;
    private List<ClassLevelFilter> classFileFilter;

    private Set<String> exclusionReport;

    /**
     * The classFilter list is kept, not copied, so addClassFilter adds into the caller's list, and
     * that list must support addAll.
     */
    public ExclusionManager(List<ClassLevelFilter> classFilter, List<MethodLevelFilter> methodFilter) {
        this.classFilter = classFilter;
        this.methodFilter = methodFilter;
        classFileFilter = new ArrayList<>();
        // The TreeSet keeps report entries sorted and drops duplicates, so excluding the same
        // class twice leaves one "class: ..." entry.
        exclusionReport = new TreeSet<>();
    }

    public void addMandatoryClasses(List<String> mandatoryClasses) {
        alwaysIncludeClasses.addAll(mandatoryClasses);
    }

    public void addClassFilter(List<ClassLevelFilter> excludeClasses) {
        classFilter.addAll(excludeClasses);
    }

    public void addClassFileFilter(List<ClassLevelFilter> excludeClasses) {
        classFileFilter.addAll(excludeClasses);
    }

    public boolean filterClass(String className) {

        // Class-file filters are tried before the general class filters, and the first match ends
        // the search.
        Optional<ClassLevelFilter> result = Stream.concat(classFileFilter.stream(),
                classFilter.stream()).filter(filter -> filter.filter(className)
        ).findFirst();
        if (result.isPresent() && !alwaysIncludeClasses.contains(className)) {
            logExclusion("class", className);
            return true;
        }
        return false;
    }

    public boolean filterMethod(String className, String methodName, String methodDescription) {
        for (MethodLevelFilter excludeFilter : methodFilter) {
            if (excludeFilter.filter(className, methodName, methodDescription)) {
                // For an always-included class a matching method filter is ignored, and the
                // remaining filters are not tried.
                if (alwaysIncludeClasses.contains(className)) {
                    return false;
                }
                logExclusion("method", className + "#" + methodName + methodDescription);
                return true;
            }
        }
        return false;
    }

    public boolean filterInvokeInstruction(String className, String methodName,
                                           String methodDescription) {
        boolean shouldExclude = false;
        // Only classFilter is consulted here, not classFileFilter; the method filters are tried
        // only when no class filter matched.
        for (ClassLevelFilter filter : classFilter) {
            if (filter.filter(className)) {
                shouldExclude = true;
                break;
            }
        }
        if (!shouldExclude) {
            for (MethodLevelFilter excludeFilter : methodFilter) {
                if (excludeFilter.filter(className, methodName, methodDescription)) {
                    shouldExclude = true;
                    break;
                }
            }
        }

        return shouldExclude && !alwaysIncludeClasses.contains(className);
    }

    private void logExclusion(String type, String name) {
        logger.debug("excluded {} from instrumentation", name);
        // Example: excluding method run with descriptor ()V in class a.B adds "method:
        // a.B#run()V", while the debug log line leaves out the type.
        exclusionReport.add(type + ": " + name);
    }

    /**
     * Returns the live set, so entries added later show up in it.
     */
    public Set<String> getExclusionReport() {
        return exclusionReport;
    }
}
