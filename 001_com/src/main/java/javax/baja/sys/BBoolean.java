package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

/**
 * BBoolean is a true/false value enum.
 *
 */                            
public final class BBoolean 
  extends BEnum 
  implements BIBoolean, BIDataValue
{        

  /**
   * Return the BBoolean instance for given primitive boolean.
   */
  public static BBoolean make(boolean value) 
  {
    // Only TRUE and FALSE ever exist, since the constructor is private; this is what lets equals
    // use identity.
    return value ? TRUE : FALSE;
  }

  /**
   * Decode the string encoding of a BBoolean as
   * either "true" or "false".
   */
  public static BBoolean make(String s) 
  {
    // Only lower-case "true" or "false" is accepted; "TRUE" throws IllegalArgumentException and
    // null throws NullPointerException.
    return decode(s) ? TRUE : FALSE;
  }
  
  /**
   * These must stay above DEFAULT, because static fields initialise in textual order and DEFAULT
   * would otherwise be null.
   */
  public static final BBoolean TRUE = new BBoolean(true);
  public static final BBoolean FALSE = new BBoolean(false);                      

  /**
   * BBoolean.DEFAULT is FALSE
   */
  public static final BBoolean DEFAULT = FALSE;
  
  /**
   * BBoolean.TYPE
   */                              
  public static final Type TYPE = Sys.loadType(BBoolean.class);

  /**
   * Get the type for this boolean instance.
   */
  public Type getType() { return TYPE; }
  
  private BBoolean(boolean v) 
  {
    this.value = v;
  }

  /**
   * Get the primitive boolean value.
   */
  public boolean getBoolean() { return value; }

  /**
   * Get the facets if this boolean has any custom true/false text facets.
   */
  public BFacets getBooleanFacets() { return BFacets.NULL; }

  /**
   * Return the logical negation.
   */
  public BBoolean not() { return make(!value); }

  /**
   * Return the logical AND of this and the given parameter.
   */
  public BBoolean and(BBoolean v) { return make(value && v.value); }

  /**
   * Return the logical OR of this and the parameter.
   */
  public BBoolean or(BBoolean v) { return make(value || v.value); }
  
  /**
   * Get 0 for FALSE and 1 for TRUE.
   */
  public int getOrdinal() { return value ? 1 : 0; }
    
  /**
   * Get the tag name "true" or "false".
   */
  public String getTag() { return value ? "true" : "false"; }
  
  /**
   * Get the display tag, which is the tag name.
   */
  public String getDisplayTag(Context cx)
  {
    // Ignores cx and facets, unlike toString(Context), so it is always "true" or "false".
    return getTag();
  }
  
  /**
   * Get BEnumRange.BOOLEAN_RANGE
   */
  public BEnumRange getRange() { return BEnumRange.BOOLEAN_RANGE; }
 
  /**
   * Is this value true?
   */
  public boolean isActive() { return value; }

  /**
   * Hash code is the integer 1 for TRUE and the integer 0 for FALSE.
   */
  public int hashCode() { return value ? 1 : 0; }  
  
  /**
   * Identity equality
   */
  public boolean equals(Object that) { return this == that; }

  /**
   * Get the human readable display text using the context's
   * "trueText"/"falseText" facets or the "baja" lexicon.
   */
  public String toString(Context cx) { return toString(value, cx); }

  /**
   * Encodes the primitive boolean as is.
   */
  public void encode(DataOutput out)
    throws IOException
  {
    // One byte per value; decode maps it back to the shared instance so identity equality still
    // holds.
    out.writeBoolean(this.value);
  }

  /**
   * Decodes the primitive boolean and returns either TRUE or FALSE.
   */
  public BObject decode(DataInput in)
    throws IOException
  {
    return in.readBoolean() ? TRUE : FALSE;
  }

  /**
   * Encodes as "true" or "false".
   */
  public String encodeToString() throws IOException { return encode(this.value); }

  /**
   * Decodes via the make() factory method.
   */
  public BObject decodeFromString(String s) throws IOException { return make(s); }

  /**
   * BBoolean implements the BIDataValue interface, so default
   * implementation is just "this".
   */
  public BIDataValue toDataValue() { return this; }
  
  /**
   * Encode the boolean value: "true" and "false"
   */
  public static String encode(boolean v) { return v ? "true" : "false"; }

  /**
   * Decode the boolean value: "true" and "false"
   */
  public static boolean decode(String s) 
  { 
    if (s.equals("true")) return true;
    if (s.equals("false")) return false;                                                   
    throw new IllegalArgumentException("Invalid boolean: " + s);
  }
  
  /**
   * Convert the given boolean value to the given display context.
   */
  public static String toString(boolean v, Context cx)
  {
    // A null context skips the facets and goes straight to the lexicon.
    if(cx != null)
    {      
      if(v)
      {
        // Only the facet matching the value is read, so a missing falseText falls back to the
        // lexicon even when trueText is set. Facet text passes through BFormat, so it may hold
        // format patterns.
        BObject textTrue = cx.getFacet("trueText");
        if(textTrue != null) return BFormat.format(textTrue.toString(), null, cx);
      }
      else
      {      
        BObject textFalse = cx.getFacet("falseText");
        if(textFalse != null) return BFormat.format(textFalse.toString(), null, cx);
      }
    }     
    
    // The lexicon keys are the tags "true" and "false" in the baja module.
    Lexicon lexx = Lexicon.make("baja", cx);
    return lexx.getText(v ? "true" : "false");
  }

  
  //////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////  
  
  private boolean value;
  BDynamicEnum asDynamic;  
  
}
