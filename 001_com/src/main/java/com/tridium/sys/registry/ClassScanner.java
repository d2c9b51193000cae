/*
 * Pulls the class name, super class, interface names and access flags out of a class file's bytes,
 * and notes whether any UTF-8 constant is exactly "loadType", without defining the class. scan
 * reads the header and the whole constant pool, storing only class entries and UTF-8 bytes, then
 * resolves the three class references through those two tables. readCpInfo consumes one pool entry
 * at a time and skip discards the bytes of the entries that are not kept, so the stream stays
 * aligned for the fields that follow the pool. The public fields hold the results once scan
 * returns.
 */
package com.tridium.sys.registry;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.nre.util.ByteBuffer;

////////////////////////////////////////////////////////////////
// ClassScanner
////////////////////////////////////////////////////////////////

/**
 * ClassScanner reads the constant pool of a class file to find
 * its class name, super class and interfaces, and whether it
 * references "loadType", without loading it as a Class object.
 */
public class ClassScanner
{

////////////////////////////////////////////////////////////////
// Scan
////////////////////////////////////////////////////////////////

  public void scan(InputStream in)
    throws IOException
  {
    // The try-with-resources closes the wrapping streams, and so also the caller's stream, whether
    // scan returns or throws.
    try (DataInputStream din = new DataInputStream(new BufferedInputStream(in)))
    {
      int magic = din.readInt();
      int minorVersion = din.readUnsignedShort();
      int majorVersion = din.readUnsignedShort();
      int cpSize = din.readUnsignedShort();
      // The versions and pool size have already been read by the time the magic is checked, so a
      // bad file fails here before any pool entry is parsed.
      if (magic != 0xCAFEBABE) throw new IOException("Invalid magic");

      // Both tables are indexed by constant pool index, which starts at 1, so slot 0 is never
      // filled.
      cpClass = new int[cpSize];
      cpUtf = new byte[cpSize][];
      // When readCpInfo returns true the extra i++ skips the unused second slot of a long or
      // double; for example, a Long at index 5 means the next entry read is index 7.
      for(int i = 1; i < cpSize; ++i)
      {
        // long and double entries take two constant pool slots
        if(readCpInfo(din, i))
          i++;
      }

      modifiers  = din.readUnsignedShort();
      thisClass  = toClass(din.readUnsignedShort());
      superClass = toClass(din.readUnsignedShort());

      int interfacesSize = din.readUnsignedShort();
      if (interfacesSize == 0)
        interfaces = noInterfaces;
      else
      {
        interfaces = new String[interfacesSize];
        for(int j = 0; j < interfacesSize; ++j)
          interfaces[j] = toClass(din.readUnsignedShort());
      }

    }
  }

  /**
   * Reads the tag byte, then either stores the entry's payload at index i or skips exactly its
   * payload size. It returns true only for the two 8-byte kinds.
   */
  private boolean readCpInfo(DataInputStream din, int i)
    throws IOException
  {
    int tag = din.readUnsignedByte();
    switch(tag)
    {
      case CONSTANT_Utf8:
      {
        // A Utf8 length is an unsigned 16-bit byte count, not a character count. The raw modified
        // UTF-8 bytes are kept undecoded until toClass needs them.
        int need = din.readUnsignedShort();
        byte[] bytes = new byte[need];
        din.readFully(bytes, 0, need);
        cpUtf[i] = bytes;
        checkLoadType(bytes);
        return false;
      }
      case CONSTANT_Integer:            skip(din, 4); return false;
      case CONSTANT_Float:              skip(din, 4); return false;
      case CONSTANT_Long:               skip(din, 8); return true;
      case CONSTANT_Double:             skip(din, 8); return true;
      // A Class entry holds only the pool index of its name's Utf8 entry, which is resolved later
      // in toClass.
      case CONSTANT_Class:              cpClass[i] = din.readUnsignedShort(); return false;
      case CONSTANT_String:             skip(din, 2); return false;
      case CONSTANT_Fieldref:           skip(din, 4); return false;
      case CONSTANT_Methodref:          skip(din, 4); return false;
      case CONSTANT_InterfaceMethodref: skip(din, 4); return false;
      case CONSTANT_NameAndType:        skip(din, 4); return false;
      case CONSTANT_MethodHandle:       skip(din, 3); return false;
      case CONSTANT_MethodType:         skip(din, 2); return false;
      case CONSTANT_InvokeDynamic:      skip(din, 4); return false;
      // Any tag not listed above throws, which ends the scan.
      default:                          throw new IOException("Invalid cp tag 0x" + Integer.toHexString(tag));
    }
  }

