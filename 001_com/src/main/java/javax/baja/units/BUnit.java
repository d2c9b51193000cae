package javax.baja.units;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUnit is an engineering unit: a name, a display symbol, the
 * dimension in SI base units, and the linear map to the base units
 * (base = value * scale + offset).  Units made through make() are kept
 * by name, so that getUnit() finds the units of the unit database.
 * <p>
 * The string encoding is "name;symbol;dimension;scale;offset;prefix",
 * prefix being "p" for a symbol written before the number; ';', '|' and
 * backslash in the name and symbol are written as a backslash and two
 * hex digits, so the encoding can stand in a facets string.  A lone name
 * decodes to the unit of that name in the unit database.
 */
public final class BUnit
  extends BSimple
  implements BIDataValue
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Get the unit of the given name, made before through make()
   * (the unit database makes its units when it loads).
   *
   * @throws UnitException if there is no unit of that name.
   */
  public static BUnit getUnit(String name)
  {
    // "null" always gives NULL, without looking in the registry.
    if (NULL_NAME.equals(name)) return NULL;
    BUnit unit;
    // The registry is a plain HashMap, so every access holds its lock.
    synchronized (units)
    {
      unit = units.get(name);
    }
    if (unit == null) throw new UnitException("Unknown unit: " + name);
    return unit;
  }

  /**
   * Make a unit.  The first unit made with a name is kept under that
   * name; a later make of an equal unit returns the kept instance.
   */
  public static BUnit make(String name, String symbol, BDimension dim, double scale, double offset, boolean isPrefix)
  {
    if (name == null || name.isEmpty()) throw new UnitException("Unit name required");
    // A null symbol falls back to the name.
    if (symbol == null) symbol = name;
    if (dim == null) dim = BDimension.NULL;
    // convertTo divides by the target's scale, so zero, NaN and infinite scales are refused.
    if (scale == 0.0d || Double.isNaN(scale) || Double.isInfinite(scale))
      throw new UnitException("Invalid scale for unit " + name + ": " + scale);

    BUnit unit = new BUnit(name, symbol, dim, scale, offset, isPrefix);
    synchronized (units)
    {
      BUnit kept = units.get(name);
      if (kept == null)
      {
        units.put(name, unit);
        return unit;
      }
      // A later unit that differs from the kept one is returned but not kept, so getUnit keeps
      // returning the first.
      if (kept.equals(unit)) return kept;
    }
    return unit;
  }

  private BUnit(String name, String symbol, BDimension dim, double scale, double offset, boolean isPrefix)
  {
    this.name = name;
    this.symbol = symbol;
    this.dimension = dim;
    this.scale = scale;
    this.offset = offset;
    this.isPrefix = isPrefix;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the unit name.
   */
  public String getUnitName() { return name; }

  /**
   * Get the display symbol.
   */
  public String getSymbol() { return symbol; }

  /**
   * Is the symbol written before the number (as for currency)?
   */
  public boolean getIsPrefix() { return isPrefix; }

////////////////////////////////////////////////////////////////
// Conversion
////////////////////////////////////////////////////////////////

  /**
   * Convert a value in this unit to the given unit.
   *
   * @throws UnitException if the units have different dimensions.
   */
  public double convertTo(BUnit to, double value)
  {
    // The same instance skips the dimension check and the arithmetic, returning the value exactly.
    if (to == this) return value;
    if (!dimension.equals(to.dimension))
      throw new UnitException("Cannot convert " + name + " to " + to.name);
    // If celsius is scale 1, offset 273.15 and fahrenheit is scale 5/9, offset 255.372, then 20 →
    // base 293.15 → 68.0.
    double base = value * scale + offset;
    return (base - to.offset) / to.scale;
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  /**
   * NULL is the unit meaning no unit.
   */
  public boolean isNull()
  {
    // Any unit named "null" counts as null and encodes as the lone name.
    return this == NULL || NULL_NAME.equals(name);
  }

  public int hashCode()
  {
    // Uses only fields that equals also compares, so equal units hash alike.
    return name.hashCode() ^ dimension.hashCode() ^ Double.hashCode(scale) ^ Double.hashCode(offset);
  }

  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof BUnit)) return false;
    BUnit u = (BUnit)obj;
    // Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, in line with
    // Double.hashCode.
    return name.equals(u.name) && symbol.equals(u.symbol) && dimension.equals(u.dimension) &&
      Double.compare(scale, u.scale) == 0 && Double.compare(offset, u.offset) == 0 &&
      isPrefix == u.isPrefix;
  }

  /**
   * The symbol.
   */
  public String toString(Context cx)
  {
    return symbol;
  }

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

  public String encodeToString()
  {
    if (isNull()) return NULL_NAME;
    StringBuilder s = new StringBuilder();
    escapeField(s, name);
    s.append(';');
    escapeField(s, symbol);
    s.append(';').append(dimension.encodeToString());
    // Double's text form parses back to the same double, so scale and offset round-trip exactly.
    s.append(';').append(scale);
    s.append(';').append(offset);
    s.append(';');
    if (isPrefix) s.append('p');
    return s.toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    if (s.equals(NULL_NAME)) return NULL;
    String[] f = splitFields(s, "Invalid unit: ");
    try
    {
      // A lone name is looked up in the unit database rather than in this registry.
      if (f.length == 1) return UnitDatabase.getUnit(f[0]);
      if (f.length != 6) throw new IOException("Invalid unit: " + s);
      BDimension dim = (BDimension)BDimension.DEFAULT.decodeFromString(f[2]);
      // make returns the kept instance for an equal unit, so decoding a registered unit yields the
      // same object.
      return make(f[0], f[1], dim, Double.parseDouble(f[3]), Double.parseDouble(f[4]), f[5].equals("p"));
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (RuntimeException e)
    {
      // Parse errors and runtime failures from make or the lookups reach callers as IOException.
      throw new IOException("Invalid unit: " + s, e);
    }
  }

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String NULL_NAME = "null";
  private static final Map<String, BUnit> units = new HashMap<>();

  private final String name;
  private final String symbol;
  private final BDimension dimension;
  private final double scale;
  private final double offset;
  private final boolean isPrefix;

  /**
   * The quantity of the unit database this unit belongs to, set when
   * the database loads.
   */
  UnitDatabase.Quantity quantity;

  /**
   * The unit meaning no unit.
   */
  public static final BUnit NULL = new BUnit(NULL_NAME, "", BDimension.NULL, 1.0d, 0.0d, false);
  public static final BUnit DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BUnit.class);
}
