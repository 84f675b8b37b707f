/*
 * Holds a class name string and derives the short name after the package and any enclosing class.
 */
package com.lanvotro.common.types;

/**
 * The name of a Java class.
 */
public class ClassName {
  private final String className;

  private ClassName(String className) {
    this.className = className;
  }

  /**
   * Returns the name of the class with the given fully qualified name.
   */
  public static ClassName get(String className) {
    return new ClassName(className);
  }

  /**
   * @return the name after the package and any enclosing classes
   */
  public String getSimpleName() {
    // For a.b.Outer$Inner this keeps Outer$Inner and then Inner; when a separator is absent,
    // lastIndexOf gives -1 and the whole string stays.
    String name = className.substring(className.lastIndexOf('.') + 1);
    return name.substring(name.lastIndexOf('$') + 1);
  }
}
