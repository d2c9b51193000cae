package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import javax.baja.data.BIDataValue;
import javax.baja.data.DataUtil;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IntHashMap;
import javax.baja.units.BUnit;
import javax.baja.user.BUser;

/**
 * Facets is an abstraction for a general set of
 * (name, value) pairs.  Facets internally maintains
 * immutable parallel arrays of keys and values.
 *
 */
public final class BFacets
  extends BSimple
  implements Context
{

////////////////////////////////////////////////////////////////
// Reserved Facet Keys
////////////////////////////////////////////////////////////////

  /** Key "min" which maps to a BNumber */
  public static final String MIN = "min";
  /** Key "max" which maps to a BNumber */
  public static final String MAX = "max";
  /** Key "trueText" which maps to a BString */
  public static final String TRUE_TEXT = "trueText";
  /** Key "falseText" which maps to a BString */
  public static final String FALSE_TEXT = "falseText";
  /** Key "precision" which maps to a BInteger */
  public static final String PRECISION = "precision";
  /** Key "units" which maps to a BUnit */
  public static final String UNITS = "units";
  /** Key "radix" which maps to a BInteger */
  public static final String RADIX = "radix";
  /** Key "range" which maps to a BEnumRange */
  public static final String RANGE = "range";
  /** Facet for the BAbsTime codec */
  public static final String SHOW_DATE = "showDate";
  /** Facet for the BAbsTime codec */
  public static final String SHOW_TIME = "showTime";
  /** Facet for the BAbsTime codec */
  public static final String SHOW_SECONDS = "showSeconds";
  /** Facet for the BAbsTime codec */
  public static final String SHOW_MILLISECONDS = "showMilliseconds";
  /** Facet for the BAbsTime codec */
  public static final String SHOW_TIME_ZONE = "showTimeZone";
  /** Facet for the BAbsTime codec */
  public static final String TIME_ZONE = "TimeZone";
  /** Key "multiLine" */
  public static final String MULTI_LINE = "multiLine";
  /** Key "fieldWidth" */
  public static final String FIELD_WIDTH = "fieldWidth";
  /** Key "allowNull" */
  public static final String ALLOW_NULL = "allowNull";
  /** Key "ordRelativize" */
  public static final String ORD_RELATIVIZE = "ordRelativize";
  /** Key "fieldEditor" */
  public static final String FIELD_EDITOR = "fieldEditor";
  /** Key "uxFieldEditor" */
  public static final String UX_FIELD_EDITOR = "uxFieldEditor";
  /** Key "inplaceEditor" */
  public static final String INPLACE_EDITOR = "inplaceEditor";

  /** Key "cellEditor" */
  public static final String CELL_EDITOR = "cellEditor";
  /** Key "targetType" */
  public static final String TARGET_TYPE = "targetType";
  /** Key "unitConversion" */
  public static final String UNIT_CONVERSION = "unitConversion";
  /** Key "realms" */
  public static final String REALMS = "realms";
  /** Key "showUnits" */
  public static final String SHOW_UNITS = "showUnits";
  /** Key "showSeparators" */
  public static final String SHOW_SEPARATORS = "showSeparators";
  /** Key "forceSign" */
  public static final String FORCE_SIGN = "forceSign";
  /** Key "encoderFile" */
  public static final String ENCODER_FILE = "encoderFile";
  /** Key "maxOverrideDuration" */
  public static final String MAX_OVERRIDE_DURATION = "maxOverrideDuration";
  /** Key "namespace" */
  public static final String NAMESPACE = "namespace";

/////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////
  
  /**
   * Make Facets by combining a BBoolean's
   * trueString and falseString properties.
   */
  public static BFacets makeBoolean(BString trueString, BString falseString)
  {
    return factory(BOOLEAN_KEYS,
              new BIDataValue[] { trueString, falseString });
  }
  
  /**
   * Make Facets for a BBoolean with a trueText and falseText.
   */
  public static BFacets makeBoolean(String trueText, String falseText)
  {
    return makeBoolean(BString.make(trueText), BString.make(falseText));
  }
  
  /**
   * Make default Facets for a BBoolean with a
   * trueText of "true" and falseText of "false".
   */
  public static BFacets makeBoolean() { return makeBoolean(TRUE_STRING, FALSE_STRING); }
    

  /**
   * Make Facets for a BNumber with units, precision, min 
   * and max range properties.  Pass in null for units if
   * BUnit.NULL should be used.
   */
  public static BFacets makeNumeric(BUnit units, BInteger precision, 
                                    BNumber min, BNumber max)
  {
    if (units == null) units = BUnit.NULL;
    return factory(NUMERIC_KEYS,
                    new BIDataValue[] { units, precision, min, max });
  }
  
  /**
   * Make default Facets for a BNumber with a default
   * precision of 1, BUnit.NULL units, and a range
   * from -infinity to infinity.
   */
  public static BFacets makeNumeric() { return makeNumeric(null, BInteger.make(1), BDouble.NEGATIVE_INFINITY, BDouble.POSITIVE_INFINITY); }
  
  /**
   * Make default Facets for a BNumber which specifies
   * precision, BUnit.NULL units, and a range from
   * -infinity to infinity.
   */
  public static BFacets makeNumeric(int precision)
  {
    return makeNumeric(null, BInteger.make(precision), BDouble.NEGATIVE_INFINITY, BDouble.POSITIVE_INFINITY);
  }
  
  /**
   * Make default Facets for a BNumber which specifies
   * precision and unit, and a range from -infinity to infinity.
   */
  public static BFacets makeNumeric(BUnit units, int precision)
  {
    return makeNumeric(units, BInteger.make(precision), BDouble.NEGATIVE_INFINITY, BDouble.POSITIVE_INFINITY);
  }
  
  /**
   * Make default Facets for a BNumber which uses a
   * defualt precision of 1, and specifies units, min
   * and max range properties.
   */
  public static BFacets makeNumeric(BUnit units, BNumber min, BNumber max)
  {
    return makeNumeric(units, BInteger.make(1), min, max);
  }
  
  /**
   * Make Facets for a BNumber with units, precision, min 
   * and max range properties.
   */
  public static BFacets makeNumeric(BUnit units, int precision, double min, double max)
  {
    return makeNumeric(units, BInteger.make(precision), BDouble.make(min), BDouble.make(max));
  }
   
  /**
   * Make Facets for a BInteger with units, min, max
   * and radix properties.  Pass in null for units 
   * if BUnit.NULL should be used.
   */
  public static BFacets makeInt(BUnit units, int min, int max, int radix)
  {
    if (units == null) units = BUnit.NULL;
    return factory(INT_KEYS,
                    new BIDataValue[] { units, BInteger.make(min), BInteger.make(max), BInteger.make(radix) });
  }
  
  /**
   * Make Facets for a BInteger with units and 
   * range properties and a default radix of 10.
   */
  public static BFacets makeInt(BUnit units, int min, int max)
  {
    return makeInt(units, min, max, 10);
  }
  
  /**
   * Make Facets for a BInteger with units and 
   * range properties and a default radix of 10.
   * and default range of Integer.MIN_VALUE.. Integer.MAX_VALUE.
   */
  public static BFacets makeInt(BUnit units)
  {
    return makeInt(units, Integer.MIN_VALUE, Integer.MAX_VALUE, 10);
  }
  
  /**
   * Make Facets for a BInteger with units unspecified 
   * and the range given.
   */
  public static BFacets makeInt(int min, int max)
  {
    return makeInt(null, min, max, 10);
  }
  
  /**
   * Make default Facets for a BInteger with units 
   * BUnit.NULL, and a range from Integer.MIN_VALUE 
   * to Integer.MAX_VALUE.
   */
  public static BFacets makeInt() 
  { 
    return makeInt(null, Integer.MIN_VALUE, Integer.MAX_VALUE, 10); 
  }

  /**
   * Make Facets for a BEnum with specified EnumRange.
   */
  public static BFacets makeEnum(BEnumRange range)
  {
    if (range == null) range = BEnumRange.NULL;
    // The instance is cached on the range itself, so repeated calls for one range return the same
    // facets object. NULL stands in for a null range.
    if (range.asFacets == null)
      range.asFacets = factory(ENUM_KEYS, new BIDataValue[] { range });
    return range.asFacets;
  }

  /**
   * Make Facets for a BEnum with default range (BEnumRange.NULL).
   */
  public static BFacets makeEnum() { return makeEnum(null); }

/////////////////////////////////////////////////////////////////
// Make
/////////////////////////////////////////////////////////////////

  public static BFacets make(String key, boolean value) { return make(key, BBoolean.make(value)); }
  public static BFacets make(String key, int v)    { return make(key, BInteger.make(v)); }
  public static BFacets make(String key, long v)   { return make(key, BLong.make(v)); }
  public static BFacets make(String key, String v) { return make(key, BString.make(v)); }

  /**
   * Make Facets with a single name/value pair.
   */
  public static BFacets make(String key, BIDataValue value)
  {
    // A range value goes through makeEnum, so it picks up the cached per-range instance and skips
    // name validation.
    if (key.equals(RANGE) && value instanceof BEnumRange)
      return makeEnum((BEnumRange)value);
    
    // Each key must be a valid slot name and each value non-null, otherwise construction throws.
    SlotPath.verifyValidName(key);
    verifyValue(value);
    return factory(new String[] { key }, new BIDataValue[] { value });
  }

  /**
   * Make Facets with two name/value pairs.
   */
  public static BFacets make(String name1,  BIDataValue value1,
                             String name2,  BIDataValue value2)
  {
    SlotPath.verifyValidName(name1);
    verifyValue(value1);
    SlotPath.verifyValidName(name2);
    verifyValue(value2);
    return factory(new String[] { name1, name2 }, new BIDataValue[] { value1, value2 });
  }
  
  /**
   * Make Facets with three name/value pairs.
   */
  public static BFacets make(String name1,  BIDataValue value1,
                                    String name2,  BIDataValue value2,
                                    String name3,  BIDataValue value3)
  {
    SlotPath.verifyValidName(name1);
    verifyValue(value1);
    SlotPath.verifyValidName(name2);
    verifyValue(value2);
    SlotPath.verifyValidName(name3);
    verifyValue(value3);
    return factory(new String[] { name1, name2, name3 }, new BIDataValue[] { value1, value2, value3 });
  }

  /**
   * Decode a BFacets from an encoded BString.  
   * This method may throw an exception if the 
   * encoding is malformed somehow.
   */
  public static BFacets make(String in) 
    throws IOException
  {
    return (BFacets)DEFAULT.decodeFromString(in);
  }

  /**
   * Safely construct Facets from String.
   * If invalid format, return NULL.
   */
  public static BFacets tryMake(String s)
  {
    try
    {
      return BFacets.make(s);
    }
    catch (IOException e)
    {
      return BFacets.NULL;
    }
  }

  /**
   * Construct from a Java Map.
   */
  public static BFacets make(Map<String, ? extends BIDataValue> map)
  {
    // An empty map always gives back the shared NULL. Keys follow the map's own iteration order.
    if (map.isEmpty()) return NULL;
      
    String[] keys = new String[map.size()];
    BIDataValue[] vals = new BIDataValue[map.size()];
    
    int i=0;
    for(String key : map.keySet())
    {
      SlotPath.verifyValidName(key);
      BIDataValue value = map.get(key);
      verifyValue(value);
      keys[i] = key; 
      vals[i] = value;
      i++;
    }

    return factory(keys, vals);
  }
  
  /**
   * Construct from keys to value mappings.
   */
  public static BFacets make(String[] keys, BIDataValue[] values)
  {
    // Key and value arrays must be parallel, with equal lengths.
    if (keys.length != values.length) throw new IllegalArgumentException();    

    // check invariants
    for (int i=0; i<values.length; ++i)
    {
      SlotPath.verifyValidName(keys[i]);
      verifyValue(values[i]);
    }
    
    // Both arrays are cloned because the constructor rewrites the keys in place and the instance
    // relies on its arrays never changing.
    return factory((String[])keys.clone(), (BIDataValue[])values.clone());
  }
  
  /**
   * Construct copy of that Facets instance, then
   * put new name/value into it, and 
   * return new Facets instance.
   */
  public static BFacets make(BFacets that, String name, BIDataValue value)
  {
    SlotPath.verifyValidName(name);
    verifyValue(value);
    
    // an existing key is replaced in place
    int index = that.indexOf(name);
    if (index >= 0)
    {
      // Setting a key to an equal value returns the same instance, so callers can compare by
      // reference to tell whether anything changed.
      if (that.values[index].equals(value)) return that;
      
      BIDataValue[] copy = (BIDataValue[])that.values.clone();
      copy[index] = value;
      // Passing that.keys without a copy is fine only because the constructor reinterns each
      // element in place and the array is never changed after that. The skip-intern marker carries
      // over to the result.
      return factory(that.keys, copy, that.pickle == SKIP_INTERN_PICKLE);
    }
    
    // we will have one more slot than current size
    int newSize = that.keys.length + 1;
    
    String[] newKeys = new String[newSize];
    BIDataValue[] newVals = new BIDataValue[newSize];
    
    System.arraycopy(that.keys, 0, newKeys, 0, that.keys.length);
    System.arraycopy(that.values, 0, newVals, 0, that.keys.length);
    
    // A new key is always appended at the end, so the existing keys keep their order and their
    // positions.
    newKeys[newSize-1] = name;
    newVals[newSize-1] = value;
    
    return factory(newKeys, newVals, that.pickle == SKIP_INTERN_PICKLE);
  }  
  
  /**
   * Make a new Facets instance that removed the
   * specified key or return the current one if
   * key not found.
   */
  public static BFacets makeRemove(BFacets that, String key)
  {
    int keyIndex = that.indexOf(key);
    if (keyIndex < 0) // not found
      return that;

    if (that.keys.length == 1) // only one value
      return NULL;

    int newSize = that.keys.length-1;
    String[] newKeys = new String[newSize];
    System.arraycopy(that.keys, 0, newKeys, 0, keyIndex);
    // This shifts the tail left by one. Example: with keys [a,b,c] and keyIndex 1, newSize is 2,
    // and one element (c) is copied into position 1.
    System.arraycopy(that.keys, keyIndex+1, newKeys, keyIndex, newSize-keyIndex);

    BIDataValue[] newVals = new BIDataValue[newSize];
    System.arraycopy(that.values, 0, newVals, 0, keyIndex);
    System.arraycopy(that.values, keyIndex+1, newVals, keyIndex, newSize-keyIndex);

    return factory(newKeys, newVals, that.pickle == SKIP_INTERN_PICKLE);
  }

  /**
   * Make a new Facets instance that removes the
   * specified keys or return the current instance
   * if none of the keys are found.
   */
  public static BFacets makeRemove(BFacets that, String[] keys)
  {
    // Facets with no keys always give back NULL, even when keys is empty.
    if (that.keys.length == 0) return NULL;

    IntHashMap removeKeys = new IntHashMap();
    for (String str : keys)
    {
      int i = that.indexOf(str);
      if (i >= 0) removeKeys.put(i, str);
    }

    if (removeKeys.isEmpty()) return that;

    int newSize = that.keys.length - removeKeys.size();
    String[] newKeys = new String[newSize];
    BIDataValue[] newVals = new BIDataValue[newSize];

    int index = 0;
    for (int i = 0, len = that.keys.length;  i<len ; i++)
    {
      // Lookup is by index, so listing the same key twice in the request removes it only once and
      // keeps the size arithmetic right.
      if (removeKeys.get(i) != null) continue;
      
      newKeys[index] = that.keys[i];
      newVals[index] = that.values[i];
      index++;
    }

    return factory(newKeys, newVals, that.pickle == SKIP_INTERN_PICKLE);
  }

  /**
   * Merge two Facets instances; values in b
   * replace values in a with the same key.
   */
  public static BFacets make(BFacets a, BFacets b)
  {
    if (a == null || a.isNull()) return (b == null) ? NULL : b;
    if (b == null || b.isNull()) return a;

    // This sizes the arrays for the worst case of no shared keys. Example: a has {x,y} and b has
    // {y,z}, so n starts at 4 and ends at 3, which forces the shrink below.
    int n = a.keys.length + b.keys.length;
    String[] keys   = new String[n];
    BIDataValue[] values = new BIDataValue[n];
    System.arraycopy(a.keys, 0, keys, 0, a.keys.length);
    System.arraycopy(a.values, 0, values, 0, a.values.length);
    n = a.keys.length;
    for (int i=0; i<b.keys.length; ++i)
    {
      int index = a.indexOf(b.keys[i]);
      if (index == -1)
      {
        keys[n] = b.keys[i];
        values[n] = b.values[i];
        n++;
      }
      else
      {
        // On a shared key b's value wins, but the key stays in a's position.
        values[index] = b.values[i];
      }
    }

    // If either input was marked to skip interning, the merged result is not interned either.
    boolean shouldSkipIntern = a.pickle == SKIP_INTERN_PICKLE || b.pickle == SKIP_INTERN_PICKLE;
    // create new Facets
    if (n != keys.length)
    {
      String[] shrinkKeys     = new String[n];
      BIDataValue[] shrinkValues   = new BIDataValue[n];
      System.arraycopy(keys,   0, shrinkKeys  , 0, n);
      System.arraycopy(values, 0, shrinkValues, 0, n);
      return factory(shrinkKeys, shrinkValues, shouldSkipIntern);
    }
    return factory(keys, values, shouldSkipIntern);
  }

  /**
   * Given a possibly null Facets instance, then
   * return the instance, or if null, return NULL.
   */
  public static BFacets make(BFacets f)
  {
    if (f == null) return NULL;
    return f;
  }

  /**
   * Make a copy of Facets with the specified pickle object.
   */
  public static BFacets makePickle(BFacets f, Object pickle)
  {
    // Builds directly without intern(). The copy shares the key and value arrays and the cached
    // encoding with f.
    BFacets copy = new BFacets(f.keys, f.values, f.encodeStr);
    copy.pickle = pickle;
    return copy;
  }

/////////////////////////////////////////////////////////////////
// Factory
/////////////////////////////////////////////////////////////////

  /** Internal factory */
  private BFacets(String[] keys, BIDataValue[] values, String encodeStr)
  {
    // Keys are swapped in place for their canonical interned String. Callers must not reuse an
    // array they passed in unless they cloned it, as the array overload of make does.
    if (keys != null)
    {
      for (int i=0; i<keys.length; ++i)
        keys[i] = internedKey(keys[i]);
    }

    this.keys = keys;
    this.values = values;
    this.encodeStr = encodeStr;
  }

  /** Internal factory */
  private static BFacets factory(String[] nams, BIDataValue[] vals)
  {
    BFacets f = new BFacets(nams, vals, null);
    return (BFacets)f.intern();
  }

  /** Internal factory */
  private static BFacets factory(String[] nams, BIDataValue[] vals, boolean skipIntern)
  {
    BFacets f = new BFacets(nams, vals, null);
    // The instance is returned as is and stays out of the intern table, so equal facets may then
    // be separate objects.
    if (skipIntern)
    {
      // don't add this instance to the intern table
      f.pickle = SKIP_INTERN_PICKLE;
      return f;
    }
    return (BFacets)f.intern();
  }

  /** encode keys and values to a string */
  private static String encode(String[] keys, BIDataValue[] values)
  {
    StringBuilder s = new StringBuilder();
    for (int i=0; i<keys.length; ++i)
    {
      String key = keys[i];
      BObject val  = (BObject)values[i];
      if (i > 0) s.append('|');
      try
      {
        // Every pair is written as key=marshalled value, with '|' between pairs. The inverse is
        // decodeFromString, which splits on '|' and then on the first '='.
        s.append(key).append('=').append(DataUtil.marshal(val));
      }
      catch (Exception e) { throw new BajaRuntimeException(e); }
    }
    return s.toString();
  }

/////////////////////////////////////////////////////////////////
// Access
/////////////////////////////////////////////////////////////////

  /**
   * Return the number of keys.
   */
  public int size() { return keys.length; }

  /**
   * Return true if empty of keys.
   */
  public boolean isEmpty() { return keys.length==0; }

  /**
   * Return list of keys (or String[0] if they are empty).
   */
  public String[] list() { return (String[])keys.clone(); }

  /**
   * Return the index of a name, or -1.
   */
  private int indexOf(String key)
  {
    // Linear search with equals, fine for the small key counts facets normally hold.
    for (int i=0; i<keys.length; ++i)
      if (keys[i].equals(key)) return i;
    return -1;
  }

  /**
   * Get value from given name.  If the name doesn't 
   * exist then return null.
   */
  public BObject get(String key)
  {
    for (int i=0; i<keys.length; ++i)
      if (keys[i].equals(key)) return (BObject)values[i];
    return null;
  }

  /**
   * Get value from given key.  If the key doesn't 
   * exist then return specified default value.
   */
  public BObject get(String key, BObject def)
  {
    for (int i=0; i<keys.length; ++i)
      if (keys[i].equals(key)) return (BObject)values[i];
    return def;
  }

  /**
   * Get a boolean value by key with a default if not found.
   * If there is a value for the specified key and it
   * is not an instance of BBoolean, then it is ignored
   * and the default is returned.
   */
  public boolean getb(String key, boolean defValue)
  {
    BObject obj = get(key);
    if (obj instanceof BBoolean) return ((BBoolean)obj).getBoolean();
    return defValue;
  }

  /**
   * Get an integer value by key with a default if not found.
   * If there is a value for the specified key and it
   * is neither a BNumber nor a BEnum, then it is ignored
   * and the default is returned.
   */
  public int geti(String key, int defValue)
  {
    BObject obj = get(key);
    // getInt narrows the value, so a number out of int range is converted rather than rejected. An
    // enum gives its ordinal.
    if (obj instanceof BNumber) return ((BNumber)obj).getInt();
    if (obj instanceof BEnum) return ((BEnum)obj).getOrdinal();
    return defValue;
  }
      
  /**
   * Get a long value by key with a default if not found.
   * If there is a value for the specified key and it
   * is neither a BNumber nor a BEnum, then it is ignored
   * and the default is returned.
   */
  public long getl(String key, long defValue)
  {
    BObject obj = get(key);
    if (obj instanceof BNumber) return ((BNumber)obj).getLong();
    if (obj instanceof BEnum) return ((BEnum)obj).getOrdinal();
    return defValue;
  }
      
  /**
   * Get a float value by key with a default if not found.
   * If there is a value for the specified key and it
   * is not an instance of BNumber, then it is ignored
   * and the default is returned.
   */
  public float getf(String key, float defValue)
  {
    BObject obj = get(key);
    if (obj instanceof BNumber) return ((BNumber)obj).getFloat();
    return defValue;
  }
      
  /**
   * Get a double value by key with a default if not found.
   * If there is a value for the specified key and it
   * is not an instance of BNumber, then it is ignored
   * and the default is returned.
   */
  public double getd(String key, double defValue)
  {
    BObject obj = get(key);
    if (obj instanceof BNumber) return ((BNumber)obj).getDouble();
    return defValue;
  }
      
  /**
   * Get associated facet as a String.
   *
   * If there is a value for the specified key then its 
   * toString is returned.  If it isn't defined,
   * then use the default passed in.
   *
   * @param key  Name of Facet to look up.
   * @param defaultVal Default value to return if there is no key.
   *
   * @return  Returns the Facet value as a String.
   */
  public String gets(String key, String defaultVal)
  { 
    BObject obj = get(key);
    // Any type of value is accepted and turned into text with toString. The default is used only
    // when the key is absent.
    return (obj == null)? defaultVal : obj.toString();    
  }  
  
  /** 
   * Facets have no base context; always returns null.
   */
  public Context getBase() { return null; }
  
/////////////////////////////////////////////////////////////////
// Context
/////////////////////////////////////////////////////////////////
  
  /** {@inheritDoc } */
  public BUser getUser() { return null; }
  
  /** {@inheritDoc } */
  public BObject getFacet(String name) 
  {
    return get(name);
  }
    
  /** {@inheritDoc } */
  public String getLanguage()
  {
    return Sys.getLanguage();
  }

  /** 
   * Get access to the direct BFacets object.  This method 
   * always returns this.
   */
  public BFacets getFacets() { return this; }
  
/////////////////////////////////////////////////////////////////
// BObject
/////////////////////////////////////////////////////////////////
  
  /**
   * Is this BFacets instance a NULL object, i.e. is
   * it empty of keys/values.
   */
  public boolean isNull() { return keys.length==0; }
  
  /**
   * Two Facets objects are equal if they contain 
   * the same set of keys and each is equivalent.
   */
  public boolean equals(Object o) 
  { 
    if (!(o instanceof BFacets)) return false;
    BFacets that = this;
    BFacets rhs = (BFacets)o;
    
    // check that same length
    if (that.keys.length != rhs.keys.length) return false;
    
    // check each key
    for (int i=0; i<that.keys.length; ++i)
    {
      String name = that.keys[i];
      BObject val1 = that.get(name);
      BObject val2 = rhs.get(name);
      // Equal lengths plus every key of this one found in rhs with an equal value means equality
      // holds regardless of key order.
      if (null == val2 || !val1.equals(val2)) return false;
    }
    
    return true;
  }
  
  /**
   * Get the string format for the entire 
   * set of keys using the given context.
   *
   * Return string is a comma delimited list of 
   * "key=value" pairs.
   */
  @Override
  public String toString(Context cx)
  {
    StringBuilder s = new StringBuilder();
    for (int i=0; i<keys.length; ++i)
    {
      if (i > 0) s.append(',');
      // Keys are unescaped for display and pairs are joined with ','. This is meant for display
      // only, while encodeToString is what round-trips.
      s.append(SlotPath.unescape(keys[i])).append('=').append(values[i].toString(cx));
    }
    return s.toString();
  }
  
  /**
   * Compute the hash code from the string of
   *      the BFacets object's name/value pairs.
   */
  public int hashCode()
  { 
    // The hash comes from the encoded string, so equal facets with the same key order hash the
    // same. Equals does not depend on order, so facets holding the same pairs in a different order
    // can compare equal yet hash differently. If encoding fails, the identity hash is used.
    try { return encodeToString().hashCode(); }
    catch (Exception e) { return System.identityHashCode(this); }
  }
  
/////////////////////////////////////////////////////////////////
// BIDataValue
/////////////////////////////////////////////////////////////////

  /** {@inheritDoc } */
  public void encode(DataOutput out) 
    throws IOException 
  { 
    // writeUTF limits the encoded form to 65535 bytes once modified to UTF-8 and throws if it is
    // longer.
    out.writeUTF(encodeToString());
  }
  
  /** {@inheritDoc } */
  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /** {@inheritDoc } */
  public BIDataValue toDataValue()
  {
    try { return BString.make(encodeToString()); }
    catch (Exception e) { e.printStackTrace(); return BString.make(toString()); } 
  }

  /** {@inheritDoc } */
  public String encodeToString() throws IOException
  {
    // check cached result
    if (encodeStr == null) encodeStr = encode(keys, values);
    
    // return encoding  
    return encodeStr;
  }

  /**
   * {@inheritDoc } 
   * If the given String is null or empty, this method
   * will return a null Facets instance 
   */
  public BObject decodeFromString(String text) throws IOException
  {
    if (text == null || text.isEmpty()) return NULL;
    
    try
    {
      ArrayList<String> names = new ArrayList<>();
      ArrayList<BIDataValue> values = new ArrayList<>();

      // parse string
      StringTokenizer st = new StringTokenizer(text, "|");
      while (st.hasMoreTokens())
      {
        String pair = st.nextToken();
        int equalPos = pair.indexOf('=');
        // Only the first '=' splits a pair, so a value may contain '=' but a name may not. A pair
        // with no '=' makes indexOf return -1, which throws, and that is reported as an
        // IOException. StringTokenizer drops empty tokens, so an input like "a=x||b=y" parses the
        // same as one with a single bar.
        String name = pair.substring(0, equalPos);
        SlotPath.verifyValidName(name);
        BIDataValue value = (BIDataValue)DataUtil.unmarshal(pair.substring(equalPos+1));

        names.add(name);
        values.add(value);
      }

      // if no names then return NULL (we already know text isn't null)
      if (names.isEmpty()) return BFacets.NULL;

      // now we have a valid encoding so convert to arrays
      String[] nameArray = new String[names.size()];
      BIDataValue[] valueArray = new BIDataValue[names.size()];
      nameArray = (String[])names.toArray(nameArray);
      valueArray = (BIDataValue[])values.toArray(valueArray);

      // return new instance
      return BFacets.factory(nameArray, valueArray);
    }
    catch (IOException ioEx) { throw ioEx; }
    catch (Exception e) { e.printStackTrace(); throw new IOException(e.toString()); }
  }

/////////////////////////////////////////////////////////////////
// Utils
/////////////////////////////////////////////////////////////////
  
  private static void verifyValue(BIDataValue value)
  {
    // Null values are rejected so that get can use null to mean the key is absent.
    if (value == null) throw new NullPointerException();
  }
  
/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private String[]      keys;
  private BIDataValue[] values;
  private String        encodeStr;   

/////////////////////////////////////////////////////////////////
// Pickle
/////////////////////////////////////////////////////////////////
  
  /**
   * Get the pickle object attached to this instance.
   */
  public final Object getPickle()
  {
    return pickle;
  }

  /**
   * Use {@link BFacets#makePickle(BFacets, Object)} in place of
   * this method. <b>Do not use this method!</b>
   */
  @Deprecated
  public final void setPickle(Object pickle)
  {
    this.pickle = pickle;
  }

  /**
   * Dispatches by numeric id. Any id not handled here goes to the superclass.
   */
  @Override
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch (id)
    {
      // query whether this instance must stay out of the intern table
      case 116:
        // Return TRUE when the instance was built with SKIP_INTERN_PICKLE or holds any of the
        // excluded keys. Such values are mostly per-record or per-session, so interning them would
        // only grow the intern table. A null result means no opinion and interning proceeds.
        if (pickle == SKIP_INTERN_PICKLE) return Boolean.TRUE;
        for (int i = 0; i < noInternFacetKeys.size(); i++)
        {
          String key = noInternFacetKeys.get(i);
          if (this.get(key) != null) return Boolean.TRUE;
        }
        return null;
    }

    return super.fw(id, a, b, c, d);
  }

  private Object pickle;