  /**
   * InputStream.skip may skip fewer bytes than asked, or none at all. When it returns 0, reading a
   * single byte tells end of stream apart from a stalled skip.
   */
  private static void skip(InputStream in, int count)
    throws IOException
  {
    for(int i = 0; i < count; )
    {
      long n = in.skip(count-i);
      if (n > 0) i += n;
      else if (in.read() < 0) throw new EOFException();
      else i++;
    }
  }

  /**
   * Adds the 2-byte length prefix that readUTF expects, so the modified UTF-8 name is decoded; for
   * example, 16 bytes of "java/lang/Object" become a 20-byte buffer that reads back as
   * "java.lang.Object".
   */
  private String toClass(int index)
    throws IOException
  {
    byte[] utf = cpUtf[cpClass[index]];
    ByteBuffer buf = new ByteBuffer(utf.length+4);
    buf.writeShort(utf.length);
    buf.write(utf, 0, utf.length);
    return buf.readUTF().replace('/', '.');
  }

////////////////////////////////////////////////////////////////
// LoadType
////////////////////////////////////////////////////////////////

  private void checkLoadType(byte[] bytes)
  {
    // Once a match is found, later entries are not compared.
    if (hasLoadType) return;
    // The length check comes first, so indexes 0 to 7 below are in bounds; the byte tests then
    // amount to an exact match against loadType.
    if (bytes.length != loadType.length()) return;

    hasLoadType = bytes[0] == 'l' &&
                  bytes[1] == 'o' &&
                  bytes[2] == 'a' &&
                  bytes[3] == 'd' &&
                  bytes[4] == 'T' &&
                  bytes[5] == 'y' &&
                  bytes[6] == 'p' &&
                  bytes[7] == 'e';
  }
  private static final String loadType = "loadType";

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public int modifiers;
  public String thisClass;
  public String superClass;
  public String[] interfaces;
  /**
   * Set by checkLoadType as UTF-8 pool entries are read during scan.
   */
  public boolean hasLoadType;

  /**
   * Maps a pool index to the index of its name's Utf8 entry, or 0 when the entry is not a Class.
   */
  private int[] cpClass;
  /**
   * Raw bytes of each Utf8 entry by pool index; null for every other kind.
   */
  private byte[][] cpUtf;

  private static final String[] noInterfaces = new String[0];

  /**
   * These tag values are those defined by the JVM class file format.
   */
  private static final int CONSTANT_Utf8               = 0x01;
  private static final int CONSTANT_Integer            = 0x03;
  private static final int CONSTANT_Float              = 0x04;
  private static final int CONSTANT_Long               = 0x05;
  private static final int CONSTANT_Double             = 0x06;
  private static final int CONSTANT_Class              = 0x07;
  private static final int CONSTANT_String             = 0x08;
  private static final int CONSTANT_Fieldref           = 0x09;
  private static final int CONSTANT_Methodref          = 0x0A;
  private static final int CONSTANT_InterfaceMethodref = 0x0B;
  private static final int CONSTANT_NameAndType        = 0x0C;
  private static final int CONSTANT_MethodHandle       = 0x0F;
  private static final int CONSTANT_MethodType         = 0x10;
  private static final int CONSTANT_InvokeDynamic      = 0x12;

}
