package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * BFloat is the immutable simple wrapping a 32-bit float.
 */
public final class BFloat
  extends BNumber
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make a BFloat; zero gives DEFAULT and NaN gives the shared NaN.
   */
  public static BFloat make(float value)
  {
    // Both +0 and -0 compare equal to 0, so make(-0f) answers DEFAULT (+0). No instance ever holds
    // -0.
    if (value == 0) return DEFAULT;
    // Every NaN, whatever its bit pattern, shares the one NAN instance.
    if (Float.isNaN(value)) return NAN;
    return new BFloat(value);
  }

  /**
   * Compare two floats, treating NaN as equal to NaN and +0 as
   * equal to -0.
   */
  public static boolean equals(float f1, float f2)
  {
    // == already treats +0 and -0 as equal but NaN as unequal to itself, so NaN is checked only
    // after.
    if (f1 == f2) return true;
    return Float.isNaN(f1) && Float.isNaN(f2);
  }

  /**
   * Encode a float, with the same tokens as BDouble for the
   * infinities and NaN.
   */
  public static String encode(float value)
  {
    // String.valueOf would give "Infinity" or "NaN". These tokens keep the text form the same as
    // BDouble's. decode still accepts the Java spellings through parseFloat.
    if (value == Float.POSITIVE_INFINITY) return "+inf";
    if (value == Float.NEGATIVE_INFINITY) return "-inf";
    if (Float.isNaN(value)) return "nan";
    return String.valueOf(value);
  }

  /**
   * Decode a float written by encode.
   */
  public static float decode(String s)
  {
    if (s.equals("+inf")) return Float.POSITIVE_INFINITY;
    if (s.equals("-inf")) return Float.NEGATIVE_INFINITY;
    if (s.equals("nan")) return Float.NaN;
    return Float.parseFloat(s);
  }

  /**
   * Format a float for display with the facets of the context,
   * as BDouble does.
   */
  public static String toString(float value, Context cx)
  {
    return BDouble.toString(value, cx);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BFloat(float value)
  {
    this.value = value;
  }

////////////////////////////////////////////////////////////////
// BNumber
////////////////////////////////////////////////////////////////

  public int getInt() { return (int)value; }

  /**
   * Casts truncate toward zero, saturate at the long range, and turn NaN into 0.
   */
  public long getLong() { return (long)value; }

  public float getFloat() { return value; }

  public double getDouble() { return value; }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public boolean equals(Object obj)
  {
    if (obj instanceof BFloat) return equals(((BFloat)obj).value, value);
    return false;
  }

  public int hashCode()
  {
    // floatToIntBits maps every NaN to one pattern. Because make never keeps -0, instances equal
    // under equals also hash the same.
    return Float.floatToIntBits(value);
  }

  /**
   * Order by numeric value against any BNumber, with NaN last.
   */
  public int compareTo(Object obj)
  {
    // Widening to double is exact, so a BFloat compares against any BNumber by its double value.
    // For example, 1.5f against BDouble 1.5 gives 0.
    double d1 = value;
    double d2 = ((BNumber)obj).getDouble();
    if (d1 == d2) return 0;
    if (Double.isNaN(d1) && Double.isNaN(d2)) return 0;
    // A NaN argument sorts after every number, so 1.5f against NaN gives -1. A NaN receiver
    // against a number falls through to 1.
    if (d1 < d2 || Double.isNaN(d2)) return -1;
    return 1;
  }

  public String toString(Context cx)
  {
    return toString(value, cx);
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeFloat(value);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    // Goes through make, so 0 and NaN come back as the shared instances.
    return make(in.readFloat());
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
      // Parse failures surface as IOException, as the string decoding contract expects.
      throw new IOException("Invalid float: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  private static final BFloat NAN = new BFloat(Float.NaN);
  public static final BFloat DEFAULT = new BFloat(0f);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFloat.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final float value;

}
