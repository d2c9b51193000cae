/*
 * Builds the unit registry once from /defaults/units.xml, read through the boot environment inside
 * a privileged action, when getDefault is first called. Each quantity element yields a dimension
 * and an array of units, and each parsed unit gets a back-reference to its quantity. getUnit calls
 * getDefault before looking up a name, so the file is parsed first. Load errors are logged, and
 * the instance is returned anyway.
 */
package javax.baja.units;

import com.tridium.sys.Nre;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * UnitDatabase is the central registry for units.
 *
 */
public class UnitDatabase
{

////////////////////////////////////////////////////////////////
// Lookup
////////////////////////////////////////////////////////////////  

  /**
   * Get the BUnit for given unit name.
   */
  public static BUnit getUnit(String unitName)
  {
    // this force loading of the database on first call
    getDefault();
    // Calling getDefault first ensures units.xml has been parsed before the name is looked up.
    return BUnit.getUnit(unitName);
  }

  /**
   * Get the default database instance.
   */
  public static synchronized UnitDatabase getDefault()
  {
    // The method is synchronized, so only one caller loads. Later calls get the same instance even
    // if loading threw.
    if (db == null)
    {
      // db is assigned before load runs, so quantities read before a failure stay in place.
      db = new UnitDatabase();
      try { db.load(); }
      catch(Exception e)
      {
        Logger.getLogger("sys.unitdb").log(Level.SEVERE, "Cannot load database", e);
      }
    }

    return db;
  }
  private static UnitDatabase db;

  private class LoadUnitsPrivilegedAction implements PrivilegedExceptionAction<Object> {
	@Override
	public Object run() throws Exception {
		XElem quantities = XParser.make(Nre.bootEnv.read("/defaults/units.xml")).parse();
		XElem[] elems = quantities.elems("quantity");
		// The array is sized to the number of quantity elements, and slot i matches element i.
		UnitDatabase.this.quantities = new Quantity[elems.length];
		
		for (int i=0; i<elems.length; ++i)
		{
		  String qname = elems[i].get("n");
		
		  BDimension dim = null;
		  try
		  {
		    dim = (BDimension)BDimension.DEFAULT.decodeFromString(elems[i].get("dim"));
		  }
		  catch(Exception e)
		  {
		    // A bad dim attribute aborts the whole load. A bad unit only becomes a null entry.
		    throw new Exception("Error parsing quanitity \"" + qname + "\" [line " + elems[i].line() + "] " + e);
		  }
		
		  XElem[] unitElems = elems[i].elems("unit");
		  BUnit[] units = new BUnit[unitElems.length];
		  for (int j=0; j<units.length; ++j)
		    units[j] = parseUnit(dim, unitElems[j]);
		
		  UnitDatabase.this.quantities[i] = new Quantity(qname, dim, units);
		  // The null check skips units that parseUnit could not build.
		  for (int j=0; j<units.length; ++j) 
		    if (units[j] != null) 
		      units[j].quantity = UnitDatabase.this.quantities[i];
		}
		return null;
	}
  }

  /**
   * Load the units.xml into this instance.
   */
  private void load()
    throws Exception
  {
	// Checked exceptions from run arrive wrapped in PrivilegedActionException and are logged by
	// getDefault.
	AccessController.doPrivileged(new LoadUnitsPrivilegedAction());
  }

  /**
   * Parse a unit element.
   */
  private BUnit parseUnit(BDimension dim, XElem elem)
    throws Exception
  {
    String name = elem.get("n");

    try
    {
      String symbol  = elem.get("s", null);

      // When an attribute is missing, the defaults are scale 1, offset 0 and no prefix. For
      // example, prefix="TRUE" gives true, while prefix="yes" gives false.
      double scale   = 1.0d;
      String scaleStr = elem.get("scale", null);
      if (scaleStr != null) scale = Double.parseDouble(scaleStr);

      double offset  = 0.0d;
      String offsetStr = elem.get("offset", null);
      if (offsetStr != null) offset = Double.parseDouble(offsetStr);

      boolean prefx = false;
      String prefixStr = elem.get("prefix", null);
      if (prefixStr != null) prefx = prefixStr.equalsIgnoreCase("true");

      return BUnit.make(name, symbol, dim, scale, offset, prefx);
    }
    catch(Exception e)
    {
      Logger.getLogger("sys.unitdb")
        .log(Level.WARNING, "Error parsing unit \"" + name + "\" [line " + elem.line() + "] ", e);
      // The warning is logged and null is returned, so one bad unit does not stop its quantity.
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Dump
////////////////////////////////////////////////////////////////

  public void dump()
  {
    // Prints each quantity name, followed by each of its units encoded as a string and indented
    // three spaces.
    Quantity[] quantities = getQuantities();
    for (int i=0; i<quantities.length; ++i)
    {
      System.out.println(quantities[i].getName());
      BUnit[] units = quantities[i].getUnits();
      for (int j=0; j<units.length; ++j)
        System.out.println("   " + units[j].encodeToString());
    }  
  }

////////////////////////////////////////////////////////////////
// Quantity
////////////////////////////////////////////////////////////////

  /**
   * Get the array of static quantities.
   */
  public Quantity[] getQuantities()
  {
    // Returns a copy, so callers cannot replace entries of the internal array.
    Quantity[] quantitys = new Quantity[quantities.length];
    System.arraycopy(quantities, 0, quantitys, 0, quantitys.length);
    return quantitys;
  }

  /**
   * Get the quantity for the given base unit.
   */
  public Quantity getQuantity(BUnit unit)
  {
    // Reads the back-reference that load set on the unit.
    return unit.quantity;
  }

  private Quantity[] quantities;

  /**
   * Quantity models the interrelationships between an array
   * of compatible units.
   */
  public static class Quantity
  {
    Quantity(String name, BDimension dim, BUnit[] units)
    {
      this.name = name;
      this.dim = dim;
      this.units = units;
    }

    /**
     * Simple name of the quantity.
     */
    public String getName() { return name; }

    /**
     * Simple debug string.
     */
    public String toString() { return name + " (" + dim + ")"; }

    /**
     * Get the unit instances for the quantity.
     */
    public BUnit[] getUnits() 
    { 
      // The copy keeps the quantity's own unit array unchanged by callers.
      BUnit[] units = new BUnit[this.units.length];
      System.arraycopy(this.units, 0, units, 0, units.length);
      return units;
    }

    final String name;
    final BDimension dim;
    final BUnit[] units;
  }
}
