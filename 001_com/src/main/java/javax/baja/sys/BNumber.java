package javax.baja.sys;

import javax.baja.data.BIDataValue;

/** 
  * BNumber is the abstract base class for all 
  * numeric simple classes.
  *
  * @see javax.baja.data.BIDataValue
  */
public abstract class BNumber
  extends BSimple
  implements BIComparable, BINumeric, BIDataValue

{
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * TYPE is still loaded for this abstract base so subclasses report a proper supertype.
   */
  public static final Type TYPE = Sys.loadType(BNumber.class);

////////////////////////////////////////////////////////////////
// BNumber
////////////////////////////////////////////////////////////////

  BNumber()
  {
  }
  
  /**
   * Get as a 32-bit integer.
   */  
  public abstract int getInt();
  
  /**
   * Get as a 64-bit integer.
   */  
  public abstract long getLong();
  
  /**
   * Get as a 32-bit float.
   */  
  public abstract float getFloat();

  /**
   * Get as a 64-bit float.
   */  
  public abstract double getDouble();

////////////////////////////////////////////////////////////////
// BINumeric
////////////////////////////////////////////////////////////////

  public final double getNumeric() { return getDouble(); }
  /**
   * Numbers have no facets of their own here, so every subclass reports the shared NULL facets,
   * and the method is final so none can override that.
   */
  public final BFacets getNumericFacets() { return BFacets.NULL; }

////////////////////////////////////////////////////////////////
// BIDataValue
////////////////////////////////////////////////////////////////

  public final BIDataValue toDataValue() { return this; }
  
}
