package com.tridium.asm;

/**
 * A field declared by the class an Assembler builds.
 */
public class FieldInfo
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Declare a field by name, descriptor (e.g. "I" or "Ljava/lang/String;")
   * and access flags.
   */
  public FieldInfo(Assembler asm, String name, String type, int access)
  {
    // Kept so ConstantPool.field can build a Fieldref against this class.
    this.asm    = asm;
    // Name and descriptor enter the pool now, before compile writes it.
    this.name   = asm.cp.utf(name);
    this.type   = asm.cp.utf(type);
    this.access = access;
  }

////////////////////////////////////////////////////////////////
// Class file
////////////////////////////////////////////////////////////////

  /**
   * Write the field_info structure, which has no attributes.
   */
  void write(Buffer out)
  {
    out.u2(access);
    out.u2(name);
    out.u2(type);
    // attributes_count 0: no ConstantValue or other field attribute is written.
    out.u2(0);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  final Assembler asm;
  final int name;
  final int type;
  final int access;
}
