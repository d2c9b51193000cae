package javax.baja.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIEncodable is implemented by objects that can write themselves to
 * a binary stream and to a string, and read an equal instance back
 * from either form.
 */
public interface BIEncodable
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Write this object to the binary stream.
   */
  public void encode(DataOutput out)
    throws IOException;

  /**
   * Read an instance from the binary stream written by encode.
   */
  public BObject decode(DataInput in)
    throws IOException;

  /**
   * Encode this object to its string form.
   */
  public String encodeToString()
    throws IOException;

  /**
   * Decode an instance from the string form made by encodeToString.
   */
  public BObject decodeFromString(String s)
    throws IOException;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The type of BIEncodable.
   */
  public static final Type TYPE = Sys.loadType(BIEncodable.class);

}
