/*
 * Represents slot-style paths whose names are kept unescaped, checked only against four separator
 * characters. The constructors pass straight to SlotPath, and the factory overrides keep new paths
 * as VirtualPath. convertFromSlotPath turns an escaped SlotPath into this form. Its own escape and
 * unescape always throw.
 */
package javax.baja.virtual;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.naming.SyntaxException;
import javax.baja.sys.IllegalNameException;

public final class VirtualPath extends SlotPath
{
  ///////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////

  public VirtualPath(String scheme, String body)
    throws SyntaxException
  {
    super(scheme, body);
  }

  public VirtualPath(String scheme, String[] names)
    throws SyntaxException
  {
    super(scheme, names);
  }

  public VirtualPath(String body)
    throws SyntaxException
  {
    // The one-argument form fixes the scheme to "virtual", so a body such as "a/b" needs no scheme
    // prefix.
    super("virtual", body);
  }

  public static VirtualPath convertFromSlotPath(SlotPath slotPath)
  {
    String[] names = slotPath.getNames();
    // Names from the source path are escaped, while virtual names are held raw, so each one is
    // unescaped before reuse.
    String[] unescapeNames = new String[names.length];
    for (int i = 0; i < unescapeNames.length; ++i)
      unescapeNames[i] = SlotPath.unescape(names[i]);

    // An absolute path carries no backups, so the names array can go to the constructor directly.
    if (slotPath.isAbsolute())
      return new VirtualPath("virtual", unescapeNames);

    StringBuilder body = new StringBuilder();
    // A relative path is rebuilt as a body string: one "../" per backup level, then the names
    // joined by '/'. For example, backup depth 2 with names a and b gives "../../a/b".
    for (int backups = slotPath.getBackupDepth(); backups > 0; --backups)
      body.append("../");
    for (int x = 0; x < unescapeNames.length; x++)
    {
      if (x != 0) body.append('/');
      body.append(unescapeNames[x]);
    }
    return new VirtualPath(body.toString());
  }

  @Override
  protected SlotPath makeSlotPath(String scheme, String body)
  {
    // Returns a VirtualPath for the given scheme and body instead of a plain SlotPath.
    return new VirtualPath(scheme, body);
  }

  @Override
  public OrdQuery makePath(String body)
  {
    return new VirtualPath(body);
  }

  ///////////////////////////////////////////////////////////////
  // Name validation
  ///////////////////////////////////////////////////////////////

  @Override
  protected boolean isValidPathName(String name)
  {
    // Applies the relaxed virtual name rule rather than SlotPath's own name check.
    return isValidName(name);
  }
  // A name must be non-empty and must not contain any of the path separators '/', '|', ':' or '$'.
  public static boolean isValidName(String name)
  {
    if (name == null) return false;
    int n = name.length();
    if (n < 1)  return false;
    for (int i=0; i<n; ++i)
    {
      switch (name.charAt(i))
      {
        case '/':
        case '|':
        case ':':
        case '$':
          return false;
      }
    }
    return true;
  }
  public static void verifyValidName(String name)
  {
    // Reports the rejected name as the message argument of the IllegalNameException.
    if (!isValidName(name))
      throw new IllegalNameException("baja", "IllegalNameException.name", new Object[] {name});
  }
  public static String escape(@SuppressWarnings("unused") String name) { throw new UnsupportedOperationException("escape() not implemented for VirtualPath."); }
  public static String unescape(@SuppressWarnings("unused") String name) { throw new UnsupportedOperationException("unescape() not implemented for VirtualPath."); }

  ///////////////////////////////////////////////////////////////
  // Display
  ///////////////////////////////////////////////////////////////

  @Override
  public String toDisplayString() { return getBody(); }
}