/////////////////////////////////////////////////////////////////
// Reflection
/////////////////////////////////////////////////////////////////

  /** {@inheritDoc } */
  public Type getType() { return TYPE; }

/////////////////////////////////////////////////////////////////
// Facet Maps
/////////////////////////////////////////////////////////////////
  
  private static final String[] BOOLEAN_KEYS =
    { TRUE_TEXT, FALSE_TEXT};
  private static final BString TRUE_STRING = BString.make("true");
  private static final BString FALSE_STRING = BString.make("false");  
  private static final String[] NUMERIC_KEYS =
    { UNITS, PRECISION, MIN, MAX };
  private static final String[] INT_KEYS =
    { UNITS, MIN, MAX, RADIX };  
  private static final String[] ENUM_KEYS =
    { RANGE };

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  /** EMPTY Facets */
  public static final BFacets NULL = factory(new String[0], new BIDataValue[0]);
  /** Default value, which is {@code NULL}. The empty {@code BFacets} instance is preferable to {@code null} to avoid potential NullPointerExceptions */
  public static final BFacets DEFAULT  = NULL;
  public static final Type TYPE = Sys.loadType(BFacets.class);
  /**
   * If this value is used as the pickle value, then the created
   * facets instance will not be put into the interning table.
   */
  public static final Object SKIP_INTERN_PICKLE = new Object();

  /**
   * Read with doPrivileged so the lookup works under a security manager. When the property is
   * true, the excluded-key list below stays empty.
   */
  private static final boolean internDisabled = (Boolean)AccessController.doPrivileged((PrivilegedAction)() -> Boolean.getBoolean("niagara.intern.disabled"));
  private static final String  defaultExcludedFacetKeys = "sourceName;historyId;lastTimestamp;firstTimestamp;startTime;endTime;foxSessionId;historyCursorPreRec;historyCursorPostRec";
  private static final Array<String> noInternFacetKeys = new Array<>(String.class);
  static
  {
    if (!internDisabled)
    {
      // Entries are separated by ';'. If the property is set to an empty string, no key is
      // excluded.
      String prop = (String)AccessController.doPrivileged((PrivilegedAction)()-> System.getProperty("niagara.intern.excludedFacetKeys", defaultExcludedFacetKeys));
      if (prop != null)
      {
        StringTokenizer st = new StringTokenizer(prop, ";");
        while (st.hasMoreTokens())
        {
          try
          {
            noInternFacetKeys.add(st.nextToken());
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    // Built after the static fields above it, yet the NULL facets created earlier already call
    // internedKey through the constructor. That call only succeeds if NULL is built with no keys,
    // so every key-bearing static instance has to come after this line.
    keyMap = Collections.synchronizedMap(new WeakHashMap<String, WeakReference<String>>());
  }

  private static String internedKey(String key)
  {
    WeakReference<String> wr = keyMap.get(key);
    if (wr == null)
    {
      wr = new WeakReference<>(key);
      keyMap.put(key, wr);
    }
    // The key object of the first caller wins, so equal keys across instances share one String.
    // The WeakHashMap holds the key weakly and the value is a WeakReference, so an entry can
    // vanish once no facets instance still refers to that string.
    return wr.get();
  }
  private static Map<String, WeakReference<String>> keyMap;
}
