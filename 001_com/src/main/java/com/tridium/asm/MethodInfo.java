package com.tridium.asm;

/**
 * A method declared by the class an Assembler builds, with its body.
 */
public class MethodInfo
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Declare a method by the pool index of its name, its descriptor, access
   * flags and body.
   */
  public MethodInfo(Assembler asm, int name, String type, int access, Code code)
  {
    this.name   = name;
    // The descriptor text is kept beside its index because the Code attribute counts argument
    // slots from it.
    this.type   = type;
    this.typeIndex = asm.cp.utf(type);
    this.access = access;
    this.code   = code;
  }

  /**
   * Declare a method by name, descriptor, access flags and body.
   */
  public MethodInfo(Assembler asm, String name, String type, int access, Code code)
  {
    this(asm, asm.cp.utf(name), type, access, code);
  }

////////////////////////////////////////////////////////////////
// Class file
////////////////////////////////////////////////////////////////

  /**
   * Write the method_info structure with its Code attribute.
   */
  void write(Buffer out)
  {
    out.u2(access);
    out.u2(name);
    out.u2(typeIndex);
    out.u2(1);
    // The body is analysed only now, so max stack and max locals reflect the finished code; a
    // static method has no receiver slot.
    code.toAttribute(type, (access & ACC_STATIC) != 0).write(out);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final int ACC_STATIC = 0x0008;

  final int name;
  final String type;
  final int typeIndex;
  final int access;
  final Code code;
}
