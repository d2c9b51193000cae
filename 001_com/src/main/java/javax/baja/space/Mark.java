package javax.baja.space;

import com.tridium.sys.transfer.TransferResult;
import com.tridium.sys.transfer.TransferStrategy;

import java.io.PrintWriter;
import java.lang.reflect.Array;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * Mark is used to a hold a collection of BObjects.
 *
 */
public class Mark
{ 
////////////////////////////////////////////////////////////////
// static
////////////////////////////////////////////////////////////////
  
  /**
   * Get the current mark.
   */
  public static Mark getCurrent()
  {
    return current;
  }
  
  /**
   * Set the current mark, clearing the pending move of the previous one.
   */
  public static void setCurrent(Mark mark) 
  { 
    // The outgoing mark's nodes are cleared before replacing it, so at most one mark at a time can
    // leave nodes flagged as pending move.
    if (current != null) current.setPendingMove(false);
    current = mark; 
  }
  
  /** Current mark */
  private static Mark current;
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Construct from individual values and names.  The arrays
   * are copied.
   */
  public Mark(BObject[] values, String[] names)
  {
    // Values and names are paired by index, so the arrays must be the same length; a mismatch
    // fails before anything is stored.
    if (values.length != names.length) 
      throw new IllegalArgumentException("values.length != names.length");
    for (int i=0; i<values.length; ++i) 
    {
      // No element may be null, so later code can index into either array without null checks.
      if (values[i] == null || names[i] == null) throw new NullPointerException();
    }
    
    // Both arrays are cloned so that changes the caller makes afterwards cannot alter this mark.
    this.values = (BObject[])values.clone();
    this.names  = (String[])names.clone();
  }
  
  /**
   * Shortcut constructor to make single value mark.
   */
  public Mark(BObject value, String name) 
  { 
    this(new BObject[] { value }, new String[] { name }); 
  }
  
  /**
   * Shortcut constructor to make single value mark.
   */
  public Mark(BObject value) 
  { 
    // A null value fails inside makeName before the null check in the main constructor is reached.
    this(new BObject[] { value }, new String[] { makeName(value) }); 
  }

