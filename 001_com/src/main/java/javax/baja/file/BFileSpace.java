package javax.baja.file;

import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.registry.TypeInfo;
import javax.baja.space.BSpace;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BFileSpace is a space of files addressed by FilePaths. Subclasses
 * find, make, move and delete the files of the space; this class turns
 * stores into files and paths into ords.
 */
public abstract class BFileSpace
  extends BSpace
  implements BIFileSpace
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct a file space with the given nav name.
   */
  protected BFileSpace(String name)
  {
    // Without lexicon text for its display name.
    super(name, null);
  }

  /**
   * Construct a file space with the given nav name and display text.
   */
  protected BFileSpace(String name, LexiconText lexText)
  {
    super(name, lexText);
  }

////////////////////////////////////////////////////////////////
// Files
////////////////////////////////////////////////////////////////

  /**
   * Find the file at the path, or null if there is none.
   */
  public abstract BIFile findFile(FilePath path);

  /**
   * Find the store at the path, or null if there is none.
   */
  public abstract BIFileStore findStore(FilePath path);

  /**
   * Find the file at the path, or throw UnresolvedException if there
   * is none.
   */
  public BIFile resolveFile(FilePath path)
  {
    BIFile file = findFile(path);
    if (file == null) throw new UnresolvedException(path.toString());
    return file;
  }

  /**
   * Get the child of the directory with the given name, or null.
   */
  public abstract BIFile getChild(BIFile dir, String name);

  /**
   * Get the children of the directory.
   */
  public abstract BIFile[] getChildren(BIFile dir);

  /**
   * Make a file object for the store: a BDirectory for a directory,
   * else an instance of the file type registered for the extension.
   */
  public BIFile makeFile(BIFileStore store)
  {
    // Directories are checked before the extension, so "logs.old" as a directory is still a
    // BDirectory.
    if (store.isDirectory()) return new BDirectory(store);
    // A name without a dot looks up the empty extension.
    TypeInfo type = Sys.getRegistry().getFileTypeForExtension(store.getExtension());
    // The new file has no store until setStore below, so the two steps stay together.
    BIFile file = (BIFile)type.getInstance();
    file.setStore(store);
    return file;
  }

////////////////////////////////////////////////////////////////
// Changes
////////////////////////////////////////////////////////////////

  /**
   * Make the directory at the path, and any missing parent; answer
   * the directory.
   */
  public abstract BDirectory makeDir(FilePath path, Context cx)
    throws IOException;

  /**
   * Make the directory at the path without a context.
   */
  public BDirectory makeDir(FilePath path)
    throws IOException
  {
    // Same as makeDir(path, null).
    return makeDir(path, null);
  }

  /**
   * Make an empty file at the path, and any missing parent directory;
   * answer the file.
   */
  public abstract BIFile makeFile(FilePath path, Context cx)
    throws IOException;

  /**
   * Make the file at the path without a context.
   */
  public BIFile makeFile(FilePath path)
    throws IOException
  {
    // Same as makeFile(path, null).
    return makeFile(path, null);
  }

  /**
   * Move the file at one path to another path.
   */
  public abstract void move(FilePath from, FilePath to, Context cx)
    throws IOException;

  /**
   * Delete the file at the path, with a directory's contents.
   */
  public abstract void delete(FilePath path, Context cx)
    throws IOException;

  /**
   * Delete the file at the path without a context.
   */
  public void delete(FilePath path)
    throws IOException
  {
    // Same as delete(path, null).
    delete(path, null);
  }

////////////////////////////////////////////////////////////////
// Ords
////////////////////////////////////////////////////////////////

  /**
   * Get the absolute ord of the file at the path.
   */
  public BOrd getAbsoluteOrd(FilePath path)
  {
    // The no-argument call is the space's own ord, which the path is appended to.
    return appendFilePathToOrd(getAbsoluteOrd(), path);
  }

  /**
   * Get the ord relative to the host of the file at the path.
   */
  public BOrd getOrdInHost(FilePath path)
  {
    return appendFilePathToOrd(getOrdInHost(), path);
  }

  /**
   * Get the ord relative to the session of the file at the path.
   */
  public BOrd getOrdInSession(FilePath path)
  {
    return appendFilePathToOrd(getOrdInSession(), path);
  }

  /**
   * Append the path to an ord of this space; null when the space has
   * no such ord.
   */
  protected BOrd appendFilePathToOrd(BOrd ord, FilePath path)
  {
    // A space with no ord of this kind gives no ord for its files either.
    if (ord == null) return null;
    return BOrd.make(ord, path);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileSpace.class);
}
