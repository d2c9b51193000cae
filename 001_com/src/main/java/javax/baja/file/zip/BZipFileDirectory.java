package javax.baja.file.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.file.BAbstractFileStore;
import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BZipFileDirectory is the store of a directory inside a zip space: it
 * holds the files and directories found under its path, in the order
 * they were added.
 */
public class BZipFileDirectory
  extends BAbstractFileStore
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct the directory at the given path of the zip space.
   */
  public BZipFileDirectory(BZipSpace space, FilePath path)
  {
    super(space, path);
  }

////////////////////////////////////////////////////////////////
// Children
////////////////////////////////////////////////////////////////

  /**
   * Add a file to this directory under its file name.
   */
  public synchronized void add(BIFile file)
  {
    // A child with the same name is replaced, and LinkedHashMap keeps it in its original place in
    // the order.
    children.put(file.getFileName(), file);
  }

  /**
   * Get the child with the given name, or null.
   */
  public synchronized BIFile get(String name)
  {
    return children.get(name);
  }

  /**
   * List the children of this directory.
   */
  public synchronized BIFile[] list()
  {
    // The values are copied under the lock, so the returned array is a snapshot callers may use
    // without holding it.
    List<BIFile> list = new ArrayList<>(children.values());
    return list.toArray(new BIFile[list.size()]);
  }

  /**
   * Get the child directory with the given name, making it when it
   * does not exist yet.
   */
  public synchronized BDirectory getOrMakeDir(String name)
  {
    BIFile child = children.get(name);
    if (child instanceof BDirectory) return (BDirectory)child;
    // A plain file that already holds the name blocks the directory; it is not replaced.
    if (child != null) throw new IllegalStateException("Not a directory: " + child.getFilePath());

    // The new store shares this directory's space, which must be a BZipSpace. Its path is this
    // path plus the name.
    BDirectory dir = new BDirectory(new BZipFileDirectory((BZipSpace)getFileSpace(), getFilePath().merge(name)));
    children.put(name, dir);
    return dir;
  }

////////////////////////////////////////////////////////////////
// BIFileStore
////////////////////////////////////////////////////////////////

  /**
   * Always a directory.
   */
  @Override
  public boolean isDirectory()
  {
    return true;
  }

  /**
   * A directory has no size: -1.
   */
  @Override
  public long getSize()
  {
    // -1 marks that a directory has no byte size.
    return -1;
  }

  /**
   * A directory of a zip space takes the time of the zip file, or
   * BAbsTime.NULL when the space has no zip file.
   */
  @Override
  public BAbsTime getLastModified()
  {
    BZipFile zipFile = ((BZipSpace)getFileSpace()).bZipFile;
    // Every directory of the space reports the zip file's time; with no zip file there is no time
    // to report.
    return zipFile == null ? BAbsTime.NULL : zipFile.getLastModified();
  }

  /**
   * A directory has no contents to read.
   */
  @Override
  public InputStream getInputStream()
    throws IOException
  {
    throw new IOException("Cannot read a directory: " + getFilePath());
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BZipFileDirectory.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final Map<String, BIFile> children = new LinkedHashMap<>();
}
