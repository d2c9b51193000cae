package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;

/**
 * BMarker is the value of a tag that carries no value: its presence
 * alone is the information. There is one instance, MARKER.
 */
public final class BMarker
  extends BSimple
  implements BIDataValue
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * The marker.
   */
  public static final BMarker MARKER = new BMarker();

  /**
   * The default is the marker.
   */
  public static final BMarker DEFAULT = MARKER;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BMarker()
  {
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public boolean equals(Object obj)
  {
    // Any BMarker equals any other, which matches the single instance that the private constructor
    // allows.
    return obj instanceof BMarker;
  }

  public int hashCode()
  {
    // A constant hash, consistent with every marker being equal.
    return ENCODING.hashCode();
  }

  public String toString(Context cx)
  {
    return ENCODING;
  }

  public BIDataValue toDataValue()
  {
    return this;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Write the string encoding.
   */
  public void encode(DataOutput out)
    throws IOException
  {
    // writeUTF writes a two-byte length followed by the modified UTF-8 bytes.
    out.writeUTF(ENCODING);
  }

  /**
   * Read the string encoding; the result is MARKER.
   */
  public BObject decode(DataInput in)
    throws IOException
  {
    // The string must still be read to consume its bytes from the stream, but its content is
    // ignored.
    return decodeFromString(in.readUTF());
  }

  public String encodeToString()
  {
    return ENCODING;
  }

  /**
   * Any string decodes to MARKER.
   */
  public BObject decodeFromString(String s)
  {
    // The argument is never examined, so even null decodes to MARKER.
    return MARKER;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMarker.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String ENCODING = "marker";

}
