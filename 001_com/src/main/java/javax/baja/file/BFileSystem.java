package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BFileSystem is the file space of the local file system. Its paths
 * start at the install directory ("!"), the user home ("~"), the
 * station's shared directory ("^"), the station directory ("^^"), or
 * the root of the local file system ("/").
 */
public final class BFileSystem
  extends BFileSpace
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * The file system mounts itself on the local host as "file".
   */
  private BFileSystem()
  {
    // Mounted on the local host when the class loads, because INSTANCE is made in a static field.
    super(SCHEME, LexiconText.make("baja", "nav.file"));
    BLocalHost.INSTANCE.addNavChild(this);
    BLocalHost.INSTANCE.mountSpace(this);
  }

////////////////////////////////////////////////////////////////
// Local files
////////////////////////////////////////////////////////////////

  /**
   * Map an absolute path of this space to a local file.
   */
  public File pathToLocalFile(FilePath path)
  {
    File file = toLocalFile(path);
    // Only a path whose home is undefined gets here; an unknown absolute mode throws from
    // toLocalFile.
    if (file == null) throw new IllegalStateException("No directory for " + path.getAbsoluteBase() + " in " + path);
    return file;
  }

  /**
   * Map a local file to a path of this space, relative to the deepest
   * home directory that holds it, else local absolute.
   */
  public FilePath localFileToPath(File file)
  {
    // Absolute and normalized, so "a/../b" and a relative file compare with the normalized homes.
    String local = normalize(file);
    String base = null;
    String prefix = null;
    // If "~" were /u and "^" were /u/st, then /u/st/a.txt gives "^a.txt", not "~st/a.txt".
    for (int i = 0; i < HOME_PREFIXES.length; ++i)
    {
      File home = homeAt(i);
      // Undefined homes, with no station for example, are skipped.
      if (home == null) continue;
      String h = normalize(home);
      if (!isInside(local, h)) continue;
      // Strict ">" makes a tie keep the earlier prefix in HOME_PREFIXES order.
      if (base == null || h.length() > base.length())
      {
        base = h;
        prefix = HOME_PREFIXES[i];
      }
    }

    if (base == null)
    {
      // No home holds it. "C:\data" becomes "/C:/data", and a root like "C:\" becomes "/C:", which
      // localAbsoluteFile reads back as a drive.
      String body = local.replace(File.separatorChar, '/');
      if (!body.startsWith("/")) body = '/' + body;
      if (body.length() > 1 && body.endsWith("/")) body = body.substring(0, body.length() - 1);
      return new FilePath(body);
    }

    // A file that is the home itself leaves nothing after the prefix and maps to the bare prefix,
    // e.g. "!".
    String rest = local.substring(base.length()).replace(File.separatorChar, '/');
    while (rest.startsWith("/")) rest = rest.substring(1);
    return new FilePath(prefix + rest);
  }

////////////////////////////////////////////////////////////////
// BFileSpace
////////////////////////////////////////////////////////////////

  /**
   * Find the store of the local file at the path, or null if the file
   * does not exist.
   */
  @Override
  public BIFileStore findStore(FilePath path)
  {
    File file = toLocalFile(path);
    // Both a missing file and an undefined home give null.
    if (file == null || !file.exists()) return null;
    return new BLocalFileStore(this, path, file);
  }

  /**
   * Find the local file at the path, or null if it does not exist.
   */
  @Override
  public BIFile findFile(FilePath path)
  {
    BIFileStore store = findStore(path);
    return store == null ? null : makeFile(store);
  }

  /**
   * Get the child of a local directory, or null.
   */
  @Override
  public BIFile getChild(BIFile dir, String name)
  {
    File parent = localFile(dir);
    // The name is checked before it is joined to the directory; a directory whose store is not
    // local gives null.
    if (parent == null || !FilePath.isValidName(name)) return null;
    File child = new File(parent, name);
    if (!child.exists()) return null;
    return makeFile(new BLocalFileStore(this, dir.getFilePath().merge(name), child));
  }

  /**
   * Get the children of a local directory, sorted by name. Local
   * names that are not valid file path names are left out.
   */
  @Override
  public BIFile[] getChildren(BIFile dir)
  {
    File parent = localFile(dir);
    // File.list answers null when the file is not a directory or cannot be read; both give no
    // children.
    String[] names = parent == null ? null : parent.list();
    if (names == null) return new BIFile[0];
    // File.list has no set order; sorting keeps the listing stable.
    Arrays.sort(names);

    List<BIFile> files = new ArrayList<>(names.length);
    for (String name : names)
    {
      if (!FilePath.isValidName(name)) continue;
      File child = new File(parent, name);
      files.add(makeFile(new BLocalFileStore(this, dir.getFilePath().merge(name), child)));
    }
    return files.toArray(new BIFile[files.size()]);
  }

  /**
   * Make the local directory at the path with its missing parents.
   */
  @Override
  public BDirectory makeDir(FilePath path, Context cx)
    throws IOException
  {
    File file = pathToLocalFile(path);
    if (!file.isDirectory())
    {
      if (file.exists()) throw new IOException("Not a directory: " + file);
      // mkdirs can fail because another thread made the directory first, so only a still missing
      // directory fails.
      if (!file.mkdirs() && !file.isDirectory()) throw new IOException("Cannot make directory: " + file);
    }
    // The cast holds because a directory store always makes a BDirectory.
    return (BDirectory)makeFile(new BLocalFileStore(this, path, file));
  }

  /**
   * Make an empty local file at the path, with its missing parent
   * directories; an existing file is kept as it is.
   */
  @Override
  public BIFile makeFile(FilePath path, Context cx)
    throws IOException
  {
    File file = pathToLocalFile(path);
    if (file.isDirectory()) throw new IOException("Is a directory: " + file);
    File parent = file.getParentFile();
    // Parents are made first; createNewFile fails without them.
    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
      throw new IOException("Cannot make directory: " + parent);
    // An existing file is kept. A file made concurrently after the check is not an error.
    if (!file.exists() && !file.createNewFile() && !file.exists())
      throw new IOException("Cannot make file: " + file);
    return makeFile(new BLocalFileStore(this, path, file));
  }

  /**
   * Move a local file or directory to a path that does not exist yet.
   */
  @Override
  public void move(FilePath from, FilePath to, Context cx)
    throws IOException
  {
    File source = pathToLocalFile(from);
    File target = pathToLocalFile(to);
    if (!source.exists()) throw new IOException("Not found: " + source);
    // A move never replaces anything.
    if (target.exists()) throw new IOException("Already exists: " + target);
    File parent = target.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
      throw new IOException("Cannot make directory: " + parent);
    // No copy options, so the move fails rather than overwrite.
    Files.move(source.toPath(), target.toPath());
  }

  /**
   * Delete the local file at the path, a directory with its contents.
   */
  @Override
  public void delete(FilePath path, Context cx)
    throws IOException
  {
    new BLocalFileStore(this, path, pathToLocalFile(path)).delete();
  }

