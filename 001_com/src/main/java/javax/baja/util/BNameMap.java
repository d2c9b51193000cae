package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.nre.util.Array;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNameMap is an immutable map of names to BFormats.  It supports
 * make() methods to create a new BNameMap based on an existing one.
 * Encoded string example:
 * <pre>
 * {
 *   a = %hello%;
 *   b = %value|hello,you.%;
 * }
 * </pre>
 * The encoded string format is used to persist this class.
 *
 * @see BFormat
 */
public final class BNameMap
  extends BSimple
{
  /**
   * Constructor wrapping the given map.
   */
  private BNameMap(HashMap<String, BFormat> map)
  {
    // The map is never mutated after construction, so callers must hand in a map they will not
    // change.
    this.map = map;
  }

  /**
   * Return true if the map is empty.
   */
  @Override
  public boolean isNull() { return map.isEmpty(); }

  @Override
  public int hashCode()
  {
    try
    {
      // The hash is cached lazily from the encoded string; -1 marks not yet computed, so a real
      // hash of -1 is recomputed each call.
      if (hashCode == -1) hashCode = encodeToString().hashCode();
      return hashCode;
    }
    catch(Exception e)
    {
      // Falls back to identity hashing if encoding throws, which keeps hashCode from propagating
      // an exception.
      return System.identityHashCode(this);
    }
  }

  @Override
  public boolean equals(Object that)
  {
    if (that instanceof BNameMap)
    {
      BNameMap map2 = (BNameMap)that;

      if (map.size() != map2.map.size()) return false;
      Iterator<String> i = map.keySet().iterator();
      while(i.hasNext())
      {
        String key = i.next();
        // Sizes match here, so a key missing from map2 yields null and compares unequal; a null
        // BFormat value in this map would throw.
        if (!map.get(key).equals(map2.map.get(key))) return false;
      }
      return true;
    }
    else
      return false;
  }

// //////////////////////////////////////////////////////////
// BNameMap
// //////////////////////////////////////////////////////////

  /**
   * Create a new BNameMap or return cached NULL.
   */
  public static BNameMap make(HashMap<String, BFormat> m)
  {
    // An empty input always yields the shared NULL; otherwise the map is copied so later edits to
    // m cannot reach the new instance.
    return m.isEmpty() ? NULL : (BNameMap)new BNameMap(new HashMap<String, BFormat>(m)).intern();
  }

  /**
   * Create a new BNameMap with the add or replace of the specified name and value.
   */
  public static BNameMap make(BNameMap m, String name, String value)
  {
    return make(m, name, BFormat.make(value));
  }

  /**
   * Create a new BNameMap with the add or replace of the specified name and BFormat property.
   */
  public static BNameMap make(BNameMap m, String name, BFormat value)
  {
    HashMap<String, BFormat> newMap = new HashMap<String, BFormat>(m.map);
    newMap.put(name, value);
    return (BNameMap)new BNameMap(newMap).intern();
  }

  /**
   * Create a new BNameMap that combines two BNameMaps
   */
  public static BNameMap make(BNameMap m1, BNameMap m2)
  {
    HashMap<String, BFormat> newMap = new HashMap<String, BFormat>(m1.map);
    String[] names = m2.list();
    // Entries from m2 are applied last, so on a duplicate name m2's format wins.
    for(int i=0; i<names.length; ++i) newMap.put(names[i], m2.get(names[i]));
    return (BNameMap)new BNameMap(newMap).intern();
  }

  /**
   * Create a new BNameMap with the specified name removed.
   */
  public static BNameMap remove(BNameMap m, String name)
  {
    HashMap<String, BFormat> newMap = new HashMap<String, BFormat>(m.map);
    newMap.remove(name);
    return (BNameMap)new BNameMap(newMap).intern();
  }

  /**
   * List all the expanded names in the name map.
   */
  public String[] list()
  {
    return map.keySet().toArray(new String[map.size()]);
  }

  /**
   * Get the BFormat used for the specified name.
   */
  public BFormat get(String name)
  {
    return map.get(name);
  }

// //////////////////////////////////////////////////////////
// BSimple
// //////////////////////////////////////////////////////////

  @Override
  public String toString(Context cx)
  {
    return encodeToString();
  }

  /**
   * String encoding.
   */
  @Override
  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  /**
   * String encoding.
   */
  @Override
  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * Encode this instance to a String.
   */
  @Override
  public String encodeToString()
  {
    // The encoding is cached; it is safe only because the map never changes after construction.
    if (string != null) return string;

    StringBuffer s = new StringBuffer();
    s.append('{');

    // Entry order follows HashMap iteration, so two equal maps may encode in different orders.
    Iterator<String> i = map.keySet().iterator();
    while(i.hasNext())
    {
      String name = i.next();
      BFormat format = map.get(name);
      encode(s, name);
      s.append('=');
      encode(s, format.getFormat());
      s.append(';');
    }

    s.append('}');

    string = s.toString();
    return string;
  }

  /**
   * Backslash-escapes the five characters the decoder treats as structure, so names and patterns
   * may contain them, e.g. "a=b" is written as "a\=b".
   */
  private void encode(StringBuffer s, String str)
  {
    int len = str.length();
    for(int i=0; i<len; ++i)
    {
      char ch = str.charAt(i);
      switch(ch)
      {
        case '=': s.append("\\="); break;
        case ';': s.append("\\;"); break;
        case '\\': s.append("\\\\"); break;
        case '{': s.append("\\{"); break;
        case '}': s.append("\\}"); break;
        default: s.append(ch);
      }
    }
  }

  /**
   * Convert the string produced by the encodeToString() method
   * back into an Object.
   */
  @Override
  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      int open  = s.indexOf('{');
      int close = s.lastIndexOf('}');
      // "{}" decodes to the shared NULL instance rather than a new empty map.
      if (open+1 == close) return NULL;

      String t = s.substring(open+1, close);
      Array acc = new Array(String.class);
      int len = t.length();
      StringBuffer buf = new StringBuffer();
      // Starting at ';' makes the first separator expected to be '='; two '=' or two ';' in a row
      // is rejected, enforcing name=value; pairs.
      char last = ';';
      for(int i=0; i<len; ++i)
      {
        char ch = t.charAt(i);
        switch(ch)
        {
          // The escaped character is taken literally; a trailing backslash runs past the end and
          // is reported as an invalid map.
          case '\\': buf.append(t.charAt(++i)); break;
          case '=':
          case ';':
            if (ch == last) throw new Exception();
            last = ch;
            // Text after the last separator is never added, so each pair must end with ';' to be
            // kept.
            acc.add(buf.toString());
            buf.setLength(0);
            break;

          default:
            buf.append(ch);
        }
      }

      HashMap<String, BFormat> map = new HashMap<String, BFormat>();
      for(int i=0; i<acc.size(); i+=2)
        map.put((String)acc.get(i), BFormat.make((String)acc.get(i+1)));

      BNameMap m = (BNameMap)new BNameMap(map).intern();
      // The input string is kept as the cached encoding, so re-encoding returns it unchanged,
      // including whitespace.
      m.string = s;
      return m;
    }
    catch(Exception e)
    {
      // Every parse failure, including index errors, is reported as one IOException carrying the
      // input.
      throw new IOException("Invalid BNameMap: "+s);
    }
  }

// //////////////////////////////////////////////////////////
// BObject
// //////////////////////////////////////////////////////////

  /**
   * Returns <code>TYPE</code>
   */
  @Override
  public Type getType() { return TYPE; }

// //////////////////////////////////////////////////////////
// Fields
// //////////////////////////////////////////////////////////

  private HashMap<String, BFormat> map;
  private String string;
  private int hashCode = -1;

  /**
   * Shared empty instance; make() returns it for any empty map and isNull() is true for it.
   */
  public static final BNameMap NULL = new BNameMap(new HashMap<String, BFormat>());
  public static final BNameMap DEFAULT = NULL;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BNameMap.class);

}
