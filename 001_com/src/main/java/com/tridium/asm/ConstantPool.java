package com.tridium.asm;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The constant pool of the class an Assembler builds. Every method returns
 * the pool index of the requested constant, adding it on first use; asking
 * again for an equal constant returns the same index.
 */
public class ConstantPool
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  ConstantPool()
  {
    // index 0 is never a valid constant
    entries.add(null);
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * CONSTANT_Utf8 holding s.
   */
  public int utf(String s)
  {
    // Utf8 entries are keyed by their text alone.
    return add(UTF8, 0, 0, s);
  }

  /**
   * CONSTANT_Class by internal name, e.g. "java/lang/String", or array
   * descriptor, e.g. "[Ljava/lang/String;".
   */
  public int cls(String name)
  {
    return add(CLASS, utf(name), 0, null);
  }

  /**
   * CONSTANT_Class for a Java class or array class.
   */
  public int cls(Class<?> c)
  {
    if (c.isPrimitive()) throw new IllegalArgumentException("Primitive has no class constant: " + c);
    // getName of an array class is already descriptor form with dots, e.g. "[Ljava.lang.String;",
    // which is what a Class constant for an array takes.
    return cls(c.getName().replace('.', '/'));
  }

  /**
   * CONSTANT_String holding s, the operand of ldc.
   */
  public int string(String s)
  {
    return add(STRING, utf(s), 0, null);
  }

  /**
   * CONSTANT_NameAndType from a utf name index and a descriptor.
   */
  public int nt(int name, String type)
  {
    return add(NAME_AND_TYPE, name, utf(type), null);
  }

  /**
   * CONSTANT_NameAndType from a name and a descriptor.
   */
  public int nt(String name, String type)
  {
    return nt(utf(name), type);
  }

  /**
   * CONSTANT_Methodref of a class index and a name-and-type index.
   */
  public int method(int cls, int nt)
  {
    return add(METHOD, cls, nt, null);
  }

  /**
   * CONSTANT_Methodref of a class index, utf name index and descriptor.
   */
  public int method(int cls, int name, String type)
  {
    return method(cls, nt(name, type));
  }

  /**
   * CONSTANT_Methodref of a class index, name and descriptor.
   */
  public int method(int cls, String name, String type)
  {
    return method(cls, nt(name, type));
  }

  /**
   * CONSTANT_InterfaceMethodref of a class index and a name-and-type index,
   * the operand of invokeinterface.
   */
  public int iface(int cls, int nt)
  {
    return add(IFACE_METHOD, cls, nt, null);
  }

  /**
   * CONSTANT_Fieldref of a class index, utf name index and descriptor.
   */
  public int field(int cls, int name, String type)
  {
    return add(FIELD, cls, nt(name, type), null);
  }

  /**
   * CONSTANT_Fieldref of a field declared by the class being assembled.
   */
  public int field(FieldInfo f)
  {
    // f.name and f.type are already Utf8 indices, so this finds the same NameAndType entry
    // nt(name, type) would.
    return add(FIELD, f.asm.thisClass, add(NAME_AND_TYPE, f.name, f.type, null), null);
  }

////////////////////////////////////////////////////////////////
// Class file
////////////////////////////////////////////////////////////////

  /**
   * Descriptor of the field or method a Fieldref, Methodref or
   * InterfaceMethodref names.
   */
  String refType(int ref)
  {
    Entry e = entry(ref);
    if (e.tag != FIELD && e.tag != METHOD && e.tag != IFACE_METHOD)
      throw new IllegalArgumentException("Not a member ref: #" + ref);
    // e.b is the NameAndType index, whose b is the Utf8 index of the descriptor.
    return entry(entry(e.b).b).s;
  }

  /**
   * Write constant_pool_count and the pool entries.
   */
  void write(Buffer out)
  {
    // The count is one more than the last index, which equals the list size because slot 0 holds
    // null.
    out.u2(entries.size());
    for (int i=1; i<entries.size(); ++i)
    {
      Entry e = entries.get(i);
      out.u1(e.tag);
      if (e.tag == UTF8) writeUtf(out, e.s);
      else if (e.tag == CLASS || e.tag == STRING) out.u2(e.a);
      else { out.u2(e.a); out.u2(e.b); }
    }
  }

  /**
   * Write s as u2 length and modified UTF-8 bytes.
   */
  private static void writeUtf(Buffer out, String s)
  {
    Buffer b = new Buffer();
    for (int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      // Char 0 falls to the two-byte form, so no zero byte is written, as modified UTF-8 requires;
      // e.g. 0xE9 becomes C3 A9.
      if (c >= 0x0001 && c <= 0x007F)
      {
        b.u1(c);
      }
      else if (c <= 0x07FF)
      {
        b.u1(0xC0 | (c >> 6));
        b.u1(0x80 | (c & 0x3F));
      }
      else
      {
        // Each half of a surrogate pair is encoded on its own in three bytes, so a supplementary
        // character takes six.
        b.u1(0xE0 | (c >> 12));
        b.u1(0x80 | ((c >> 6) & 0x3F));
        b.u1(0x80 | (c & 0x3F));
      }
    }
    // The length prefix is u2, so it is the encoded bytes, not the chars, that may not pass 65535.
    if (b.count > 0xFFFF) throw new IllegalArgumentException("Constant string too long");
    out.u2(b.count);
    out.append(b);
  }

  private Entry entry(int index)
  {
    if (index <= 0 || index >= entries.size()) throw new IllegalArgumentException("Bad constant pool index: " + index);
    return entries.get(index);
  }

  private int add(int tag, int a, int b, String s)
  {
    // Utf8 keys start with "U" and the others with a digit, so a string never matches a tag, index
    // and index key.
    String key = tag == UTF8 ? "U" + s : tag + ":" + a + ":" + b;
    Integer index = lookup.get(key);
    if (index != null) return index;
    // With slot 0 counted, 0xFFFF entries give the largest count a u2 holds, 65535.
    if (entries.size() > 0xFFFE) throw new IllegalStateException("Constant pool full");
    Entry e = new Entry();
    e.tag = tag;
    e.a = a;
    e.b = b;
    e.s = s;
    entries.add(e);
    lookup.put(key, entries.size() - 1);
    return entries.size() - 1;
  }

  /**
   * Utf8 uses only s; Class and String use only a; the ref and NameAndType tags use a and b.
   */
  private static class Entry
  {
    int tag;
    int a;
    int b;
    String s;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  // constant pool tags
  private static final int UTF8          = 1;
  private static final int CLASS         = 7;
  private static final int STRING        = 8;
  private static final int FIELD         = 9;
  private static final int METHOD        = 10;
  private static final int IFACE_METHOD  = 11;
  private static final int NAME_AND_TYPE = 12;

  private final ArrayList<Entry> entries = new ArrayList<>();
  private final HashMap<String, Integer> lookup = new HashMap<>();
}
