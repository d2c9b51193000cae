package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;

/**
 * BString is the immutable simple wrapping a java.lang.String.
 */
public final class BString
  extends BSimple
  implements BIDataValue
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make a BString for the given string; the empty string
   * gives DEFAULT.
   */
  public static BString make(String s)
  {
    // A null s throws NullPointerException here. Every empty string from make shares the DEFAULT
    // instance.
    if (s.length() == 0) return DEFAULT;
    return new BString(s);
  }

  /**
   * Compare two strings, either of which may be null.
   */
  public static boolean equals(String a, String b)
  {
    // Two nulls are equal; a null and a non-null are not.
    if (a == null) return b == null;
    return a.equals(b);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BString(String value)
  {
    this.value = value;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the wrapped string.
   */
  public String getString()
  {
    return value;
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public boolean equals(Object obj)
  {
    // BString is final, so instanceof admits no subclass and equality stays symmetric.
    if (obj instanceof BString) return ((BString)obj).value.equals(value);
    return false;
  }

  public int hashCode()
  {
    // The hash matches the wrapped string's hash, consistent with equals.
    return value.hashCode();
  }

  /**
   * The wrapped string.
   */
  public String toString(Context cx)
  {
    return value;
  }

  public BIDataValue toDataValue()
  {
    return this;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Write the string in modified UTF-8.
   */
  public void encode(DataOutput out)
    throws IOException
  {
    // writeUTF writes a two-byte length, so a string whose modified UTF-8 form is over 65535 bytes
    // throws UTFDataFormatException.
    out.writeUTF(value);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    // Decoding goes through make, so an empty string decodes to DEFAULT.
    return make(in.readUTF());
  }

  /**
   * The string form is the string itself.
   */
  public String encodeToString()
  {
    // No escaping is applied, so the string form always equals the wrapped value.
    return value;
  }

  public BObject decodeFromString(String s)
  {
    return make(s);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final BString DEFAULT = new BString("");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BString.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String value;

}
