/*
 * Holds a set of component event ids as the bits of one int, where bit n set means event id n is
 * included. Masks come from the make factories or from the binary and hex decoders. Tag names and
 * display tags go through one shared Support table, which the static block fills once by mapping
 * index i to the i-th BComponentEvent id string. Equality, hashing and both encodings depend only
 * on the int.
 */
package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This is a concrete BBitString with the bits indicating
 * the event categories in a BComponentEvent.
 */
public final class BComponentEventMask
  extends BBitString
{
  public static final BComponentEventMask PROPERTY_EVENTS = new BComponentEventMask(395263);
  public static final BComponentEventMask SELF_EVENTS = new BComponentEventMask(1701888);
  public static final BComponentEventMask EMPTY = new BComponentEventMask(0);
  /**
   * 0xffffffff is -1 as an int, so all 32 bits are set and includes returns true for any id.
   */
  public static final BComponentEventMask ALL = new BComponentEventMask(0xffffffff);
  public static final BComponentEventMask DEFAULT = EMPTY;
  
  public static final Type TYPE = Sys.loadType(BComponentEventMask.class);

/////////////////////////////////////////////////////////////////
// Static Methods
/////////////////////////////////////////////////////////////////

  public static BComponentEventMask make()
  {
    return EMPTY;
  }

  public static BComponentEventMask make(int bits)
  {
    return new BComponentEventMask(bits);
  }

  /**
   * Each id sets bit 1<<id, so duplicates are harmless; {0, 3} gives 1|8 = 9. An empty array or a
   * zero result returns the shared EMPTY instance.
   */
  public static BComponentEventMask make(int[] bits)
  {
    int b = 0;
    for(int i=0; i<bits.length; ++i)
      b |= (1<<bits[i]);
    if (b == EMPTY.bits) return EMPTY;
    return new BComponentEventMask(b);
  }

  public static BComponentEventMask make(BComponentEventMask eventMask1,
                                BComponentEventMask eventMask2,
                                boolean include)
  {
    // With include true the result is the union; otherwise the bits of eventMask2 are cleared from
    // eventMask1, e.g. 0b0110 minus 0b0010 gives 0b0100. A new instance is built even when the
    // result is empty.
    if (include)
      return new BComponentEventMask(eventMask1.bits | eventMask2.bits);
    else
      return new BComponentEventMask(eventMask1.bits & ~eventMask2.bits);
  }

/////////////////////////////////////////////////////////////////
// Constructors
/////////////////////////////////////////////////////////////////

  private BComponentEventMask(int bits)
  {
    this.bits = bits;
  }

/////////////////////////////////////////////////////////////////
// BComponentEventMask
/////////////////////////////////////////////////////////////////

  public boolean includes(int id)
  {
    // Java masks an int shift count to its low five bits, so id 32 tests the same bit as id 0.
    return 0 != ((1<<id) & bits);
  }

/////////////////////////////////////////////////////////////////
// BBitString Contract
/////////////////////////////////////////////////////////////////

  public int getBits()
  {
    return bits;
  }

  public boolean getBit(int ordinal)
  {
    return 0 != (bits & (1<<ordinal));
  }

  public boolean getBit(String tag)
  {
    return getBit(tagToOrdinal(tag));
  }

  public int[] getOrdinals()
  {
    return support.getOrdinals();
  }

  public boolean isOrdinal(int ordinal)
  {
    return support.isOrdinal(ordinal);
  }

  public String getTag(int ordinal)
  {
    return support.getTag(ordinal);
  }

  public String getDisplayTag(int ordinal, Context cx)
  {
    return support.getDisplayTag(ordinal, cx);
  }

  public BBitString getInstance(int[] ordinals)
  {
    // Unlike make(int[]), this goes through make(int), so an empty result is a new instance rather
    // than EMPTY.
    int b = 0;
    for(int i=0; i<ordinals.length; ++i)
      b |= (1<<ordinals[i]);
    return make(b);
  }

  public boolean isTag(String tag)
  {
    return support.isTag(tag);
  }

  public int tagToOrdinal(String tag)
  {
    return support.tagToOrdinal(tag);
  }


/////////////////////////////////////////////////////////////////
// BValue
/////////////////////////////////////////////////////////////////

  public boolean isEmpty() { return bits == 0; }

  public String getEmptyTag() { return "none"; }

/////////////////////////////////////////////////////////////////
// BObject
/////////////////////////////////////////////////////////////////

  public boolean isNull()
  {
    // Matches isEmpty: any mask with no bits set counts as null.
    return bits == 0;
  }

  public int hashCode()
  {
    return bits;
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof BComponentEventMask)
      return (((BComponentEventMask)obj).bits == bits);
    else
      return false;
  }

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeInt(bits);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readInt());
  }

  public String encodeToString()
  {
    // Lowercase hex without leading zeros, e.g. 9 gives "9" and ALL gives "ffffffff".
    return Integer.toHexString(bits);
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // Parsing as a long lets values above 0x7fffffff, such as "ffffffff", round-trip from
      // encodeToString; the cast keeps only the low 32 bits. Any parse failure is rethrown as
      // IOException.
      return make((int)Long.parseLong(s, 16));
    }
    catch(Exception e)
    {
      throw new IOException("Invalid bits: " + s);
    }
  }

  public Type getType() { return TYPE; }

/////////////////////////////////////////////////////////////////
// Instance Fields
/////////////////////////////////////////////////////////////////

  private int bits;

/////////////////////////////////////////////////////////////////
// Bitwise
/////////////////////////////////////////////////////////////////
  private static BBitString.Support support =
    new BBitString.Support(DEFAULT);

  /**
   * Relies on textual static order: EMPTY is set before support, and support before this block. An
   * exception only prints a trace and leaves the tag table partly filled.
   */
  static
  {
    try
    {
      String[] tags = BComponentEvent.getIdStrings();

      for (int i=0; i<tags.length; ++i)
      {
        support.add(i, tags[i]);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
}
