package javax.baja.units;

import com.tridium.sys.Nre;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.baja.log.Log;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * UnitDifferentialConverter provides conversions for a variety of units 
 * that have both absolute (ex: temperature) and delta (ex: temperature difference)
 * interpretations. These meanings fall under the diff/abs relationship type.
 * Unit diff/abs conversions are registered with this class using the 
 * unitDifferentialConversion.xml file.
 */
public final class UnitDifferentialConverter
{

////////////////////////////////////////////////////////////////
// Convert
////////////////////////////////////////////////////////////////

  /**
   * Resolve a differential unit from an absolute one. Returns the input if no registered 
   * conversion could be found.
   *
   * @param unit the unit to convert.
   * @return a differential version of the input {@code unit};
   * returns the input unit if there is no corresponding differential unit.
   */
  public BUnit getDifferential(BUnit unit)
  {
    // Lookup is by unit name; a unit with no differential pairing is returned unchanged.
    BUnit differentialUnit = byAbsolute.get(unit.getUnitName());
    if (differentialUnit != null)
    {
      return differentialUnit;
    }
    return unit;
  }

  /**
   * Resolve an absolute unit from a differential one. Returns the input if no registered 
   * conversion could be found.
   *
   * @param unit the unit to convert.
   * @return an absolute version of the input {@code unit};
   * returns the input unit if there is no corresponding absolute unit.
   */
  public BUnit getAbsolute(BUnit unit)
  {
    // Same fallback as getDifferential: an unpaired unit maps to itself.
    BUnit absoluteUnit = byDifferential.get(unit.getUnitName());
    if (absoluteUnit != null)
    {
      return absoluteUnit;
    }
    return unit;
  }

  /**
   * Get the singleton converter instance.
   */
  public static UnitDifferentialConverter getInstance()
  {
    return INSTANCE;
  }
  
////////////////////////////////////////////////////////////////
// Local
////////////////////////////////////////////////////////////////

  /**
   * Intentionally private constructor.
   */
  private UnitDifferentialConverter()
  {
    BUnit differentialUnit, absoluteUnit;
    XElem rootElem;
    XElem[] elems;
    
    try
    {
      try
      {
        // Reads the file with the caller's permissions lifted; checked errors arrive wrapped in
        // PrivilegedActionException.
        rootElem = AccessController.doPrivileged((PrivilegedExceptionAction<XElem>) () ->
        {
            return XParser.make(Nre.bootEnv.read("/defaults/unitDifferentialConversion.xml")).parse();
        });  
      }
      catch (PrivilegedActionException pAE)
      {
        // Unwraps the cause so the outer catch logs the real parse or read error.
        throw pAE.getException();
      }
        
      elems = rootElem.elems();
      for (int i = 0; i < elems.length; i++)
      {
        XElem elem = elems[i];
        try
        {
          // Going through UnitDatabase forces the unit database to load before any pairs are
          // resolved.
          differentialUnit = UnitDatabase.getUnit(elem.get("differential")); 
          absoluteUnit = UnitDatabase.getUnit(elem.get("absolute"));
          // Both directions are registered from one element, so each pair is searchable either
          // way.
          byDifferential.put(differentialUnit.getUnitName(), absoluteUnit);
          byAbsolute.put(absoluteUnit.getUnitName(), differentialUnit);
        }
        catch (Exception e)
        {
          // A bad entry is logged and skipped; the remaining pairs still load.
          Log.getLog("sys.unitConversion").warning("Parsing convert [line " + elem.line() + "]", e);
        }
      }
      
    }
    catch (Exception e)
    {
      Log.getLog("sys.unitConversion").error("Error parsing unitDifferentialConversion.xml", e);
    }
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static Map<String, BUnit> byDifferential = new HashMap<>();
  /**
   * These maps must be initialized before INSTANCE, because the constructor fills them during
   * static initialization.
   */
  static Map<String, BUnit> byAbsolute = new HashMap<>();
  /**
   * Declared after the maps so they exist when the constructor runs.
   */
  private static UnitDifferentialConverter INSTANCE = new UnitDifferentialConverter();
  
}
