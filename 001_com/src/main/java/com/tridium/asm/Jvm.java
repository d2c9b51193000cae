package com.tridium.asm;

/**
 * Type descriptors of Java classes, as written in class files.
 */
public class Jvm
{

////////////////////////////////////////////////////////////////
// Descriptors
////////////////////////////////////////////////////////////////

  /**
   * Field descriptor of a class: "I" for int, "V" for void,
   * "Ljava/lang/String;" for String, "[B" for byte[].
   */
  public static String fieldDescriptor(Class<?> c)
  {
    // Array names from getName are already descriptors with dots, e.g. "[I" or
    // "[Ljava.lang.String;".
    if (c.isArray()) return c.getName().replace('.', '/');
    if (c == int.class)     return "I";
    if (c == boolean.class) return "Z";
    if (c == long.class)    return "J";
    if (c == float.class)   return "F";
    if (c == double.class)  return "D";
    if (c == byte.class)    return "B";
    if (c == char.class)    return "C";
    if (c == short.class)   return "S";
    if (c == void.class)    return "V";
    // Any other class, e.g. java.util.List, becomes "Ljava/util/List;".
    return "L" + c.getName().replace('.', '/') + ";";
  }

  /**
   * Method descriptor of parameter classes and a return class, e.g.
   * "(Ljava/lang/String;)Ljava/lang/Class;".
   */
  public static String methodDescriptor(Class<?>[] params, Class<?> ret)
  {
    StringBuilder s = new StringBuilder("(");
    for (Class<?> p : params) s.append(fieldDescriptor(p));
    return s.append(')').append(fieldDescriptor(ret)).toString();
  }

  /**
   * Holds only static methods and is never instantiated.
   */
  private Jvm() { }
}
