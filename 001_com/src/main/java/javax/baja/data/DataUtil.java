/*
 * Converts a data value to a string made of its type's one-character symbol, a colon and its
 * encoded text, and converts such strings back. marshal takes the symbol from the value's type,
 * while unmarshal looks the type up again through DataTypes and decodes with an instance of that
 * type. Null maps to the literal "null" in both directions.
 */
package javax.baja.data;

import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Type;

/**
 * DataUtil marshals data values to and from "symbol:encoding" strings.
 */
public class DataUtil
{
  public static String marshal(BIDataValue v)
    throws IOException
  {
    // Forwards by casting, so a data value that is not a BObject fails here with
    // ClassCastException.
    return marshal((BObject)v);
  }

  public static String marshal(BObject v)
    throws IOException
  {
    if (v == null) return "null";
    StringBuffer out = new StringBuffer();
    out.append(v.getType().getDataTypeSymbol());
    out.append(':');
    // Only string and ord text is SlotPath-escaped, and unmarshal unescapes exactly these two
    // types, so the two branch sets must change together; any other value must be a BSimple or the
    // cast throws.
    if (v instanceof BString)
      out.append(SlotPath.escape(v.toString()));
    else if (v instanceof BOrd)
      out.append(SlotPath.escape(((BSimple)v).encodeToString()));
    else
      out.append(((BSimple)v).encodeToString());
    return out.toString();
  }

  public static BObject unmarshal(String s)
    throws IOException
  {
    if (s.equals("null")) return null;
    // Input must be at least two characters long, or charAt throws StringIndexOutOfBoundsException
    // rather than IOException; for "x:abc" the symbol is 'x' and the text decoded is "abc".
    char symbol = s.charAt(0);
    if (s.charAt(1) != ':') throw new IOException("Expecting colon " + s);
    s = s.substring(2);
    Type base = DataTypes.getBySymbol(symbol);
    if (base == null) throw new IOException("Unknown symbol " + symbol);
    if (base == BString.TYPE)
      return BString.make(SlotPath.unescape(s));
    else if (base == BOrd.TYPE)
      return ((BSimple)base.getInstance()).decodeFromString(SlotPath.unescape(s));
    else
      return ((BSimple)base.getInstance()).decodeFromString(s);
  }

}