////////////////////////////////////////////////////////////////
// Ords
////////////////////////////////////////////////////////////////

  /**
   * The file system is the "file:" space of its session.
   */
  @Override
  public BOrd getOrdInSession()
  {
    // Its session ord is the bare scheme with an empty body.
    return BOrd.make(SCHEME + ':');
  }

  /**
   * A file path of this space takes the place of the empty "file:"
   * query that ends the ords of the space itself.
   */
  @Override
  protected BOrd appendFilePathToOrd(BOrd ord, FilePath path)
  {
    if (ord == null) return null;
    // The ords of the space end in an empty "file:" query. That query is dropped so the path
    // stands in its place; for "file:" alone nothing is left and the ord is the path itself.
    OrdQuery[] queries = ord.parse();
    int n = queries.length;
    if (n > 0 && SCHEME.equals(queries[n - 1].getScheme()) && queries[n - 1].getBody().isEmpty())
      n--;
    if (n == 0) return BOrd.make(path);
    return BOrd.make(BOrd.make(queries, 0, n), path);
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private static File localFile(BIFile dir)
  {
    BIFileStore store = dir.getStore();
    if (!(store instanceof BLocalFileStore)) return null;
    return ((BLocalFileStore)store).getLocalFile();
  }

  /**
   * Map the path to a local file, or null when its home directory is
   * not defined (no station, for example).
   */
  private static File toLocalFile(FilePath path)
  {
    File file;
    switch (path.getAbsoluteMode())
    {
      case FilePath.SYS_HOME_ABSOLUTE:
        file = Sys.getNiagaraHome();
        break;
      case FilePath.USER_HOME_ABSOLUTE:
        file = Sys.getNiagaraUserHome();
        break;
      case FilePath.STATION_HOME_ABSOLUTE:
        file = Sys.getStationHome();
        break;
      case FilePath.PROTECTED_STATION_HOME_ABSOLUTE:
        file = Sys.getProtectedStationHome();
        break;
      case FilePath.AUTHORITY_ABSOLUTE:
        // An authority path maps to "//host", two separators and the authority.
        file = new File(File.separator + File.separator + path.getAuthority());
        break;
      case FilePath.LOCAL_ABSOLUTE:
        return localAbsoluteFile(path);
      default:
        // Relative paths have no local file.
        throw new IllegalArgumentException("Path is not absolute: " + path);
    }
    // Home not defined here, e.g. no station.
    if (file == null) return null;
    for (int i = 0; i < path.depth(); ++i)
      file = new File(file, path.nameAt(i));
    return file;
  }

  private static File localAbsoluteFile(FilePath path)
  {
    int start = 0;
    File file;
    // On Windows a first name ending in ":" is a drive: "/C:/x" maps to "C:\x". Elsewhere the path
    // starts at the root.
    if (File.separatorChar == '\\' && path.depth() > 0 && path.nameAt(0).endsWith(":"))
    {
      file = new File(path.nameAt(0) + File.separator);
      start = 1;
    }
    else
    {
      file = new File(File.separator);
    }
    for (int i = start; i < path.depth(); ++i)
      file = new File(file, path.nameAt(i));
    return file;
  }

  private static File homeAt(int index)
  {
    switch (index)
    {
      case 0:  return Sys.getNiagaraHome();
      case 1:  return Sys.getNiagaraUserHome();
      case 2:  return Sys.getStationHome();
      // Index 3 is "^^". The order must match HOME_PREFIXES.
      default: return Sys.getProtectedStationHome();
    }
  }

  private static String normalize(File file)
  {
    return file.getAbsoluteFile().toPath().normalize().toString();
  }

  private static boolean isInside(String path, String dir)
  {
    if (!path.startsWith(dir)) return false;
    // The match must end at a separator: "/a/bc" is not inside "/a/b". A directory ending in a
    // separator, such as "/", holds every path that starts with it.
    return path.length() == dir.length()
      || dir.endsWith(File.separator)
      || path.charAt(dir.length()) == File.separatorChar;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileSystem.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String SCHEME = "file";

  /** Path prefixes of the homes, in the order of homeAt(). */
  private static final String[] HOME_PREFIXES = { "!", "~", "^", "^^" };

  /**
   * The context of the current thread's file work, used for permission
   * checks when no context is passed.
   */
  public static final ThreadLocal<Context> threadLocalContext = new ThreadLocal<>();

  /**
   * The local file system.
   */
  public static final BFileSystem INSTANCE = new BFileSystem();
}
