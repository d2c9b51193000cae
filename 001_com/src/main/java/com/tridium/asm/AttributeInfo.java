package com.tridium.asm;

/**
 * A class file attribute: a name and the bytes of its value.
 */
public class AttributeInfo
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Attribute whose value is the constant pool index of a string, as in
   * SourceFile.
   */
  public AttributeInfo(Assembler asm, String name, String value)
  {
    this.name = asm.cp.utf(name);
    Buffer b = new Buffer();
    // The value is the two-byte pool index of value, so attribute_length is 2.
    b.u2(asm.cp.utf(value));
    this.info = b;
  }

  /**
   * Attribute whose value is raw bytes; Synthetic has none.
   */
  public AttributeInfo(Assembler asm, String name, byte[] value)
  {
    this.name = asm.cp.utf(name);
    Buffer b = new Buffer();
    // An empty array gives an attribute of length 0; a null array throws NullPointerException.
    b.append(value, 0, value.length);
    this.info = b;
  }

  /**
   * Takes a ready name index and a finished value, as Code builds its attribute.
   */
  AttributeInfo(int name, Buffer info)
  {
    this.name = name;
    this.info = info;
  }

////////////////////////////////////////////////////////////////
// Class file
////////////////////////////////////////////////////////////////

  /**
   * Write attribute_name_index, attribute_length and the value.
   */
  void write(Buffer out)
  {
    out.u2(name);
    // attribute_length counts only the value, not the six bytes of name and length.
    out.u4(info.count);
    out.append(info);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  final int name;
  final Buffer info;
}
