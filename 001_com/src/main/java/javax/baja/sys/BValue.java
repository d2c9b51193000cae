package javax.baja.sys;

import com.tridium.sys.schema.ComplexSlotMap;

import javax.baja.space.BComponentSpace;

/**
 * BValue is the abstract base class for value types 
 * such as BComplex and BSimple.
 *
 * @see javax.baja.sys.BComplex
 * @see javax.baja.sys.BComponent
 */
public abstract class BValue
  extends BObject
{
  
////////////////////////////////////////////////////////////////
// Clone
////////////////////////////////////////////////////////////////

  /**
   * Construct an identical copy of this BValue and
   * return it.
   */
  public abstract BValue newCopy();

  /**
   * Construct a copy of this BValue.
   */
  public abstract BValue newCopy(boolean deep);

  /**
   * Construct an identical copy of this BValue using
   * the given copy hints.
   *
   * @see #newCopy()
   */
  public abstract BValue newCopy(CopyHints hints);
  
  /**
   * Construct copies of multiple values.  If any of the values
   * are components, they must all be in the same component space,
   * and that space's load callbacks get the first chance to copy.
   * 
   * @see #newCopy()
   */
  public static BValue[] newCopy(BValue[] values, CopyHints hints)
  {
    // find the component space shared by the component values
    BComponentSpace space = null;
    // Non-component values are skipped. Components from two different spaces throw before anything
    // is copied.
    for(int i=0; i<values.length; ++i)
    {
      if (values[i] instanceof BComponent)
      {
        BComponentSpace s = ((BComponent)values[i]).getComponentSpace();
        if (space != null && space != s)
          throw new IllegalArgumentException("Components must be in same space");
        space = s;
      }
    }

    // if there is a space, let its load callbacks copy first
    if (space != null)
    {
      // A null result means the callbacks declined, and the default copy below runs instead.
      BValue[] r = space.getLoadCallbacks().newCopy(values, hints);
      if (r != null) return r;
    }
    
    // copy each value using a single serial number
    int copySerialNum = copySerialNum();
    // The serial number is taken once, so every value in this batch is copied under the same
    // number.
    BValue[] copy = new BValue[values.length];
    for(int i=0; i<values.length; ++i)
      copy[i] = ComplexSlotMap.newCopy(values[i], hints, copySerialNum);
    return copy;
  }

  /**
   * Incremented under the lock so concurrent callers each get a distinct number. The int wraps
   * past Integer.MAX_VALUE.
   */
  static int copySerialNum()
  {
    synchronized(copySerialNumLock) {return ++copySerialNum;}
  }
  private static Object copySerialNumLock = new Object();
  private static int copySerialNum = 0;                

  /**
   * Null at this level. Only subclasses that carry slots supply a map.
   */
  ComplexSlotMap getSlotMap()
  {
    return null;
  }

////////////////////////////////////////////////////////////////
// Reflection
////////////////////////////////////////////////////////////////

  /**
   * Get the type for the instance's class.
   */         
  public Type getType() { return TYPE; }         
  public static final Type TYPE = Sys.loadType(BValue.class);          

////////////////////////////////////////////////////////////////
// Default Constructor is package protected
////////////////////////////////////////////////////////////////

  BValue() {}  
            
}
