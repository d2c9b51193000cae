/*
 * Holds one immutable 32-bit int as a BNumber, with a decimal string form and a four-byte binary
 * form. Both decode paths parse their input and pass it through make, so a decoded zero always
 * comes back as the shared DEFAULT. Equality and hashing use the raw int, while compareTo orders
 * against any BNumber by double value.
 */
package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * BInteger is the immutable simple wrapping a 32-bit int.
 */
public final class BInteger
  extends BNumber
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make a BInteger; zero gives DEFAULT.
   */
  public static BInteger make(int value)
  {
    // Zero reuses the shared DEFAULT; every other value gets a new instance, so compare instances
    // with equals, not ==.
    if (value == 0) return DEFAULT;
    return new BInteger(value);
  }

  /**
   * Encode an int as its decimal string.
   */
  public static String encode(int value)
  {
    return Integer.toString(value);
  }

  /**
   * Decode an int from its decimal string.
   */
  public static int decode(String s)
  {
    // Integer.parseInt accepts an optional sign; empty, non-numeric or out-of-range text such as
    // "2147483648" throws NumberFormatException.
    return Integer.parseInt(s);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BInteger(int value)
  {
    this.value = value;
  }

////////////////////////////////////////////////////////////////
// BNumber
////////////////////////////////////////////////////////////////

  public int getInt() { return value; }

  public long getLong() { return value; }

  /**
   * Widening to float can round large values; for example 16777217 becomes 16777216.0f.
   */
  public float getFloat() { return value; }

  public double getDouble() { return value; }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public boolean equals(Object obj)
  {
    if (obj instanceof BInteger) return ((BInteger)obj).value == value;
    return false;
  }

  public int hashCode()
  {
    return value;
  }

  /**
   * Order by numeric value against any BNumber.
   */
  public int compareTo(Object obj)
  {
    // Every int is exact as a double, so comparing against any BNumber works; for example 3
    // against a BFloat of 2.5 gives 1. A non-BNumber argument throws ClassCastException.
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
    // Writes four bytes, high byte first, which decode reads back with readInt.
    out.writeInt(value);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readInt());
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
      // A NumberFormatException from decode is rethrown as an IOException naming the bad text.
      throw new IOException("Invalid int: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final BInteger DEFAULT = new BInteger(0);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInteger.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final int value;

}
