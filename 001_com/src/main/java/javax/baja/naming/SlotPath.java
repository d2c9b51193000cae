package javax.baja.naming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.IllegalNameException;

/**
 * SlotPath is the query of the "slot:" scheme: a path of slot names
 * from a component, or from the root of its space when the path
 * starts with '/'.  A relative path may start with ".." backups.
 * Names are kept in their escaped form (see {@link #escape}).
 */
public class SlotPath
  implements OrdQuery, Path
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make a "slot:" path from its body.
   */
  public SlotPath(String body)
    throws SyntaxException
  {
    this("slot", body);
  }

  /**
   * Make a path of the scheme from its body.
   */
  public SlotPath(String scheme, String body)
    throws SyntaxException
  {
    this.scheme = scheme;
    List<String> list = new ArrayList<>();
    int backups = 0;
    boolean abs = body.startsWith("/");
    String rest = abs ? body.substring(1) : body;
    if (!rest.isEmpty())
    {
      // The -1 limit keeps empty parts. A trailing '/' gives an empty last part, which is skipped
      // below. An empty part anywhere else, as in "a//b", fails the name check and throws.
      String[] parts = rest.split("/", -1);
      for (int i = 0; i < parts.length; ++i)
      {
        String n = parts[i];
        // A ".." removes the name before it, so "a/../b" reads as "b". With no name left it throws
        // in an absolute path and counts as a backup in a relative one, so "../../a" has two
        // backups.
        if (n.equals(".."))
        {
          if (!list.isEmpty())
            list.remove(list.size() - 1);
          else if (abs)
            throw new SyntaxException("Cannot back up past root: " + body);
          else
            ++backups;
        }
        else if (n.isEmpty() && i == parts.length - 1 && i > 0)
        {
          // a trailing '/' adds no name
        }
        else if (!isValidPathName(n))
        {
          throw new SyntaxException("Invalid name \"" + n + "\" in path: " + body);
        }
        else
        {
          list.add(n);
        }
      }
    }
    this.absolute = abs;
    this.backupDepth = backups;
    this.names = list.toArray(new String[list.size()]);
    // The body is rebuilt from the parsed parts, so "a/../b/" gets the body "b" and equals a path
    // made from "b".
    this.body = makeBody(abs, backups, names);
  }

  /**
   * Make an absolute path of the scheme from its names.
   */
  public SlotPath(String scheme, String[] names)
    throws SyntaxException
  {
    for (int i = 0; i < names.length; ++i)
    {
      if (!isValidPathName(names[i]))
        throw new SyntaxException("Invalid name \"" + names[i] + "\" in path");
    }
    this.scheme = scheme;
    this.absolute = true;
    this.backupDepth = 0;
    // The clone keeps later changes to the caller's array out of this path.
    this.names = names.clone();
    this.body = makeBody(true, 0, this.names);
  }

  /**
   * Backups always come before names. Absolute with no names gives "/"; relative with two backups
   * and names a, b gives "../../a/b".
   */
  private static String makeBody(boolean abs, int backups, String[] names)
  {
    StringBuilder s = new StringBuilder();
    if (abs) s.append('/');
    boolean first = true;
    for (int i = 0; i < backups; ++i)
    {
      if (!first) s.append('/');
      s.append("..");
      first = false;
    }
    for (int i = 0; i < names.length; ++i)
    {
      if (!first) s.append('/');
      s.append(names[i]);
      first = false;
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * Make a path of the same kind with the scheme and body.
   * Subclasses return their own kind.
   */
  protected SlotPath makeSlotPath(String scheme, String body)
  {
    // getParentPath, merge and makePath all build through here, so an override keeps the
    // subclass's kind. The body is parsed again with the subclass's name check.
    return new SlotPath(scheme, body);
  }

  /**
   * Make a path of the same kind and scheme from a body.
   */
  public OrdQuery makePath(String body)
  {
    return makeSlotPath(scheme, body);
  }

  /**
   * Return true if the name may stand in a path of this kind.
   * Slot paths hold escaped slot names.
   */
  protected boolean isValidPathName(String name)
  {
    return isValidName(name);
  }

////////////////////////////////////////////////////////////////
// Path
////////////////////////////////////////////////////////////////

  /**
   * Return true if the path starts at the root of its space.
   */
  public boolean isAbsolute()
  {
    return absolute;
  }

  /**
   * Get the number of names.
   */
  public int depth()
  {
    return names.length;
  }

  /**
   * Get the name at the index.
   */
  public String nameAt(int i)
  {
    return names[i];
  }

  /**
   * Get a copy of the names.
   */
  public String[] getNames()
  {
    return names.clone();
  }

  /**
   * Get the number of leading ".." backups.
   */
  public int getBackupDepth()
  {
    return backupDepth;
  }

  /**
   * Get the path without its last name, or null if it has no name.
   */
  public Path getParentPath()
  {
    // Only names are removed: "/a" gives "/" and "a" gives an empty relative body. "../.." has no
    // name, so it gives null despite its backups.
    if (names.length == 0) return null;
    String[] p = Arrays.copyOf(names, names.length - 1);
    return makeSlotPath(scheme, makeBody(absolute, backupDepth, p));
  }

  /**
   * Resolve a path against this one: an absolute path is returned
   * as it is; a relative one backs up from this path and appends
   * its names.
   */
  public SlotPath merge(SlotPath other)
  {
    // An absolute path is returned whole, its own scheme included.
    if (other.isAbsolute()) return other;
    List<String> list = new ArrayList<>(Arrays.asList(names));
    int backups = backupDepth;
    // "/a/b" merged with "../c" gives "/a/c"; relative "a" merged with "../../c" gives "../c".
    // Backing up past the root of an absolute path throws SyntaxException.
    for (int i = 0; i < other.backupDepth; ++i)
    {
      if (!list.isEmpty())
        list.remove(list.size() - 1);
      else if (absolute)
        throw new SyntaxException("Cannot back up past root: " + this + " + " + other);
      else
        ++backups;
    }
    list.addAll(Arrays.asList(other.names));
    return makeSlotPath(scheme, makeBody(absolute, backups, list.toArray(new String[list.size()])));
  }

  /**
   * Get the path with its names unescaped, for display.
   */
  public String toDisplayString()
  {
    // Unescaped names may hold '/' or other characters not allowed in a name, so the result may
    // not parse back as a path.
    String[] n = new String[names.length];
    for (int i = 0; i < n.length; ++i)
      n[i] = unescape(names[i]);
    return makeBody(absolute, backupDepth, n);
  }

////////////////////////////////////////////////////////////////
// OrdQuery
////////////////////////////////////////////////////////////////

  /**
   * Get the scheme id.
   */
  public String getScheme()
  {
    return scheme;
  }

  /**
   * Get the body.
   */
  public String getBody()
  {
    return body;
  }

  /**
   * A slot path is not a host.
   */
  public boolean isHost()
  {
    return false;
  }

  /**
   * A slot path is not a session.
   */
  public boolean isSession()
  {
    return false;
  }

  /**
   * A path followed by a path of the same scheme is merged with it.
   */
  public void normalize(OrdQueryList list, int index)
  {
    // Only a following SlotPath of the same scheme is merged. The result keeps this path's scheme
    // and kind.
    if (list.isSameScheme(index, index + 1) && list.get(index + 1) instanceof SlotPath)
      list.merge(index, merge((SlotPath)list.get(index + 1)));
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Paths are equal when their scheme and body are.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof SlotPath)) return false;
    SlotPath p = (SlotPath)obj;
    // Bodies are rebuilt in one form by the constructors, so equal parsed paths compare equal
    // here.
    return scheme.equals(p.scheme) && body.equals(p.body);
  }

  /**
   * Hash of the scheme and body.
   */
  public int hashCode()
  {
    return scheme.hashCode() * 31 + body.hashCode();
  }

  /**
   * Return "scheme:body".
   */
  public String toString()
  {
    return scheme + ':' + body;
  }

