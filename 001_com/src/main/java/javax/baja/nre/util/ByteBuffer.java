package javax.baja.nre.util;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Arrays;

/**
 * ByteBuffer is a growable in-memory byte buffer that can be written
 * as a DataOutput and read back as a DataInput, in the big-endian
 * formats those interfaces define.
 * <p>
 * Writes append at the end of the buffer, and reads consume bytes from
 * a separate read position that starts at zero; so bytes written can be
 * read back in the same order. It is not synchronized.
 */
public class ByteBuffer
  implements DataInput, DataOutput
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make an empty buffer with a default capacity.
   */
  public ByteBuffer()
  {
    this(DEFAULT_CAPACITY);
  }

  /**
   * Make an empty buffer with room for capacity bytes before it must
   * grow.
   */
  public ByteBuffer(int capacity)
  {
    // A zero or negative capacity gets a one-byte array rather than an exception.
    this.bytes = new byte[Math.max(capacity, 1)];
  }

  /**
   * Make a buffer holding all of the given bytes, ready to be read.
   * The array is used directly, not copied.
   */
  public ByteBuffer(byte[] bytes)
  {
    this(bytes, bytes.length);
  }

  /**
   * Make a buffer holding the first length bytes of the given array,
   * ready to be read. The array is used directly, not copied.
   */
  public ByteBuffer(byte[] bytes, int length)
  {
    // The caller's array is shared: while it has room, later writes land in it after length, and
    // once the buffer grows they go to a new copy instead.
    if (length < 0 || length > bytes.length) throw new IndexOutOfBoundsException("length " + length);
    this.bytes = bytes;
    this.count = length;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the internal array. Only the first getLength() bytes are valid,
   * and the array is replaced when the buffer grows.
   */
  public byte[] getBytes()
  {
    return bytes;
  }

  /**
   * Get the number of bytes written to the buffer.
   */
  public int getLength()
  {
    return count;
  }

  /**
   * Get a copy of the bytes written, sized to getLength().
   */
  public byte[] toByteArray()
  {
    return Arrays.copyOf(bytes, count);
  }

  /**
   * Empty the buffer and move the read position back to zero; the
   * capacity is kept.
   */
  public void reset()
  {
    count = 0;
    pos = 0;
  }

  /**
   * Write all the bytes of this buffer to out.
   */
  public void writeTo(DataOutput out)
    throws IOException
  {
    out.write(bytes, 0, count);
  }

  /**
   * Get an output stream whose writes append to this buffer.
   */
  public OutputStream getOutputStream()
  {
    return new OutputStream()
    {
      public void write(int b) { ByteBuffer.this.write(b); }
      // OutputStream.write(byte[]) calls this three-argument form, so whole arrays are appended in
      // one copy too.
      public void write(byte[] b, int off, int len) { ByteBuffer.this.write(b, off, len); }
    };
  }

////////////////////////////////////////////////////////////////
// DataOutput
////////////////////////////////////////////////////////////////

  /**
   * Append the low eight bits of b.
   */
  public void write(int b)
  {
    ensureCapacity(count + 1);
    // The cast keeps only the low eight bits, so 0x1ff appends 0xff.
    bytes[count++] = (byte)b;
  }

  /**
   * Append all of b.
   */
  public void write(byte[] b)
  {
    write(b, 0, b.length);
  }

  /**
   * Append len bytes of b starting at off.
   */
  public void write(byte[] b, int off, int len)
  {
    // The range is checked before growing, so a bad range leaves the buffer unchanged.
    if (off < 0 || len < 0 || off + len > b.length) throw new IndexOutOfBoundsException();
    ensureCapacity(count + len);
    System.arraycopy(b, off, bytes, count, len);
    count += len;
  }

  /**
   * Append a boolean as one byte, 1 for true and 0 for false.
   */
  public void writeBoolean(boolean v)
  {
    write(v ? 1 : 0);
  }

  /**
   * Append the low eight bits of v.
   */
  public void writeByte(int v)
  {
    write(v);
  }

  /**
   * Append the low sixteen bits of v, high byte first.
   */
  public void writeShort(int v)
  {
    ensureCapacity(count + 2);
    // Only the low sixteen bits are kept: 0x1234 appends 0x12 then 0x34.
    bytes[count++] = (byte)(v >>> 8);
    bytes[count++] = (byte)v;
  }

  /**
   * Append a char as two bytes, high byte first.
   */
  public void writeChar(int v)
  {
    writeShort(v);
  }

  /**
   * Append an int as four bytes, high byte first.
   */
  public void writeInt(int v)
  {
    ensureCapacity(count + 4);
    bytes[count++] = (byte)(v >>> 24);
    bytes[count++] = (byte)(v >>> 16);
    bytes[count++] = (byte)(v >>> 8);
    bytes[count++] = (byte)v;
  }

  /**
   * Append a long as eight bytes, high byte first.
   */
  public void writeLong(long v)
  {
    // High half first keeps the whole long big-endian: 0x0102030405060708L appends 01 through 08.
    writeInt((int)(v >>> 32));
    writeInt((int)v);
  }

  /**
   * Append a float as the four bytes of its IEEE 754 bits.
   */
  public void writeFloat(float v)
  {
    writeInt(Float.floatToIntBits(v));
  }

  /**
   * Append a double as the eight bytes of its IEEE 754 bits.
   */
  public void writeDouble(double v)
  {
    writeLong(Double.doubleToLongBits(v));
  }

  /**
   * Append the low byte of each char of s.
   */
  public void writeBytes(String s)
  {
    int n = s.length();
    ensureCapacity(count + n);
    for (int i=0; i<n; ++i) bytes[count++] = (byte)s.charAt(i);
  }

  /**
   * Append each char of s as two bytes, high byte first.
   */
  public void writeChars(String s)
  {
    int n = s.length();
    for (int i=0; i<n; ++i) writeChar(s.charAt(i));
  }

  /**
   * Append s as a two-byte length followed by its modified UTF-8 bytes,
   * as DataOutput defines.
   *
   * @throws UTFDataFormatException if the encoding is longer than
   *   65535 bytes.
   */
  public void writeUTF(String s)
    throws IOException
  {
    int n = s.length();
    int utfLen = 0;
    for (int i=0; i<n; ++i)
    {
      char c = s.charAt(i);
      // Char 0 falls outside the one-byte range, so it takes two bytes (0xc0 0x80) and the
      // encoding never holds a zero byte. Each surrogate half is encoded alone, in three bytes.
      if (c >= 0x0001 && c <= 0x007f) utfLen += 1;
      else if (c > 0x07ff) utfLen += 3;
      else utfLen += 2;
    }
    // The length is counted before anything is written, so a string that is too long leaves the
    // buffer unchanged; 65535 is the most the two-byte prefix can hold.
    if (utfLen > 65535) throw new UTFDataFormatException("encoded string too long: " + utfLen + " bytes");

    // Growing once up front means writeShort and the per-char writes below never reallocate.
    ensureCapacity(count + 2 + utfLen);
    writeShort(utfLen);
    for (int i=0; i<n; ++i)
    {
      char c = s.charAt(i);
      if (c >= 0x0001 && c <= 0x007f)
      {
        bytes[count++] = (byte)c;
      }
      else if (c > 0x07ff)
      {
        bytes[count++] = (byte)(0xe0 | ((c >> 12) & 0x0f));
        bytes[count++] = (byte)(0x80 | ((c >> 6) & 0x3f));
        bytes[count++] = (byte)(0x80 | (c & 0x3f));
      }
      else
      {
        bytes[count++] = (byte)(0xc0 | ((c >> 6) & 0x1f));
        bytes[count++] = (byte)(0x80 | (c & 0x3f));
      }
    }
  }

////////////////////////////////////////////////////////////////
// DataInput
////////////////////////////////////////////////////////////////

  /**
   * Read b.length bytes into b.
   *
   * @throws EOFException if fewer bytes remain.
   */
  public void readFully(byte[] b)
    throws IOException
  {
    readFully(b, 0, b.length);
  }

  /**
   * Read len bytes into b starting at off.
   *
   * @throws EOFException if fewer bytes remain.
   */
  public void readFully(byte[] b, int off, int len)
    throws IOException
  {
    if (off < 0 || len < 0 || off + len > b.length) throw new IndexOutOfBoundsException();
    // All or nothing: when too few bytes remain, nothing is copied and the read position stays
    // put.
    require(len);
    System.arraycopy(bytes, pos, b, off, len);
    pos += len;
  }

  /**
   * Skip up to n bytes and return how many were skipped.
   */
  public int skipBytes(int n)
  {
    // Clamped at both ends, so a negative n skips nothing and the read position never passes the
    // end.
    int skip = Math.max(0, Math.min(n, count - pos));
    pos += skip;
    return skip;
  }

  /**
   * Read one byte as a boolean, true if it is not zero.
   */
  public boolean readBoolean()
    throws IOException
  {
    return readByte() != 0;
  }

  /**
   * Read one signed byte.
   */
  public byte readByte()
    throws IOException
  {
    require(1);
    return bytes[pos++];
  }

  /**
   * Read one byte as a value 0 to 255.
   */
  public int readUnsignedByte()
    throws IOException
  {
    // The mask undoes sign extension, so the byte 0xff reads as 255, not -1.
    return readByte() & 0xff;
  }

  /**
   * Read two bytes, high byte first, as a signed short.
   */
  public short readShort()
    throws IOException
  {
    // The cast restores the sign, so 0xffff reads as -1.
    return (short)readUnsignedShort();
  }

  /**
   * Read two bytes, high byte first, as a value 0 to 65535.
   */
  public int readUnsignedShort()
    throws IOException
  {
    require(2);
    int v = ((bytes[pos] & 0xff) << 8) | (bytes[pos+1] & 0xff);
    pos += 2;
    return v;
  }

  /**
   * Read two bytes, high byte first, as a char.
   */
  public char readChar()
    throws IOException
  {
    return (char)readUnsignedShort();
  }

  /**
   * Read four bytes, high byte first, as an int.
   */
  public int readInt()
    throws IOException
  {
    require(4);
    int v = ((bytes[pos] & 0xff) << 24) | ((bytes[pos+1] & 0xff) << 16) |
            ((bytes[pos+2] & 0xff) << 8) | (bytes[pos+3] & 0xff);
    pos += 4;
    return v;
  }

  /**
   * Read eight bytes, high byte first, as a long.
   */
  public long readLong()
    throws IOException
  {
    long hi = readInt();
    // Masking keeps the sign of the low half out of the high half: bytes 00 00 00 01 ff ff ff ff
    // give 0x1ffffffffL, where an unmasked low half of -1 would give -1.
    long lo = readInt() & 0xffffffffL;
    return (hi << 32) | lo;
  }

  /**
   * Read four bytes as the IEEE 754 bits of a float.
   */
  public float readFloat()
    throws IOException
  {
    return Float.intBitsToFloat(readInt());
  }

  /**
   * Read eight bytes as the IEEE 754 bits of a double.
   */
  public double readDouble()
    throws IOException
  {
    return Double.longBitsToDouble(readLong());
  }

  /**
   * Read bytes up to the next "\n", "\r" or "\r\n", or the end of the
   * buffer, each byte taken as one char. The line end is consumed but
   * not returned. Return null if no bytes remain.
   */
  public String readLine()
  {
    if (pos >= count) return null;
    StringBuilder s = new StringBuilder();
    while (pos < count)
    {
      // Each byte becomes the char of the same value, so bytes above 0x7f read as Latin-1
      // characters.
      int c = bytes[pos++] & 0xff;
      if (c == '\n') break;
      if (c == '\r')
      {
        // "\r\n" is consumed as one line end, and a lone "\r" also ends the line. An empty line
        // returns "", and null comes only at the end of the buffer.
        if (pos < count && bytes[pos] == '\n') ++pos;
        break;
      }
      s.append((char)c);
    }
    return s.toString();
  }

  /**
   * Read a string written by writeUTF: a two-byte length followed by
   * modified UTF-8 bytes.
   *
   * @throws EOFException if fewer bytes remain than the length says.
   * @throws UTFDataFormatException if the bytes are not valid.
   */
  public String readUTF()
    throws IOException
  {
    // DataInputStream.readUTF reads through this buffer's own readUnsignedShort and readFully, so
    // the read position advances past the string.
    return DataInputStream.readUTF(this);
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private void require(int n)
    throws EOFException
  {
    // Written as a difference so that a large n cannot overflow pos + n.
    if (count - pos < n) throw new EOFException();
  }

  private void ensureCapacity(int needed)
  {
    // Doubling keeps repeated appends cheap, and a write larger than that grows to exactly what it
    // needs: 60 bytes held in 64 plus a 200-byte write gives 260.
    if (needed > bytes.length)
      bytes = Arrays.copyOf(bytes, Math.max(needed, bytes.length * 2));
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final int DEFAULT_CAPACITY = 64;

  private byte[] bytes;
  private int count;
  /**
   * The read position never passes count, and count never passes bytes.length.
   */
  private int pos;
}
