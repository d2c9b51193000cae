package com.tridium.asm;

import java.util.ArrayList;

/**
 * Builds one class file: the class, its super class and interfaces, then
 * the fields, methods and attributes added, compiled to a Buffer that a
 * class loader can define.
 */
public class Assembler
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Start a class. Names are internal names such as "java/lang/Object";
   * interfaces may be null when there are none.
   */
  public Assembler(String thisClass, String superClass, int access, String[] interfaces)
  {
    // Resolving the names here puts this class and its super class in the pool before any member
    // constant.
    this.thisClass  = cp.cls(thisClass);
    this.superClass = cp.cls(superClass);
    this.access     = access;
    // A null interfaces array counts as none, so the count written is 0.
    this.interfaces = new int[interfaces == null ? 0 : interfaces.length];
    for (int i=0; i<this.interfaces.length; ++i)
      this.interfaces[i] = cp.cls(interfaces[i]);
  }

////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////

  /**
   * Add a field.
   */
  public void addField(FieldInfo f)
  {
    fields.add(f);
  }

  /**
   * Add a method.
   */
  public void addMethod(MethodInfo m)
  {
    methods.add(m);
  }

  /**
   * Add a class attribute, such as SourceFile or Synthetic.
   */
  public void addAttribute(AttributeInfo a)
  {
    attributes.add(a);
  }

////////////////////////////////////////////////////////////////
// Compile
////////////////////////////////////////////////////////////////

  /**
   * Write the class file. The version is 49.0, which needs no stack map
   * frames: the JVM verifies it by type inference.
   */
  public Buffer compile()
  {
    // the body first, since writing methods adds "Code" to the pool
    Buffer body = new Buffer();
    body.u2(access);
    body.u2(thisClass);
    body.u2(superClass);
    body.u2(interfaces.length);
    for (int i=0; i<interfaces.length; ++i) body.u2(interfaces[i]);
    body.u2(fields.size());
    for (FieldInfo f : fields) f.write(body);
    body.u2(methods.size());
    // Writing a method builds its Code attribute, which can add constants, so the pool is not
    // final until this loop ends.
    for (MethodInfo m : methods) m.write(body);
    body.u2(attributes.size());
    for (AttributeInfo a : attributes) a.write(body);

    Buffer out = new Buffer();
    out.u4(0xCAFEBABE);
    out.u2(0);    // minor version
    out.u2(49);   // major version
    // The pool comes first in the file but is written only after the body, so it holds every index
    // the body uses. Constants are never duplicated, so compiling again adds nothing and gives the
    // same pool.
    cp.write(out);
    out.append(body);
    return out;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * Constant pool of the class.
   */
  public final ConstantPool cp = new ConstantPool();

  /**
   * Pool index of this class.
   */
  public final int thisClass;

  /**
   * Pool index of the super class.
   */
  public final int superClass;

  private final int access;
  private final int[] interfaces;
  private final ArrayList<FieldInfo> fields = new ArrayList<>();
  private final ArrayList<MethodInfo> methods = new ArrayList<>();
  private final ArrayList<AttributeInfo> attributes = new ArrayList<>();
}
