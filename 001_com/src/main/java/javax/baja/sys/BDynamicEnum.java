package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;

/**
 * BDynamicEnum is an immutable enum type with an
 * associated non-null range.  You cannot derive
 * new instances because the constructor is private.
 */
public final class BDynamicEnum
    extends BEnum
    implements BIDataValue
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////  

  /**
   * Default instance is BDynamicEnum(0)
   */
  public static final BDynamicEnum DEFAULT = make(0);

  public static final Type TYPE = Sys.loadType(BDynamicEnum.class);
  
////////////////////////////////////////////////////////////////
// Object model
////////////////////////////////////////////////////////////////

  /**
   * Factory method to create an instance of a BDynamicEnum.  
   */
  public static BDynamicEnum make(int ordinal, BEnumRange range)
  {
    // A null range is stored as BEnumRange.NULL, so range is never null in an instance.
    if (range == null) range = BEnumRange.NULL;
    // Interning lets equal enums share one instance.
    return (BDynamicEnum)(new BDynamicEnum(ordinal, range).intern());
  }
  
  /**
   * Convenience factory which passes in BEnumRange.NULL as the range parameter.
   */
  public static BDynamicEnum make(int ordinal)
  {
    return make(ordinal, BEnumRange.NULL);
  }
  
  /**
   * Make a dynamic enum from the specified generic enum
   */
  public static BDynamicEnum make(BEnum x)
  {
    if (x instanceof BDynamicEnum) return (BDynamicEnum)x;

    if (x instanceof BFrozenEnum)
    {
      BFrozenEnum fe = (BFrozenEnum)x;
      // Caches the dynamic form on the source enum; this unsynchronised lazy write can race, which
      // only makes extra equal instances.
      if (fe.asDynamic == null) fe.asDynamic = make(x.getOrdinal(), x.getRange());
      return fe.asDynamic;
    }

    if (x instanceof BBoolean)
    {
      BBoolean boolVal = (BBoolean)x;
      if (boolVal.asDynamic == null) boolVal.asDynamic = make(x.getOrdinal(), x.getRange());
      return boolVal.asDynamic;
    }
    
    // Any other BEnum subtype is rejected.
    throw new IllegalStateException();
  }
  
  private BDynamicEnum(int ordinal, BEnumRange range)
  {
    this.ordinal = ordinal;
    this.range   = range;
  }
  
  public boolean isActive() { return ordinal != 0; }

  public int getOrdinal() { return ordinal; }

  public String getTag() { return range.getTag(ordinal); }
  
  public String getDisplayTag(Context cx)
  {
    return range.getDisplayTag(ordinal, cx);
  }

  public BEnumRange getRange() { return range; }

  /**
   * If the cx has a range facet, this causes
   * it to override the range associated with this enum.
   */
  public String toString(Context cx)
  {
    if (cx != null)
    {
      BEnumRange override = (BEnumRange)cx.getFacet("range");
      if (override != null)
      {
        return override.getDisplayTag(ordinal, cx);
      }
    }
    return getDisplayTag(cx);
  }
  
  // hash of the string encoding, cached after the first call
  @Override
  public int hashCode() {       
    try
    {
      // -1 marks "not computed"; a real hash of -1 is simply recomputed each call.
      if (hashCode == -1) 
        hashCode = encodeToString().hashCode(); 
      return hashCode;  
    }
    catch (Exception e)
    {
      // Falls back to identity hash if encoding fails, which can break the match with equals.
      return System.identityHashCode(this);
    }
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof BDynamicEnum)
    {
      BDynamicEnum that = (BDynamicEnum)o;
      
      // the ordinal check is cheap, so it is done first
      if (this.ordinal != that.ordinal) return false;

      // ordinals match, so compare the ranges
      return this.range.equals(that.range);
    }
    return false;
  }  
  
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////  
  
  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  public final BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
    * Encode to the string type.
    */
  public final String encodeToString()
    throws IOException
  {
    // The encoding is cached; it is either built here as "ordinal@range", or just "ordinal" for a
    // NULL range, or set from the decoded string.
    if (string == null)
    {
      StringBuffer s = new StringBuffer();
      s.append(ordinal);
      if (!range.isNull())
      {
        s.append('@');
        s.append(range.encodeToString());
      }
      string = s.toString();
    }
    
    return string;
  }

  /**
    * Decode from the string encoding format.
    */
  public final BObject decodeFromString(String s)
    throws IOException
  {
    try{
      String rng = null;
      {
        String ordinalAndRng = s;
        int atPos = s.indexOf('@');
        // Requires atPos > 0, so a leading '@' goes to Integer.parseInt and fails there.
        if (atPos > 0)
        {
          ordinalAndRng = s.substring(0, atPos);
          rng = s.substring(atPos+1);
        }

        int ordinal = Integer.parseInt(ordinalAndRng);
        BEnumRange bRng = BEnumRange.NULL;
        if (rng != null)
        {
          bRng = (BEnumRange)bRng.decodeFromString(rng);
        }
        BDynamicEnum result = BDynamicEnum.make(ordinal, bRng);
        // Stores the original text as the cached encoding so re-encoding returns it unchanged.
        result.string = s;
        return result;
      }
    }catch (IOException e){
      throw e;
    } catch (Exception e){
      e.printStackTrace();
      throw new IOException(s);
    }
  }

  public javax.baja.data.BIDataValue toDataValue()
  {
    return this;
  }

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private int ordinal;
  private BEnumRange range;
  private String string;
  private int hashCode = -1;


}
