package com.dynatrace.tools.android.api;

import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.filter.MethodLevelFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Classes and methods that are left out of instrumentation, given as regular expressions.
 */
public class ExcludeOptions implements Serializable {
  private final List<String> classes = new ArrayList<>();
  private final List<String> methods = new ArrayList<>();

  /**
   * Excludes every class whose binary name, such as "com.example.MainActivity", matches one of the
   * regular expressions.
   */
  public void classes(String... regexes) {
    // Appends, so repeated calls add up and duplicates are kept. With no call, getClassLevelFilter
    // returns an empty list.
    classes.addAll(Arrays.asList(regexes));
  }

  /**
   * Excludes every method whose class and method name, such as "com.example.MainActivity.onClick",
   * matches one of the regular expressions.
   */
  public void methods(String... regexes) {
    methods.addAll(Arrays.asList(regexes));
  }

  /**
   * Returns a new list on every call, since the exclusion manager adds its own filters to it.
   */
  public List<ClassLevelFilter> getClassLevelFilter() {
    List<ClassLevelFilter> filters = new ArrayList<>();
    for (String regex : classes) {
      // Patterns are compiled on every getter call, so an invalid expression throws
      // PatternSyntaxException here, not when it is added.
      Pattern pattern = Pattern.compile(regex);
      // matches() must cover the whole name, so "com.example" excludes nothing below it;
      // "com\\.example\\..*" does.
      filters.add(className -> pattern.matcher(className).matches());
    }
    return filters;
  }

  public List<MethodLevelFilter> getMethodLevelFilter() {
    List<MethodLevelFilter> filters = new ArrayList<>();
    for (String regex : methods) {
      Pattern pattern = Pattern.compile(regex);
      // Class and method are joined with "." and the description is ignored, so all overloads of a
      // method are excluded together.
      filters.add((className, methodName, methodDescription) -> pattern.matcher(className + "." + methodName).matches());
    }
    return filters;
  }
}
