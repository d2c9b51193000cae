package javax.baja.data;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIObject;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BMarker;
import javax.baja.sys.BNumber;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

/**
 * DataTypes maps the one-character symbols of the data value types to
 * their types, and converts cell objects to the primitive values that
 * the binary table encoding writes.
 */
public final class DataTypes
{
  private DataTypes()
  {
  }

////////////////////////////////////////////////////////////////
// Symbols
////////////////////////////////////////////////////////////////

  /**
   * Get the data value type with the given symbol, or null if the
   * symbol names no data type.
   */
  public static Type getBySymbol(char symbol)
  {
    // Symbols are case-sensitive: 'e' and 'E' give different types.
    switch (symbol)
    {
      case 'b': return BBoolean.TYPE;
      case 'i': return BInteger.TYPE;
      case 'l': return BLong.TYPE;
      case 'f': return BFloat.TYPE;
      case 'd': return BDouble.TYPE;
      case 's': return BString.TYPE;
      case 'e': return BDynamicEnum.TYPE;
      case 'E': return BEnumRange.TYPE;
      case 'a': return BAbsTime.TYPE;
      case 'r': return BRelTime.TYPE;
      case 'z': return BTimeZone.TYPE;
      case 'u': return BUnit.TYPE;
      case 'o': return BOrd.TYPE;
      case 'm': return BMarker.TYPE;
      default:  return null;
    }
  }

////////////////////////////////////////////////////////////////
// Conversions
////////////////////////////////////////////////////////////////

  /**
   * Convert a number, boolean or numeric string to an int.
   */
  public static int otoi(Object o)
  {
    // BNumber is tested before Number. Narrowing truncates: 3.9 gives 3, and a long keeps only its
    // low 32 bits.
    if (o instanceof BNumber) return ((BNumber)o).getInt();
    if (o instanceof Number) return ((Number)o).intValue();
    if (isBoolean(o)) return toBoolean(o) ? 1 : 0;
    // The text is trimmed, so " 42 " gives 42. Non-numeric text throws NumberFormatException, not
    // ClassCastException.
    if (isString(o)) return Integer.parseInt(toText(o).trim());
    // null and every other type end here, since instanceof is false for null.
    throw mismatch(o, "int");
  }

  /**
   * Convert a number, boolean or numeric string to a long.
   */
  public static long otol(Object o)
  {
    if (o instanceof BNumber) return ((BNumber)o).getLong();
    if (o instanceof Number) return ((Number)o).longValue();
    if (isBoolean(o)) return toBoolean(o) ? 1L : 0L;
    if (isString(o)) return Long.parseLong(toText(o).trim());
    throw mismatch(o, "long");
  }

  /**
   * Convert a number, boolean or numeric string to a float.
   */
  public static float otof(Object o)
  {
    if (o instanceof BNumber) return ((BNumber)o).getFloat();
    if (o instanceof Number) return ((Number)o).floatValue();
    if (isBoolean(o)) return toBoolean(o) ? 1f : 0f;
    if (isString(o)) return Float.parseFloat(toText(o).trim());
    throw mismatch(o, "float");
  }

  /**
   * Convert a number, boolean or numeric string to a double.
   */
  public static double otod(Object o)
  {
    if (o instanceof BNumber) return ((BNumber)o).getDouble();
    if (o instanceof Number) return ((Number)o).doubleValue();
    if (isBoolean(o)) return toBoolean(o) ? 1d : 0d;
    if (isString(o)) return Double.parseDouble(toText(o).trim());
    throw mismatch(o, "double");
  }

  /**
   * Convert a boolean, number (true when not zero) or string
   * ("true" ignoring case) to a boolean.
   */
  public static boolean otob(Object o)
  {
    if (isBoolean(o)) return toBoolean(o);
    // Any nonzero value, NaN included, is true. Example: 0.5 gives true.
    if (o instanceof BNumber) return ((BNumber)o).getDouble() != 0d;
    if (o instanceof Number) return ((Number)o).doubleValue() != 0d;
    // Any text but "true", ignoring case, such as "1" or "yes", gives false instead of throwing.
    if (isString(o)) return Boolean.parseBoolean(toText(o).trim());
    throw mismatch(o, "boolean");
  }

  /**
   * Convert any object to its string: the text of a string, the
   * default text of a baja object, "null" for null.
   */
  public static String otos(Object o)
  {
    if (o == null) return "null";
    if (isString(o)) return toText(o);
    // The text is made with a null context.
    if (o instanceof BIObject) return ((BIObject)o).toString(null);
    return o.toString();
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private static boolean isBoolean(Object o)
  {
    return o instanceof BBoolean || o instanceof Boolean;
  }

  private static boolean toBoolean(Object o)
  {
    if (o instanceof BBoolean) return ((BBoolean)o).getBoolean();
    // Reached only after isBoolean, so the cast cannot fail.
    return (Boolean)o;
  }

  private static boolean isString(Object o)
  {
    return o instanceof BString || o instanceof String;
  }

  private static String toText(Object o)
  {
    if (o instanceof BString) return ((BString)o).getString();
    // Reached only after isString, so the cast cannot fail.
    return (String)o;
  }

  private static ClassCastException mismatch(Object o, String to)
  {
    String from = o == null ? "null" : o.getClass().getName();
    return new ClassCastException("Cannot convert " + from + " to " + to);
  }
}
