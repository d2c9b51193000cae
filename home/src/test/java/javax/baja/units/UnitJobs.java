package javax.baja.units;

import static org.junit.Assert.*;

import com.tridium.sys.station.TestStation;

import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.Property;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Units in the running station: the units of the unit database
 * (defaults/units.xml) and values shown converted between them.
 */
public class UnitJobs
{
  @BeforeClass
  public static void boot()
    throws Exception
  {
    TestStation.boot();
  }

  /**
   * A value kept in the station in one unit shows in the unit of the
   * conversion its slot's facets ask for.
   */
  @Test
  public void valueShowsConverted()
    throws Exception
  {
    BStation station = TestStation.boot();
    BComponent c = new BComponent();
    station.add("unitJobs", c);
    Property p = c.add("temp", BDouble.make(20), 0,
      (BFacets)BFacets.DEFAULT.decodeFromString("units=u:celsius|unitConversion=i:2"), null);
    // 20 °C shows as 20 × 9/5 + 32 = 68.00 °F.
    assertEquals("68.00 °F", c.get(p).toString(c.getSlotFacets(p)));
    Property q = c.add("height", BDouble.make(10), 0,
      (BFacets)BFacets.DEFAULT.decodeFromString("units=u:foot|unitConversion=i:1"), null);
    // 10 ft × 0.3048 = 3.048 m, shown to two decimals as 3.05 m.
    assertEquals("3.05 m", c.get(q).toString(c.getSlotFacets(q)));
    station.remove("unitJobs");
  }

  /**
   * Conversions within a dimension, with scale and offset; none across
   * dimensions; an unknown unit name is refused.
   */
  @Test
  public void conversions()
  {
    BUnit foot = UnitDatabase.getUnit("foot");
    BUnit inch = UnitDatabase.getUnit("inch");
    assertEquals(0.3048, foot.convertTo(UnitDatabase.getUnit("meter"), 1), 1e-12);
    assertEquals(12, foot.convertTo(inch, 1), 1e-12);
    BUnit celsius = UnitDatabase.getUnit("celsius");
    BUnit fahrenheit = UnitDatabase.getUnit("fahrenheit");
    // Celsius to Fahrenheit needs both scale and offset: 100 × 9/5 + 32 = 212.
    assertEquals(212, celsius.convertTo(fahrenheit, 100), 1e-9);
    // -40 is the same in both scales, which checks the offset runs the right way back.
    assertEquals(-40, fahrenheit.convertTo(celsius, -40), 1e-9);
    // -273.15 °C is 0 K: an offset with a scale of one.
    assertEquals(0, celsius.convertTo(UnitDatabase.getUnit("kelvin"), -273.15), 1e-9);
    assertEquals("length", UnitDatabase.getDefault().getQuantity(foot).getName());

    // Feet and degrees are of different dimensions, so there is no conversion.
    try { foot.convertTo(celsius, 1); fail(); } catch (UnitException expected) {}
    try { UnitDatabase.getUnit("furlong"); fail(); } catch (UnitException expected) {}
  }
}