  /**
   * Shortcut constructor to make multiple value mark 
   * assigning names automatically.
   */
  public Mark(BObject[] values)
  {
    this(values, makeNames(values));
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  /**
   * Get the value for the specified indexed position.
   */
  public BObject getValue(int index)
  {
    return values[index];
  }

  /**
   * Return copy of all BObjects contained in my values.
   */
  public BObject[] getValues()
  {
    return (BObject[])values.clone();
  }
  
  /**
   * Copy the mark values into an array of the given array's component type.
   * A new array is allocated if the given one is too small.
   * 
   * @param type - the array to fill, also giving the component type
   * @return array - array holding the mark values
   */
  public Object[] getValues(Object[] type) {
	  // The given array is reused when it is large enough; any slots past size() are left as they
	  // were.
	  Object[] sourceType = type; 
	  if (type.length < values.length) {
		  // Allocated with the argument's component type, so a String[] argument yields a String[]
		  // result.
		  sourceType = (Object[]) Array.newInstance(type.getClass().getComponentType(), values.length);
	  }
	  // Throws ArrayStoreException if a value is not an instance of the array's component type.
	  System.arraycopy(values, 0, sourceType, 0, values.length);
	  return sourceType;
  }
  

  /**
   * Return the simple name (un-escaped) for the value at the given index.
   */
  public String getName(int index)
  {
    return names[index];
  }


  /**
   * Return the simple names used for each value.
   */
  public String[] getNames()
  {
    return (String[])names.clone();
  }

  /**
   * Return number of values.
   */
  public int size()
  {
    return values.length;
  }
  
  /**
   * Return if all the values are BComponents
   */
  public boolean areAllValuesComponents()
  {
    for (int i=0; i<values.length; ++i)
      if (!(values[i] instanceof BComponent)) return false;
    return true;
  }

  /**
   * Return the value at index zero as a string.
   */
  public String toStringFormat()
  {
    try
    {
      // An empty mark throws here and goes to the catch, which returns the exception text.
      BObject obj = values[0];

      // Components with a slot path render as a "station:|" ord; others fall through to the next
      // form.
      if( obj instanceof BComponent )
      {
        SlotPath sp = ((BComponent)obj).getSlotPath();
        if( sp != null )
        {
          return "station:|" + sp;
        }
      }

      if( obj instanceof BISpaceNode )
      {
        BOrd ord = ((BISpaceNode)obj).getOrdInSession();
        if( ord != null )
          return ord.toString();
      }

      // Last fallback when neither a slot path nor a session ord is available.
      return obj.toString();
    }
    catch( Exception e )
    {
      e.printStackTrace();
      return e.toString();
    }
  }

////////////////////////////////////////////////////////////////
// Move
////////////////////////////////////////////////////////////////
  
  /**
   * Is this a pending move.
   */
  public boolean isPendingMove() 
  {
    return pendingMove;
  }
  
  /**
   * Change the pending move setting for the spaceNodes in my mark.
   */
  public void setPendingMove(boolean b) 
  { 
    // Setting the flag to its current value returns early, so the nodes are not told again.
    if (pendingMove == b) return;
    pendingMove = b; 
    // Every value is cast to BISpaceNode, so a mark holding any other kind of value throws
    // ClassCastException here.
    for (int i=0; i<values.length; ++i)
      ((BISpaceNode)values[i]).setPendingMove(b); 
  }
  
////////////////////////////////////////////////////////////////
// Spaces
////////////////////////////////////////////////////////////////

  /**
   * Copy each value to the specified component.
   */
  public TransferResult copyTo(BObject dest, Context cx)
    throws Exception
  {
    // 16 is the copy transfer mode
    return TransferStrategy.make(16, this, dest, null, cx).transfer();
  }

  /**
   * Copy each value to the specified component.
   */
  public TransferResult copyTo(BObject dest, BComponent overrideSpace, Context cx)
    throws Exception
  {
    // Same copy mode as the two-argument form, but with an override space in place of null.
    return TransferStrategy.make(16, this, dest, overrideSpace, cx).transfer();
  }

  /**
   * Move each value to the specified component.
   */
  public TransferResult moveTo(BObject dest, Context cx)
    throws Exception
  {
    // 32 is the move transfer mode
    return TransferStrategy.make(32, this, dest, null, cx).transfer();
  }
  
////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  /**
   * Dump to the given writer.
   */
  public void dump(PrintWriter out)
  {
    // The identity hash is printed in base 36 so separate marks can be told apart in the output.
    out.println("Mark [" + values.length + "] " + Integer.toString(hashCode(), 36));
    for (int i=0; i<values.length; ++i)
      out.println("  " + names[i] + " = " + values[i].toDebugString());
  }
  
  /**
   * Dump to stdout.
   */
  public void dump() 
  { 
    // The writer is flushed and not closed, so System.out stays open.
    PrintWriter out = new PrintWriter(System.out); 
    dump(out); 
    out.flush(); 
  }

////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////

  /**
   * Build a simple name for the specified object.  For nav nodes
   * use the nav name.  Otherwise use the object's type.
   */
  public static String makeName(BObject obj) 
  { 
    String name = null;
    if (obj instanceof BINavNode) name = ((BINavNode)obj).getNavName();
    // Falls back to the type name when the object is not a nav node or has no nav name.
    if (name == null) name = obj.getType().getTypeName();
    return name; 
  }

  /**
   * Build simple names for the specified objects.  For nav nodes
   * use the nav name.  Otherwise use the object's type.
   */
  public static String[] makeNames(BObject[] obj)
  {
    String[] names = new String[obj.length];
    for (int i=0; i<names.length; ++i)
      names[i] = makeName(obj[i]);
    return names;
  }  
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BObject[] values;
  private String[] names;
  private boolean pendingMove;
}
