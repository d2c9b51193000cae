package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractFileStore is the base class of file stores: a store at a
 * path of a file space. A store is read-only unless a subclass gives
 * an output stream.
 */
public abstract class BAbstractFileStore
  extends BObject
  implements BIFileStore
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct a store at the given path of the given file space.
   */
  public BAbstractFileStore(BFileSpace space, FilePath path)
  {
    this.space = space;
    this.path = path;
  }

////////////////////////////////////////////////////////////////
// Location
////////////////////////////////////////////////////////////////

  /**
   * Get the file space that holds the store.
   */
  @Override
  public BFileSpace getFileSpace()
  {
    return space;
  }

  /**
   * Get the path of the store in its file space.
   */
  @Override
  public FilePath getFilePath()
  {
    return path;
  }

  /**
   * Get the last name of the path.
   */
  @Override
  public String getFileName()
  {
    return path.getName();
  }

  /**
   * Get the text after the last dot of the file name, or an empty
   * string when the name has no dot.
   */
  @Override
  public String getExtension()
  {
    String name = getFileName();
    int dot = name.lastIndexOf('.');
    // Only the last dot counts: "a.tar.gz" gives "gz", "README" gives "", "name." gives "" and
    // ".cfg" gives "cfg".
    return dot < 0 ? "" : name.substring(dot + 1);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * A store is a plain file unless a subclass says otherwise.
   */
  @Override
  public boolean isDirectory()
  {
    return false;
  }

  /**
   * A store is read-only unless a subclass can write it.
   */
  @Override
  public boolean isReadonly()
  {
    return true;
  }

  /**
   * Set the time of last modification; answer whether it was set.
   */
  public boolean setLastModified(BAbsTime time)
    throws IOException
  {
    return doSetLastModified(time);
  }

  /**
   * Set the time of last modification in the underlying store. A store
   * whose time cannot be set answers false.
   */
  protected boolean doSetLastModified(BAbsTime time)
    throws IOException
  {
    return false;
  }

  /**
   * Get the CRC-32 of the contents, -1 for a directory.
   */
  public long getCrc()
    throws IOException
  {
    // A directory answers -1 before any input stream is opened.
    if (isDirectory()) return -1;
    // BajaFileUtil.getCrc closes the stream itself, even when reading fails, so no try block is
    // needed here.
    return BajaFileUtil.getCrc(getInputStream());
  }

  /**
   * Without a user in the context (or in the context that the file
   * system holds for this thread), all permissions are granted;
   * otherwise the user's permissions on the file.
   */
  @Override
  public BPermissions getPermissions(BIFile file, Context cx)
  {
    // A null context falls back to the one the file system keeps for this thread.
    if (cx == null) cx = BFileSystem.threadLocalContext.get();
    // No context or no user at all grants every permission; only a user narrows them.
    if (cx == null || cx.getUser() == null) return BPermissions.all;
    return cx.getUser().getPermissionsFor(file);
  }

////////////////////////////////////////////////////////////////
// Contents
////////////////////////////////////////////////////////////////

  /**
   * Read the whole contents from the input stream.
   */
  @Override
  public byte[] read()
    throws IOException
  {
    // The stream is closed even when reading fails.
    try (InputStream in = getInputStream())
    {
      return in.readAllBytes();
    }
  }

  /**
   * A read-only store cannot be written.
   */
  @Override
  public OutputStream getOutputStream()
    throws IOException
  {
    // A writable subclass overrides this and isReadonly; write() goes through this method, so on a
    // read-only store it fails with this exception.
    throw new IOException("Store is readonly: " + path);
  }

  /**
   * Replace the contents through the output stream.
   */
  @Override
  public void write(byte[] content)
    throws IOException
  {
    // The stream is closed even when writing fails, so the contents may be left partly replaced.
    try (OutputStream out = getOutputStream())
    {
      out.write(content);
    }
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * The store is shown as its path.
   */
  @Override
  public String toString(Context cx)
  {
    // String.valueOf shows a null path as "null" instead of failing.
    return String.valueOf(path);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractFileStore.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final BFileSpace space;
  private final FilePath path;
}
