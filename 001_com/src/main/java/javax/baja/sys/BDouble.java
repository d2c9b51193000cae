/*
 * Wraps a double as an immutable value and converts it to and from binary, string and display
 * forms. Instances come only from make, which returns shared constants for zero (including
 * negative zero), both infinities and NaN. equals, hashCode and compareTo treat NaN as equal to
 * itself and +0 as equal to -0. The string codec writes "+inf", "-inf" and "nan" tokens and
 * otherwise Java's decimal text, while decode also accepts locale-formatted numbers and remembers
 * the last locale that worked in shared static state. toString(double, Context) reads precision,
 * units, radix and flag facets and builds display text from a cache of DecimalFormat patterns.
 */
package javax.baja.sys;

import com.tridium.sys.Nre;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.units.BUnit;
import javax.baja.units.BUnitConversion;

/**
 * BDouble is an immutable double primitive wrapper.
 */
public final class BDouble
    extends BNumber
{
  public static final BDouble POSITIVE_INFINITY = new BDouble(Double.POSITIVE_INFINITY);  
  public static final BDouble NEGATIVE_INFINITY = new BDouble(Double.NEGATIVE_INFINITY);
  public static final BDouble NaN = new BDouble(Double.NaN);
  public static final BDouble DEFAULT = new BDouble(0.0);
  
  public static BDouble make(double value)
  {
    // Both 0.0 and -0.0 compare equal to 0, so negative zero collapses to DEFAULT; the other
    // special values also return their shared constants instead of new instances.
    if (value == 0) return DEFAULT;
    if (value == Double.NEGATIVE_INFINITY) return NEGATIVE_INFINITY;
    if (value == Double.POSITIVE_INFINITY) return POSITIVE_INFINITY;
    if (Double.isNaN(value)) return NaN;      
    return new BDouble(value);
  }
  
  public static BDouble make(String s)
  {
    // Parsing follows decode, so an unparseable string throws NumberFormatException.
    return make(BDouble.decode(s));
  }

  private BDouble(double value)
  {
    this.value = value;
  }
  
  /**
   * Java narrowing applies here and in getLong: fractions truncate toward zero (3.9 gives 3, -3.9
   * gives -3), NaN gives 0 and out-of-range values saturate at the type's bounds.
   */
  public int getInt() { return (int)value; }
  
  public float getFloat() { return (float) value;  }
  
  public long getLong() { return (long)value; }
  
  public double getDouble() { return value; }
  
  @Override
  public int hashCode()
  {
    // Same folding as Double.hashCode: the high and low 32 bits of the raw IEEE bits are XORed.
    long bits = Double.doubleToLongBits(value);
    return (int)(bits ^ (bits >>> 32));
  }

  @Override
  public boolean equals(Object that)
  {
    if (that instanceof BDouble)
    {
      double d = ((BDouble)that).value;
      if (d == this.value) return true;
      
      // NaN is treated as equal to NaN
      if (Double.isNaN(d) && Double.isNaN(this.value)) return true;
      
      return false; //don't invoke Double.equals here to ensure +0 == -0
    }
    return false;
  }
  
  public static boolean equals(double d1, double d2)
  {
    if (d1 == d2) return true;
    
    // NaN is treated as equal to NaN
    if (Double.isNaN(d1) && Double.isNaN(d2)) return true;
    
    return false; //don't invoke Double.equals here to ensure +0 == -0
  }
  
  /**
   * Orders by numeric value against any BNumber, putting NaN after every non-NaN value; a
   * non-BNumber argument throws ClassCastException.
   */
  public int compareTo(Object that)
  {
    double d1 = this.value;
    double d2 = ((BNumber)that).getDouble();

    if (d1 == d2) return 0;

    // NaN is treated as equal to NaN
    if (Double.isNaN(d1) && Double.isNaN(d2)) return 0;

    // Reached only when the values differ and are not both NaN: a larger or NaN argument gives -1,
    // so a NaN on this side gives 1 and sorts last.
    if (d1 < d2 || Double.isNaN(d2)) return -1;
    
    return 1; //don't invoke Double.compareTo here to ensure +0 == -0
  }
  
  ////////////////////////////////////////////////////////////////
  // BDouble
  ////////////////////////////////////////////////////////////////    
  
  public String toString(Context cx)
  {
    return toString(this.value, cx);
  }
  
  ////////////////////////////////////////////////////////////////
  // BObject
  ////////////////////////////////////////////////////////////////  

  public void encode(DataOutput out)
    throws IOException
  {
    // Eight-byte IEEE form; decode reads it back through make, so special values map back to the
    // shared constants.
    out.writeDouble(this.value);
  }
  
  public BObject decode(DataInput in)
    throws IOException
  {
    return BDouble.make(in.readDouble());
  }
  
  public String encodeToString()
    throws IOException
  {
    return BDouble.encode(this.value);
  }
  
  public BObject decodeFromString(String s) 
    throws IOException
  {
    try
    {
      return BDouble.make(s);
    }
    catch(RuntimeException e)
    {
      // NumberFormatException from decode and any other runtime failure surface as IOException
      // carrying the input text.
      throw new IOException("Invalid double: " + s + "\n" + e.toString());
    }
  }
  
  public Type getType() { return TYPE; }
  
  ////////////////////////////////////////////////////////////////
  // Statics
  ////////////////////////////////////////////////////////////////    
  
  public static String encode(double value)
  {
    // Special values use tokens that decode checks first; e.g. 1.5 encodes as "1.5" and 1e20 as
    // "1.0E20", both readable by Double.parseDouble.
    if (value == Double.POSITIVE_INFINITY)
      return "+inf";
    else if (value == Double.NEGATIVE_INFINITY)
      return "-inf";
    else if (Double.isNaN(value))
      return "nan";
    else
      return String.valueOf(value);
  }
  
  public static double decode(String s)
  {      
    if (s.equals("+inf")) return Double.POSITIVE_INFINITY;
    if (s.equals("-inf")) return Double.NEGATIVE_INFINITY;
    if (s.equals("nan")) return Double.NaN;

    // The FINE check is made once so log text is built only when it will be written.
    boolean loggable = LOG.isLoggable(Level.FINE);
    StringBuilder logData = null;
    
    // Until lastWorkingLocale is first set, decoding goes straight to Double.parseDouble;
    // afterwards the remembered locale and then the JVM default locale are tried first, so a
    // string either can read takes that locale's meaning.
    if (lastWorkingLocale != null) {
      if(loggable) {
        LOG.fine("Trying lastWorkingLocale: " + lastWorkingLocale);
      }
      Number number = tryLocale(s, lastWorkingLocale, loggable);
      if(number != null) {
        return(number.doubleValue());
      }
      
      // Identity comparison skips a second parse when the remembered locale is the same object as
      // the default.
      if(lastWorkingLocale != Locale.getDefault()) {
        if(loggable) {
          LOG.fine("Trying default: " + Locale.getDefault());
        }
        number = tryLocale(s, Locale.getDefault(), loggable);
        if(number != null) {
          return(number.doubleValue());
        }
      }
    }

    try {
      if(loggable) {
        LOG.fine(String.format("Decoding '%s'", s));
        logData = new StringBuilder("  Decoding with Double.parseDouble\t");
      }
      double ret = Double.parseDouble(s);
      if(loggable) {
        logData.append("  (Success!)");
      }
      return(ret);
    } catch(Exception e) {
      if(loggable) {
        logData.append("  (Failed)");
      }
    } finally {
      // The finally block writes the log line whether parseDouble succeeded or threw.
      if(loggable) {
        LOG.fine(logData.toString());
      }
    }
        
    // Last resort: each locale with a NumberFormat is tried in the order returned, and the first
    // one that consumes the whole string wins and becomes the remembered locale.
    Locale[] locales = NumberFormat.getAvailableLocales();
    for(Locale locale : locales) {
      Number number = tryLocale(s, locale, loggable);
      if(number != null) {
        return(number.doubleValue());
      }
    }
    
    throw new NumberFormatException("Invalid character - unable to decode BDouble: " + s);    
  }

  private static Number tryLocale(String s, Locale locale, boolean loggable) {

    ParsePosition pos = new ParsePosition(0);
    final DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(locale);
    format.setGroupingUsed(false); // grouping separators are not accepted
    StringBuilder logData = null;

    if(loggable) {
      logData = new StringBuilder();
      logData.append(formatLocale(locale, format));
    }

    Number num = format.parse(s, pos);
    // A parse counts only if it consumed the entire string; with grouping off a grouping character
    // ends the parse early, so "1,234" fails in an English locale but reads as 1.234 in a locale
    // whose decimal separator is a comma.
    if(pos.getIndex() != s.length() || num == null) {
      if(loggable) {
        logData.append(" (Failed)");
        LOG.fine(logData.toString());
      }
      return(null);
    }

    if(loggable) {
      logData.append(" (Success!)");
      LOG.fine(logData.toString());
      LOG.fine("Changing lastWorkingLocale to " + locale);
    }

    // A success here changes which locale the next decode call tries first.
    lastWorkingLocale = locale;
    return(num);
  }

  private static String formatLocale(Locale locale, DecimalFormat format) {
    return(String.format("  Decoding with locale: %5s %3s (%20s) %s (%20s)- %20s\t", locale, locale.getCountry(), locale.getDisplayCountry(),
        locale.getLanguage(), locale.getDisplayLanguage(), format.toLocalizedPattern()));
  }
  
  /**
   * Formats are cached per precision and separator flag; with precision 2 and sep true the pattern
   * is "#,##0.00". Access to the cache is synchronised and each caller gets its own copy of the format.
   */
  static synchronized DecimalFormat getFormatter(int precision, boolean sep)
  {
    String key = precision + "" + sep;
    DecimalFormat format = formatters.get(key);
    if (format == null)
    {
      StringBuilder s = new StringBuilder(16);
      // Precision 0 or below yields no decimal point, e.g. "#0" formats 2.6 as "3".
      if (sep) s.append("#,##0"); else s.append("#0");
      if (precision > 0)
      {
        s.append('.');
        for (int i=0; i<precision; ++i) s.append('0');
      }
      format = new DecimalFormat(s.toString());
      formatters.put(key, format);
    }
    // A clone is returned because DecimalFormat is mutable and not thread-safe, so callers never
    // share the cached instance.
    return (DecimalFormat) format.clone();
  }
  
  public static String toString(double value, Context cx)
  {
    // Defaults apply when cx is null or a facet is absent: two decimals, base 10, no separators or
    // forced sign, and units shown if given.
    int precision       = 2;
    BUnit units         = null;
    int radix           = 10;
    int conversionHints = Nre.unitConversion;
    boolean showUnits   = true;
    boolean showSep     = false;
    boolean showPlus    = false;

    if (cx != null)
    {
      BNumber precisionNum = (BNumber)cx.getFacet("precision");
      if (precisionNum != null) precision  = precisionNum.getInt();
      units = (BUnit)cx.getFacet("units");
      // if cx.units is non-null we check if it is a BUnit.NULL instance
      // if it is, we treat it as if cx.units is null
      if (units != null && units.isNull()) units = null;
      BNumber radixNum = (BNumber)cx.getFacet("radix");
      if (radixNum != null) radix = radixNum.getInt();
      // Missing keys keep the current defaults passed as the second argument.
      conversionHints = cx.getFacets().geti("unitConversion", conversionHints);
      showUnits       = cx.getFacets().getb("showUnits", showUnits);
      showSep         = cx.getFacets().getb("showSeparators", showSep);
      showPlus        = cx.getFacets().getb("forceSign", showPlus);
    }

    // Conversion happens only with units and non-zero hints; the value is converted before
    // formatting so the shown symbol matches the number.
    if (conversionHints != 0 && units != null)
    {
      BUnitConversion conv = BUnitConversion.make(conversionHints);
      BUnit nbu = conv.getDesiredUnit(units);
      if (nbu != units)
      {
        value = units.convertTo(nbu, value);
        units = nbu;
      }
    }

    String pos = "";
    // Only strictly positive values get "+"; zero and negatives keep their own rendering.
    if (showPlus && value > 0) pos = "+";
    
    String prefix = pos;
    if (showUnits && units != null && units.getIsPrefix())
    {
      prefix += units.getSymbol() + ' ';
    }

    String s = null;
    if (radix != 10)
    {
      // Non-decimal radixes truncate to int and skip the sign and prefix symbol, e.g. 255.9 in
      // radix 16 gives "ff"; a suffix unit is still appended below.
      if (radix == 2) s = Integer.toBinaryString((int)value);
      else if (radix == 8) s = Integer.toOctalString((int)value);
      else if (radix == 16) s = Integer.toHexString((int)value);
      else s = Integer.toString((int)value, radix);
    }
    else if (value == Double.POSITIVE_INFINITY)
    {
      // Infinite and NaN values also omit the prefix text and use the same tokens as encode.
      s = "+inf";
    }
    else if (value == Double.NEGATIVE_INFINITY)
    {
      s = "-inf";
    }
    else if (Double.isNaN(value))
    {
      s = "nan";
    }
    else if(Math.IEEEremainder(value, 1) == 0)
    {
      // integral values beyond exact long precision use the plain number format
      if((long)Math.abs(value) >= MAX_LONG_PREC) {
        // At or above the limit a clone of the shared default-locale number format is used instead
        // of the precision pattern.
        s = prefix + ((DecimalFormat) fSN.clone()).format(value);  
      } else {
        s = prefix + getFormatter(precision, showSep).format(value);
      }
    }
    else
    {
      // With precision 1 and separators on, 1234.56 formats through "#,##0.0" as "1,234.6" in an
      // English locale.
      s = prefix + getFormatter(precision, showSep).format(value);
    }

    // Non-prefix units follow the number after one space; prefix units were already placed before
    // it.
    if (showUnits && units != null && !units.getIsPrefix()) s += ' ' + units.getSymbol();

    return s;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////  

  private double value;                                                    // value
  public static final Type TYPE = Sys.loadType(BDouble.class);
  
  /**
   * Guarded by the synchronized getFormatter; entries are added per precision and flag pair and
   * never removed.
   */
  private static Map<String, DecimalFormat> formatters = new HashMap<String, DecimalFormat>();
  private static DecimalFormat fSN = (DecimalFormat) NumberFormat.getNumberInstance();
  /**
   * Set by tryLocale on each success and read by decode; null until a locale parse first succeeds.
   */
  private static Locale lastWorkingLocale = null;
  /**
   * Equals 2^53 (9007199254740992), past which not every integer is representable as a double.
   */
  private static final long MAX_LONG_PREC = 0x20000000000000l;
  protected static Logger LOG = Logger.getLogger("sys");
}
