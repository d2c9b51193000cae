/*
 * Holds an immutable, ordered list of names as a simple value, with a binary form and a string
 * form. make copies the caller's array, and every other way of building a list goes through make,
 * so an empty result always comes back as the shared NULL instance. The binary form is a name
 * count followed by each name as UTF. The string form joins the names with ';' and puts a
 * backslash before ';' and '\'; decodeFromString undoes that escaping.
 */
package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNameList is an immutable list of names.  It is encoded as the names
 * joined by ';', a backslash escaping a ';' or backslash in a name.
 */
public final class BNameList
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make a list of the given names; an empty array gives NULL.
   */
  public static BNameList make(String[] names)
  {
    if (names.length == 0) return NULL;
    // The array is cloned so that later changes to the caller's array cannot alter this immutable
    // list.
    return new BNameList(names.clone());
  }

  private BNameList(String[] names)
  {
    this.names = names;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get a copy of the names.
   */
  public String[] getNames()
  {
    // A copy is returned so callers cannot change the list through the array they are given.
    return names.clone();
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public boolean isNull()
  {
    return names.length == 0;
  }

  public int hashCode()
  {
    // Lists with equal arrays encode to the same string, so this hash agrees with equals.
    return encodeToString().hashCode();
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof BNameList)) return false;
    return Arrays.equals(names, ((BNameList)obj).names);
  }

  public String toString(Context cx)
  {
    return encodeToString();
  }

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeInt(names.length);
    for (String name : names) out.writeUTF(name);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    int n = in.readInt();
    // A negative count is rejected here as an IOException before it can reach the array allocation
    // below.
    if (n < 0) throw new IOException("Invalid name count: " + n);
    String[] list = new String[n];
    for (int i = 0; i < n; ++i) list[i] = in.readUTF();
    // Going through make turns a count of zero into the shared NULL.
    return make(list);
  }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < names.length; ++i)
    {
      if (i > 0) s.append(';');
      // For example, the names "a;b" and "c" encode as a\;b;c.
      escapeItem(s, names[i]);
    }
    return s.toString();
  }

  /**
   * Append text as one item of a ';' separated list, with a backslash
   * before each ';' and '\\'.
   */
  static void escapeItem(StringBuilder s, String text)
  {
    for (int i = 0; i < text.length(); ++i)
    {
      char ch = text.charAt(i);
      if (ch == ';' || ch == '\\') s.append('\\');
      s.append(ch);
    }
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    // The empty string means the empty list, which also means a single empty name cannot
    // round-trip through this form.
    if (s.isEmpty()) return NULL;
    List<String> list = new ArrayList<>();
    StringBuilder name = new StringBuilder();
    for (int i = 0; i < s.length(); ++i)
    {
      char ch = s.charAt(i);
      if (ch == '\\')
      {
        // A backslash at the very end has nothing to escape, so it is rejected.
        if (++i == s.length()) throw new IOException("Invalid name list: " + s);
        name.append(s.charAt(i));
      }
      else if (ch == ';')
      {
        list.add(name.toString());
        name.setLength(0);
      }
      else
      {
        name.append(ch);
      }
    }
    // The last name has no ';' after it and is added here, so "a;;b" gives "a", "", "b" and "a;"
    // gives "a", "".
    list.add(name.toString());
    return make(list.toArray(new String[list.size()]));
  }

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String[] names;

  /**
   * The empty list.
   */
  public static final BNameList NULL = new BNameList(new String[0]);
  /**
   * DEFAULT is the same instance as NULL.
   */
  public static final BNameList DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BNameList.class);
}
