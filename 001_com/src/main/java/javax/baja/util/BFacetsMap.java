package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;

import javax.baja.nre.util.Array;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFacetsMap simply maps a string to a BFacets instance.
 *
 */
public final class BFacetsMap
    extends BSimple
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * Null instance.
   */
  public static final BFacetsMap NULL = new BFacetsMap(new HashMap<>());

  /**
   * Default value is null instance.
   */
  public static final BFacetsMap DEFAULT = NULL;

  /**
   * Type of a BFacetsMap.
   */
  public static final Type TYPE = Sys.loadType(BFacetsMap.class);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Factory method.
   */
  public static BFacetsMap make(HashMap<String, BFacets> map)
  {
    // An empty map always returns the shared NULL instance.
    if (map.isEmpty()) return NULL;

    // The map is cloned, so the caller's map can change later without affecting this instance.
    return (BFacetsMap)new BFacetsMap((HashMap<String, BFacets>)map.clone()).intern();
  }

  /**
   * Create a new instance of this from an existing one, but containing some added mapping.
   */
  public static BFacetsMap make(BFacetsMap f, String str, String facetsString) throws IOException
  {
    return make(f, str, BFacets.make(facetsString));
  }

  /**
   * Create a new instance of this from an existing one, but containing some added mapping.
   */
  public static BFacetsMap make(BFacetsMap f, String str, BFacets facets)
  {
    // The source map is copied before the put, so f itself is left unchanged. An existing key is
    // overwritten.
    HashMap<String, BFacets> temp = (HashMap<String, BFacets>)f.map.clone();
    temp.put(str, facets);
    return (BFacetsMap)new BFacetsMap(temp).intern();
  }

  /**
   * Create a new instance of this from two existing BFacetsMaps
   */
  public static BFacetsMap make(BFacetsMap f1, BFacetsMap f2)
  {
    HashMap<String, BFacets> temp = (HashMap<String, BFacets>)f1.map.clone();
    // Entries from f2 are applied last, so on a duplicate key the value from f2 wins.
    for (String prop : f2.list())
    {
      temp.put(prop, f2.get(prop));
    }
    return (BFacetsMap)new BFacetsMap(temp).intern();
  }

  /**
   * Create a new instance of this from an existing one, but with a mapping removed.
   */
  public static BFacetsMap remove(BFacetsMap f, String str)
  {
    // Removing a key that is not present still returns a new interned copy.
    HashMap<String, BFacets> temp = (HashMap<String, BFacets>)f.map.clone();
    temp.remove(str);
    return (BFacetsMap)new BFacetsMap(temp).intern();
  }

  ///////////////////////////////////////////////////////////////
  //  Constructor
  ///////////////////////////////////////////////////////////////

  private BFacetsMap(HashMap<String, BFacets> map)
  {
    this.map = map;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the list of mappings
   */
  public String[] list()
  {
    return map.keySet().toArray(new String[map.size()]);
  }

  /**
   * Get the facets mapped to a given string.
   */
  public BFacets get(String str)
  {
    BFacets facets = map.get(str);
    // A missing key returns BFacets.NULL, never null.
    return facets == null ? BFacets.NULL : facets;
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  /**
   * Is this the null instance.
   */
  public boolean isNull()
  {
    return map.isEmpty();
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    try
    {
      if (hashCode == -1)
        hashCode = map.hashCode();
      return hashCode;
    }
    catch(Exception e)
    {
      return System.identityHashCode(this);
    }
  }

  public boolean equals(Object o)
  {
    if (o instanceof BFacetsMap) {
      BFacetsMap x = (BFacetsMap)o;
      if (map.size() != x.map.size()) return false;
      for(String key : map.keySet())
      {
        // This assumes no stored value is null. A key missing from x makes equals() get null as
        // its argument and return false.
        if (!map.get(key).equals(x.map.get(key)))
          return false;
      }
      return true;
    }
    return false;
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  /**
   * Same as the encoded string: {key=facets;key=facets;...}
   */
  public String toString(Context cx)
  {
    // Encoding is turned into an unchecked exception here, because toString cannot throw
    // IOException.
    try { return encodeToString(); } catch(IOException e) { throw new BajaRuntimeException(e); }
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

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

  /**
   * Encode key/facets pairs with escapes like this:
   *
   *   {key1=facets1;key2=facets2;...}
   */
  public String encodeToString()
    throws IOException
  {
    if (string == null)
    {
      StringBuffer s = new StringBuffer();
      s.append('{');
      // Pairs are written in HashMap iteration order, which is not fixed. Two equal maps may
      // therefore encode differently, so the encoded text is not a reliable basis for hashCode.
      for (String key : map.keySet())
      {
        BFacets f = map.get(key);
        escape(s, key); s.append('=');
        escape(s, f.encodeToString());
        s.append(';');
      }
      s.append('}');
      string = s.toString();
    }
    return string;
  }

  /**
   * Decode none or more {key=facets;} pairs.
   */
  public BObject decodeFromString(String string)
    throws IOException
  {
    try
    {
      int i = string.indexOf('{');
      int n = string.lastIndexOf('}');

      // "{}" decodes to NULL. If no braces are found, both indexes are -1, so this check fails and
      // the substring call throws, which surfaces as an IOException.
      if (i+1 == n) return NULL;

      String s = string.substring(i+1, n); // just parse stuff inside curly braces

      // tokenize the string
      Array tokens = new Array(String.class);

      n = s.length();
      StringBuilder temp = new StringBuilder();
      int last = -1;
      for(i=0; i<n; ++i)
      {
        char c = s.charAt(i);
        // An escape takes the next character literally. A trailing backslash reads past the end
        // and is reported as invalid input.
        if (c == '\\')
        {
          temp.append(s.charAt(++i));
        }
        else if (c == '=' || c == ';')
        {
          // A repeated separator, such as "==" or ";;", is rejected. Tokens are expected to
          // alternate key then facets.
          if(c == last)
          {
              throw new Exception();
          }
          last = c;
          tokens.add(temp.toString());
          temp.setLength(0);
        }
        else
        {
          temp.append(c);
        }
      }

      HashMap<String, BFacets> map = new HashMap<>();

      // The tokens are read as key and facets pairs. An odd count fails on get(x+1) and is
      // reported as invalid.
      for (int x = 0; x < tokens.size(); x += 2)
      {
        map.put((String)tokens.get(x),
                BFacets.make((String)tokens.get(x + 1)));
      }

      BFacetsMap facetsMap = new BFacetsMap(map);
      // The braced input text is cached as the encoding of the new map before it is interned, so
      // an equal map that is already interned keeps its own encoding.
      facetsMap.string = '{' + s + '}';

      return facetsMap.intern();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw new IOException("Invalid BFacetsMap: " + string);
    }
  }

  /**
   * This escapes the delimiters that decodeFromString splits on, so keys and facets can contain
   * '{', '}', '=', ';' and '\\'.
   */
  private void escape(StringBuffer s, String str)
  {
    for (int x = 0, n = str.length(); x < n; x++)
    {
      char c = str.charAt(x);
      switch(c)
      {
        case '{': s.append("\\{"); break;
        case '}': s.append("\\}"); break;
        case '\\': s.append("\\\\"); break;
        case '=': s.append("\\="); break;
        case ';': s.append("\\;"); break;
        default:  s.append(c);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private String string;
  private HashMap<String, BFacets> map;
  private int hashCode = -1;

}
