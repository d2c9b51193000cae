package javax.baja.units;

import com.tridium.sys.Nre;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BUnitConversion is the unit system values are shown in: none (as
 * stored), metric or english.  Its ordinal is the "unitConversion"
 * hint of a context.  The pairs of metric and english units are read
 * from /defaults/unitConversion.xml, one element a pair:
 * <pre>
 *   &lt;convert metric="celsius" english="fahrenheit"/&gt;
 * </pre>
 */
public final class BUnitConversion
  extends BFrozenEnum
{

////////////////////////////////////////////////////////////////
// Range
////////////////////////////////////////////////////////////////

  public static final int NONE = 0;
  public static final int METRIC = 1;
  public static final int ENGLISH = 2;

  public static final BUnitConversion none = new BUnitConversion(NONE);
  public static final BUnitConversion metric = new BUnitConversion(METRIC);
  public static final BUnitConversion english = new BUnitConversion(ENGLISH);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnitConversion.class);

  public static final BUnitConversion DEFAULT = none;

  /**
   * Make from the ordinal, which is the "unitConversion" hint.
   */
  public static BUnitConversion make(int ordinal)
  {
    return (BUnitConversion)none.getRange().get(ordinal, false);
  }

  private BUnitConversion(int ordinal)
  {
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// Conversion
////////////////////////////////////////////////////////////////

  /**
   * Get the unit a value of the given unit is shown in under this
   * conversion: its metric or english counterpart, or the unit itself
   * when it has none or the conversion is none.
   */
  public BUnit getDesiredUnit(BUnit unit)
  {
    // A null unit has no counterpart and comes back null.
    if (unit == null) return null;
    Map<String, BUnit> map;
    switch (getOrdinal())
    {
      case METRIC:  map = Pairs.toMetric; break;
      case ENGLISH: map = Pairs.toEnglish; break;
      // NONE returns before Pairs is touched, so the conversion file is never read for it.
      default:      return unit;
    }
    // Lookup is by name, so any unit with a paired name is converted.
    BUnit desired = map.get(unit.getUnitName());
    return (desired == null) ? unit : desired;
  }

////////////////////////////////////////////////////////////////
// Pairs
////////////////////////////////////////////////////////////////

  /**
   * The unit pairs, loaded on first use.
   */
  private static final class Pairs
  {
    /**
     * The holder class loads the pairs once, on first use; the JVM runs this static block once,
     * even with concurrent first callers.
     */
    static final Map<String, BUnit> toMetric = new HashMap<>();
    static final Map<String, BUnit> toEnglish = new HashMap<>();

    static
    {
      Logger log = Logger.getLogger("sys.unitConversion");
      try
      {
        XElem root;
        try
        {
          root = AccessController.doPrivileged((PrivilegedExceptionAction<XElem>) () ->
            XParser.make(Nre.bootEnv.read("/defaults/unitConversion.xml")).parse());
        }
        catch (PrivilegedActionException e)
        {
          // Unwrapping lets the log show the read or parse error itself.
          throw e.getException();
        }

        XElem[] elems = root.elems();
        for (XElem elem : elems)
        {
          // A pair with an unknown unit is logged and skipped; the rest still load.
          try
          {
            BUnit metricUnit = UnitDatabase.getUnit(elem.get("metric"));
            BUnit englishUnit = UnitDatabase.getUnit(elem.get("english"));
            // Each pair maps both ways. A unit in two pairs keeps the mapping of the later one.
            toMetric.put(englishUnit.getUnitName(), metricUnit);
            toEnglish.put(metricUnit.getUnitName(), englishUnit);
          }
          catch (Exception e)
          {
            log.log(Level.WARNING, "Parsing convert [line " + elem.line() + "]", e);
          }
        }
      }
      catch (Exception e)
      {
        // Catching here lets class loading succeed. The maps stay empty or partial, and
        // getDesiredUnit then returns units unchanged.
        log.log(Level.SEVERE, "Error parsing unitConversion.xml", e);
      }
    }
  }
}
