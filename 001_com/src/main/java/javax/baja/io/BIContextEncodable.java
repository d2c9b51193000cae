package javax.baja.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIContextEncodable is implemented by values whose encoding depends
 * on a Context, such as passwords that are encoded for the user or
 * the file they are written to. Encoders pass their own context, which
 * may be null.
 */
public interface BIContextEncodable
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Write this value to the binary stream for the given context.
   */
  public void encode(DataOutput out, Context cx)
    throws IOException;

  /**
   * Read a value from the binary stream written by encode with
   * the given context.
   */
  public BObject decode(DataInput in, Context cx)
    throws IOException;

  /**
   * Encode this value to its string form for the given context.
   */
  public String encodeToString(Context cx)
    throws IOException;

  /**
   * Decode a value from the string form made by encodeToString
   * with the given context.
   */
  public BObject decodeFromString(String s, Context cx)
    throws IOException;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIContextEncodable.class);

}