////////////////////////////////////////////////////////////////
// Names
////////////////////////////////////////////////////////////////

  /**
   * Return true if the string is a valid escaped slot name: a
   * letter, '_' or escape first, then letters, digits, '_' or
   * escapes, where an escape is '$' and two hex digits or '$u' and
   * four hex digits.
   */
  public static boolean isValidName(String name)
  {
    if (name == null || name.isEmpty()) return false;
    int n = name.length();
    for (int i = 0; i < n; ++i)
    {
      char c = name.charAt(i);
      if (c == '$')
      {
        // An escape may stand anywhere, first included. Skipping len - 1 lands just past it after
        // ++i, so "$20ab" checks "$20", then 'a' and 'b'.
        int len = escapeLength(name, i);
        if (len < 0) return false;
        i += len - 1;
      }
      else if (!isNameChar(c, i == 0))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Throw IllegalNameException if the name is not a valid slot name.
   */
  public static void verifyValidName(String name)
  {
    if (!isValidName(name))
      throw new IllegalNameException("baja", "IllegalNameException.name", new Object[] { name });
  }

  /**
   * Escape a string into a valid slot name: every character that
   * may not stand in a name becomes '$' and two hex digits, or '$u'
   * and four hex digits above 0xff.
   */
  public static String escape(String s)
  {
    if (s == null) return null;
    // A plain string comes back unchanged.
    if (isPlain(s)) return s;
    StringBuilder b = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); ++i)
    {
      char c = s.charAt(i);
      // '$' is never a name character, so it is escaped too, as "$24", which lets unescape restore
      // the input exactly. "1 a" becomes "$31$20a" because a digit may not come first.
      if (isNameChar(c, i == 0))
      {
        b.append(c);
      }
      else if (c <= 0xff)
      {
        b.append('$').append(HEX[(c >> 4) & 0xf]).append(HEX[c & 0xf]);
      }
      else
      {
        // Characters above 0xff take four hex digits. Each half of a surrogate pair is escaped on
        // its own.
        b.append("$u")
          .append(HEX[(c >> 12) & 0xf]).append(HEX[(c >> 8) & 0xf])
          .append(HEX[(c >> 4) & 0xf]).append(HEX[c & 0xf]);
      }
    }
    return b.toString();
  }

  /**
   * Reverse {@link #escape}: each valid escape becomes its
   * character; everything else is kept.
   */
  public static String unescape(String s)
  {
    if (s == null || s.indexOf('$') < 0) return s;
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); ++i)
    {
      char c = s.charAt(i);
      // Only well-formed escapes decode; a lone '$' or "$zz" is copied as it stands.
      int len = (c == '$') ? escapeLength(s, i) : -1;
      if (len == 3)
      {
        b.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else if (len == 6)
      {
        b.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
        i += 5;
      }
      else
      {
        b.append(c);
      }
    }
    return b.toString();
  }

  private static boolean isPlain(String s)
  {
    // Empty is not plain, so escape("") returns an empty string, which isValidName rejects.
    if (s.isEmpty()) return false;
    for (int i = 0; i < s.length(); ++i)
      if (!isNameChar(s.charAt(i), i == 0)) return false;
    return true;
  }

  /**
   * Only ASCII letters, '_' and, after the first character, digits. Every other character must be
   * escaped.
   */
  private static boolean isNameChar(char c, boolean first)
  {
    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_') return true;
    return !first && c >= '0' && c <= '9';
  }

  /**
   * Length of the escape at the index (3 or 6), or -1 if none.
   */
  private static int escapeLength(String s, int i)
  {
    // The four-digit form is tried first. 'u' is not a hex digit, so the two forms never overlap.
    // i + 5 < length means characters i+1 to i+5 all exist.
    if (i + 5 < s.length() && s.charAt(i + 1) == 'u' && isHex(s, i + 2, 4)) return 6;
    if (i + 2 < s.length() && isHex(s, i + 1, 2)) return 3;
    return -1;
  }

  private static boolean isHex(String s, int start, int count)
  {
    if (start + count > s.length()) return false;
    for (int i = start; i < start + count; ++i)
    {
      if (Character.digit(s.charAt(i), 16) < 0) return false;
    }
    return true;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private final String scheme;
  private final String body;
  private final String[] names;
  private final boolean absolute;
  private final int backupDepth;
}
