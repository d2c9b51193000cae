package com.tridium.asm;

/**
 * Growable big-endian byte buffer. A compiled class file is returned in one:
 * its first count bytes are the class file, ready for defineClass.
 */
public class Buffer
{

////////////////////////////////////////////////////////////////
// Write
////////////////////////////////////////////////////////////////

  /**
   * Append one byte and return the position it was written at.
   */
  public int u1(int v)
  {
    int pos = grow(1);
    bytes[pos] = (byte)v;
    return pos;
  }

  /**
   * Append the low 16 bits of v, high byte first, and return their position;
   * negative branch offsets are written in two's complement.
   */
  public int u2(int v)
  {
    int pos = grow(2);
    // The shift and the byte casts keep only the low 16 bits; e.g. -3 is written as FF FD.
    bytes[pos]   = (byte)(v >>> 8);
    bytes[pos+1] = (byte)v;
    return pos;
  }

  /**
   * Append a 32 bit value, high byte first, and return its position.
   */
  public int u4(int v)
  {
    int pos = grow(4);
    u4(pos, v);
    return pos;
  }

  /**
   * Overwrite the four bytes at pos with v, high byte first; used to patch
   * jump offsets once their targets are known.
   */
  public void u4(int pos, int v)
  {
    // Only bytes already written can be patched: pos must leave four bytes before count.
    if (pos < 0 || pos + 4 > count) throw new IndexOutOfBoundsException("u4 at " + pos + ", count " + count);
    bytes[pos]   = (byte)(v >>> 24);
    bytes[pos+1] = (byte)(v >>> 16);
    bytes[pos+2] = (byte)(v >>> 8);
    bytes[pos+3] = (byte)v;
  }

  /**
   * Append len bytes of b from off.
   */
  void append(byte[] b, int off, int len)
  {
    int pos = grow(len);
    System.arraycopy(b, off, bytes, pos, len);
  }

  /**
   * Append the first count bytes of another buffer.
   */
  void append(Buffer b)
  {
    // Bytes past b.count are spare capacity and are not copied.
    append(b.bytes, 0, b.count);
  }

  /**
   * Reserve n bytes at the end and return where they start.
   */
  private int grow(int n)
  {
    if (count + n > bytes.length)
    {
      // Capacity doubles, or grows to exactly what is needed if that is more; e.g. 256 bytes with
      // count 250 and n 300 grows to 550.
      byte[] temp = new byte[Math.max(bytes.length * 2, count + n)];
      System.arraycopy(bytes, 0, temp, 0, count);
      bytes = temp;
    }
    int pos = count;
    count += n;
    return pos;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * Backing array; only the first count bytes are used.
   */
  public byte[] bytes = new byte[256];

  /**
   * Number of bytes written.
   */
  public int count;
}
