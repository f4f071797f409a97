package com.dynatrace.tools.android.transformation;

/**
 * Turns class file paths into class names.
 */
public final class ClassNameUtil {

  private ClassNameUtil() {
  }

  /**
   * Turns a class file path relative to its class path root, with either separator, into a binary
   * class name: "com/example/Main$1.class" gives "com.example.Main$1".
   */
  public static String convertFileNameToClassName(String fileName) {
    // Only a trailing ".class" is removed. Other names keep their text and only have their
    // separators turned into dots.
    String name = fileName.endsWith(".class") ? fileName.substring(0, fileName.length() - ".class".length()) : fileName;
    return name.replace('/', '.').replace('\\', '.');
  }
}
