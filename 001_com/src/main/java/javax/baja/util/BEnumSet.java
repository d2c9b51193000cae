package javax.baja.util;

import com.tridium.util.ArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnumSet represents an immutable set of enum values within
 * a single enum range.
 *
 */
public final class BEnumSet
    extends BSimple
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * Null instance of a BEnumSet.
   */
  public static final BEnumSet NULL = make(new int[0], BEnumRange.NULL);

  /**
   * Default value is a null instance of a BEnumSet.
   */
  public static final BEnumSet DEFAULT = NULL;

  /**
   * Type of a BEnumSet.
   */
  public static final Type TYPE = Sys.loadType(BEnumSet.class);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Construct an enum set instance for the specified enum
   * ordinals and enum range.  If range is null, then
   * BEnumRange.NULL is used.
   */
  public static BEnumSet make(int[] ordinals, BEnumRange range)
  {
    // A null range is replaced, which keeps getRange() from ever returning null and lets equals()
    // call range.equals() without a null check.
    if (range == null) range = BEnumRange.NULL;
    return (BEnumSet)new BEnumSet(ordinals, range).intern();
  }

  /**
   * Construct an enum set instance for the specified enum
   * ordinals, using BEnumRange.NULL as the backing range.
   */
  public static BEnumSet make(int[] ordinals)
  {
    return make(ordinals, BEnumRange.NULL);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BEnumSet(int[] ordinals, BEnumRange range)
  {
    // The caller's array is cloned before sorting, so the caller's order is left alone and later
    // changes to their array can't reach this immutable set.
    int[] temp = (int[])ordinals.clone();
    ArrayUtil.sort(temp);
    this.ordinals = temp;
    this.range    = range;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the list of ordinals in this set.
   * This array is already sorted numerically.
   */
  public int[] getOrdinals()
  {
    // A copy is returned so callers cannot reorder or change the sorted array that contains() and
    // equals() depend on.
    return (int[])ordinals.clone(); // defensive copy
  }

  /**
   * Does this set have the specified ordinal.
   */
  public boolean contains(int ordinal)
  {
    // The binary search depends on the ordinals being sorted in the constructor. Only the -1
    // result is treated as absent.
    return ArrayUtil.binarySearch(ordinals, ordinal) != -1;
  }

  /**
   * Get the optional backing enum range. Never null.
   */
  public BEnumRange getRange()
  {
    return range;
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  /**
   * Is this the null instance.
   */
  public boolean isNull()
  {
    // The result depends only on the ordinals. A set with a range but no ordinals still counts as
    // null.
    return ordinals.length == 0;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    try
    {
      // The hash is cached lazily, with -1 meaning not yet computed. A string whose hash really is
      // -1 gets recomputed each time, with the same result.
      if (hashCode == -1)
        hashCode = encodeToString().hashCode();
      return hashCode;
    }
    catch(Exception e)
    {
      return System.identityHashCode(this);
    }
  }

  public boolean equals(Object o)
  {
    if (o instanceof BEnumSet) {
      BEnumSet x = (BEnumSet)o;
      // Ordinals are compared by position, which is valid because both arrays were sorted at
      // construction.
      if (ordinals.length != x.ordinals.length) return false;
      for(int i=0; i<ordinals.length; ++i)
        if (ordinals[i] != x.ordinals[i]) return false;
      return range.equals(x.range);
    }
    return false;
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  /**
   * Comma delimited list of the display tags of the ordinals.
   */
  public String toString(Context cx)
  {
    // first see if context has range override
    BEnumRange range = this.range;
    if (cx != null)
    {
    	// A "range" facet in the context takes the place of the stored range, but only for
    	// display.
    	BEnumRange facet = (BEnumRange)cx.getFacet("range");
        if (facet != null) range = facet;
    }

    StringBuffer s = new StringBuffer();
    for(int i=0; i<ordinals.length; ++i)
    {
      if (i > 0) s.append(',');
      s.append(range.getDisplayTag(ordinals[i], cx));
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * Encode <comma delimited ordinal list> [ "@" <range string> ]
   */
  public String encodeToString()
    throws IOException
  {
    StringBuffer s = new StringBuffer();
    for(int i=0; i<ordinals.length; ++i)
    {
      if (i > 0) s.append(',');
      s.append(ordinals[i]);
    }
    // The null range is left out, so an empty set with no range encodes as "". For example,
    // ordinals {1,3} with no range give "1,3".
    if (!range.isNull())
      s.append('@').append(range.encodeToString());
    return s.toString();
  }

  /**
   * Decode <comma delimited ordinal list> [ "@" <range string> ]
   */
  public BObject decodeFromString(String s)
    throws IOException
  {
    // parse optional range string
    BEnumRange range = null;
    int atIndex = s.indexOf('@');
    if (atIndex >= 0)
    {
      // Everything after the first '@' is decoded as the range string.
      range = (BEnumRange)BEnumRange.DEFAULT.decodeFromString(s.substring(atIndex+1));
      s = s.substring(0, atIndex);
    }

    // parse extents
    int[] temp = new int[(s.length()/2)+1];
    int count = 0;
    StringTokenizer t = new StringTokenizer(s, ",");
    while(t.hasMoreTokens()) temp[count++] = Integer.parseInt(t.nextToken());
    int[] ordinals = new int[count];
    System.arraycopy(temp, 0, ordinals, 0, count);

    // return instance
    return make(ordinals, range);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int[] ordinals;
  private BEnumRange range;
  private int hashCode = -1;

}
