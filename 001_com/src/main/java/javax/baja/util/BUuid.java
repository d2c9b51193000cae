/*
 * Holds a 128-bit identifier as two longs, the high half and the low half. make fills both halves
 * from a random java.util.UUID. The binary form writes the high half and then the low half. The
 * string form is java.util.UUID's lowercase hexadecimal text with hyphens. The all-zero pair
 * counts as null.
 */
package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUuid is a 128 bit universally unique identifier, encoded in the
 * usual hexadecimal form "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx".
 */
public final class BUuid
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make a new random (version 4) identifier.
   */
  public static BUuid make()
  {
    UUID uuid = UUID.randomUUID();
    // The UUID is split into the two halves this class stores.
    return new BUuid(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
  }

  private BUuid(long most, long least)
  {
    this.most = most;
    this.least = least;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the most significant 64 bits.
   */
  public long getMostSignificant() { return most; }

  /**
   * Get the least significant 64 bits.
   */
  public long getLeastSignificant() { return least; }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public boolean isNull()
  {
    // Only the all-zero pair is null, whichever instance holds it.
    return most == 0L && least == 0L;
  }

  public int hashCode()
  {
    // The hashes of the two halves are combined, so identifiers that differ only in the low half
    // still tend to hash differently.
    return Long.hashCode(most) * 31 + Long.hashCode(least);
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof BUuid)) return false;
    BUuid that = (BUuid)obj;
    return most == that.most && least == that.least;
  }

  public String toString(Context cx)
  {
    return encodeToString();
  }

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeLong(most);
    // The low half follows the high half, and decode reads them back in the same order.
    out.writeLong(least);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    // Java evaluates arguments left to right, so the first long read becomes the high half. Zero
    // input gives a new instance that equals NULL.
    return new BUuid(in.readLong(), in.readLong());
  }

  public String encodeToString()
  {
    // This gives 36 characters: 32 hex digits split into groups by four hyphens.
    return new UUID(most, least).toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      UUID uuid = UUID.fromString(s);
      return new BUuid(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }
    catch (IllegalArgumentException e)
    {
      // A malformed string makes UUID.fromString throw IllegalArgumentException, which is reported
      // here as the IOException that decoding declares.
      throw new IOException("Invalid uuid: " + s);
    }
  }

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final long most;
  private final long least;

  /**
   * The all zero identifier.
   */
  public static final BUuid NULL = new BUuid(0L, 0L);
  public static final BUuid DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BUuid.class);
}
