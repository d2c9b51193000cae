/*
 * Wraps a 64-bit long as an immutable number that can be compared, printed and encoded either as
 * eight binary bytes or as a decimal string. Both decoders build their result through make, so a
 * decoded zero is the shared DEFAULT instance.
 */
package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * BLong is the immutable simple wrapping a 64-bit long.
 */
public final class BLong
  extends BNumber
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make a BLong; zero gives DEFAULT.
   */
  public static BLong make(long value)
  {
    // Zero reuses DEFAULT, so no new object is made for the default value.
    if (value == 0) return DEFAULT;
    return new BLong(value);
  }

  /**
   * Encode a long as its decimal string.
   */
  public static String encode(long value)
  {
    return Long.toString(value);
  }

  /**
   * Decode a long from its decimal string.
   */
  public static long decode(String s)
  {
    // Long.parseLong rejects text that is not decimal or does not fit, e.g. "9223372036854775808",
    // with NumberFormatException.
    return Long.parseLong(s);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BLong(long value)
  {
    this.value = value;
  }

////////////////////////////////////////////////////////////////
// BNumber
////////////////////////////////////////////////////////////////

  public int getInt() { return (int)value; }

  public long getLong() { return value; }

  /**
   * Widening to float rounds values with more than 24 significant bits, e.g. 16777217 gives
   * 16777216.0f.
   */
  public float getFloat() { return value; }

  public double getDouble() { return value; }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public boolean equals(Object obj)
  {
    if (obj instanceof BLong) return ((BLong)obj).value == value;
    return false;
  }

  public int hashCode()
  {
    // Folds the high 32 bits into the low ones, as Long.hashCode does, e.g. 1L << 32 hashes to 1.
    return (int)(value ^ (value >>> 32));
  }

  /**
   * Order by numeric value against any BNumber.
   */
  public int compareTo(Object obj)
  {
    // Two BLongs compare exactly; as doubles, 2^53 and 2^53 + 1 would compare equal.
    if (obj instanceof BLong) return Long.compare(value, ((BLong)obj).value);
    // Any other argument is cast to BNumber, so a non-number throws ClassCastException.
    return Double.compare(value, ((BNumber)obj).getDouble());
  }

  /**
   * The decimal string.
   */
  public String toString(Context cx)
  {
    return encode(value);
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    // Writes eight big-endian bytes, which decode reads back through make.
    out.writeLong(value);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readLong());
  }

  public String encodeToString()
  {
    return encode(value);
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      return make(decode(s));
    }
    catch (NumberFormatException e)
    {
      // Reports the parse failure as the IOException this method declares.
      throw new IOException("Invalid long: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final BLong DEFAULT = new BLong(0);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLong.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final long value;

}
