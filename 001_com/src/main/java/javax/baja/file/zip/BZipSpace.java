/*
 * Presents the entries of a zip archive as a read-only file space, built into an in-memory
 * directory tree the first time it is navigated. roots() walks the archive's non-directory
 * entries, wraps each in a BZipFileEntry, and files it under BZipFileDirectory nodes that
 * mapToDirectory creates along its path. findFile, getChild, getChildren and the nav methods all
 * descend from that root through BZipFileDirectory stores. The ZipFile comes from a constructor or
 * from fw, or getZip reopens it when the space was built from a BZipFile; close releases it.
 * makeDir, move, delete and makeFile with a FilePath all throw IOException.
 */
package javax.baja.file.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BModuleScheme;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BModule;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BZipSpace provides an implementation of a zip file system.
 *
 */
public class BZipSpace extends BFileSpace implements BIDirectory
{
//region Class
  /*+ ------------------------------------------------------------ +*/
  /*+                             Class                            +*/
  /*+ ------------------------------------------------------------ +*/

  /*
   * The static type (of type, Type) is specified as part of the BDee programming
   * model, and allows static access to this object's slots, actions, topics, etc.
   */
  public static final Type TYPE = Sys.loadType(BZipSpace.class);

  /**
   * Get the type for this object.
   *
   */
  @Override
  public Type getType() { return TYPE; }
//endregion

//region Fields

  protected static final Logger log = Logger.getLogger("file");

  BSpace parentSpace;     // parent Space
  BOrd ordInSession;      // ord relative to parent Space
  /**
   * Set to null by close; after that only getZip can restore it, and only when bZipFile is set.
   */
  private ZipFile zip;    // the actual zipfile
  BZipFile bZipFile;      // the BZipFile for this space
  /**
   * Assigned once by roots() and then filled; mapToDirectory reads this field directly, so it is
   * only usable inside or after roots().
   */
  BDirectory roots;       // root directory
  /**
   * Each entry name is merged onto this path; for a module space it is the module's root file path
   * rather than "/".
   */
  FilePath rootPath;      // root path
  boolean isModule = false; // true if this space holds a module's contents

//endregion

//region Constructor
  /*+ ------------------------------------------------------------ +*/
  /*+                          Constructor                         +*/
  /*+ ------------------------------------------------------------ +*/

  public BZipSpace(String name)
  {
    super("zip");
    rootPath = new ZipPath("/");
  }

  /**
   * Opens the archive at once from the BZipFile's store, so a store that is not a BLocalFileStore
   * fails here with IllegalStateException.
   */
  public BZipSpace(BZipFile bZipFile)
  {
    super("zip");
    this.parentSpace = bZipFile.getSpace();
    this.ordInSession = bZipFile.getOrdInSession();
    this.bZipFile = bZipFile;
    this.zip = open(bZipFile.getStore());
    rootPath = new ZipPath("/");

  }

  public BZipSpace(BOrd ordInSession, ZipFile zip)
  {
    super("zip");
    this.ordInSession = ordInSession;
    this.zip = zip;
    // isModuleOrd reads getOrdInSession() rather than its argument, so ordInSession has to be
    // assigned first, as it is two lines above.
    this.isModule = isModuleOrd(ordInSession);
    this.rootPath = new ZipPath("/");

  }

  /**
   * The space is marked as a module at once, so roots() drops class files, properties files and
   * META-INF entries.
   */
  public BZipSpace(BModule parentModule, ZipFile zip)
  {
    super("zip");
    this.ordInSession = parentModule.getOrdInSession();
    this.zip = zip;
    this.isModule = true;
    this.parentSpace = parentModule;
    this.rootPath = parentModule.getRootFilePath();
  }
//endregion

  ZipFile getZip()
  {
    // Only a space built from a BZipFile can reopen its archive; other spaces return null once
    // closed.
    if (zip == null && bZipFile != null)
    {
      zip = open(bZipFile.getStore());
    }
    return zip;
  }

  @Override
  public Object fw(int id, Object v1, Object a, Object b, Object c)
  {
    // Id 9900 installs v1 as the ZipFile; any other id does nothing, and the result is always
    // null.
    switch(id)
    {
      case 9900:
        zip = (ZipFile) v1;
        break;
    }

    return null;
  }

  protected boolean isModuleOrd(BOrd ord)
  {
    // True as soon as any query in the ord uses the module scheme; an ord without one gives false.
    OrdQuery[] querys = getOrdInSession().parse();
    for(OrdQuery query : querys)
    {
      if (query.getScheme().equals(BModuleScheme.INSTANCE.getId()))
      {
        return true;
      }
    }

    return false;
  }

  public Optional<BModule> getModule()
  {
    // The parent space is preferred; otherwise the module is loaded by the authority of the first
    // module-scheme query, which the cast takes to be a FilePath.
    if (parentSpace instanceof BModule)
    {
      return Optional.of((BModule) parentSpace);
    }

    OrdQuery[] querys = getOrdInSession().parse();
    for(OrdQuery query : querys)
    {
      if (query.getScheme().equals(BModuleScheme.INSTANCE.getId()))
      {
        return Optional.of(Sys.loadModule(((FilePath) query).getAuthority()));
      }
    }

    return Optional.empty();
  }

  void close()
  {
    try
    {
      zip.close();
    }
    catch(IOException ioe)
    {
      throw new BajaRuntimeException(ioe);
    }
    finally
    {
      // Cleared in finally even when closing fails, so getZip can still reopen a BZipFile-backed
      // space.
      zip = null;
    }
  }

  static ZipFile open(BIFileStore store)
  {
    try
    {
      // Only local stores can be opened, since ZipFile needs a java.io.File; an I/O failure is
      // rethrown as BajaRuntimeException.
      if (!(store instanceof BLocalFileStore))
      {
        throw new  IllegalStateException("Only BLocalFileStore supported");
      }

      File localFile = ((BLocalFileStore) store).getLocalFile();
      return new ZipFile(localFile);
    }
    catch(IOException ioe)
    {
      throw new BajaRuntimeException(ioe);
    }
  }

//region BFileSpace

  public InputStream getInputStream(ZipEntry ze) throws IOException
  {
    // Goes through getZip, so reading an entry reopens a closed BZipFile-backed archive.
    return getZip().getInputStream(ze);
  }

  public BDirectory getDirectory()
  {
    return roots();
  }

  public boolean isModule()
  {
    return isModule;
  }

  @Override public BDirectory makeDir(FilePath filePath, Context context) throws IOException
  {
    // The space is read-only: this and the other mutators here always throw instead of touching
    // the archive.
    throw new IOException("ZipSpace is readonly");
  }

  @Override public BIFile makeFile(FilePath filePath, Context context) throws IOException
  {
    throw new IOException("ZipSpace is readonly");
  }

  @Override public void move(FilePath filePath, FilePath filePath1, Context context) throws IOException
  {
    throw new IOException("ZipSpace is readonly");
  }

  @Override public void delete(FilePath filePath, Context context) throws IOException
  {
    throw new IOException("ZipSpace is readonly");
  }

  @Override public BIFile[] listFiles()
  {
    return getChildren(roots());
  }

  @Override public BIFile findFile(FilePath filePath)
  {
    BIFile file = roots();

    // Descends one name at a time, so "a/b.txt" (depth 2) looks up "a" and then "b.txt"; a depth-0
    // path returns the root directory itself.
    for(int i = 0; i < filePath.depth(); i++)
    {
      file = getChild(file, filePath.nameAt(i));
      if (file == null)
      {
        // The first missing name ends the search; later names are not checked.
        return null;
      }
    }

    return file;
  }

  @Override public BIFileStore findStore(FilePath filePath)
  {
    BIFile file = findFile(filePath);
    if (file == null)
    {
      return null;
    }

    return file.getStore();
  }

  @Override public BIFile getChild(BIFile base, String name)
  {
    BIFileStore store = base.getStore();
    // Only directories have a BZipFileDirectory store, so asking a file entry for a child gives
    // null.
    if (store instanceof BZipFileDirectory)
    {
      return ((BZipFileDirectory) store).get(name);
    }

    return null;
  }

  @Override public BIFile[] getChildren(BIFile base)
  {
    BIFileStore store = base.getStore();
    if (store instanceof BZipFileDirectory)
    {
      return ((BZipFileDirectory) store).list();
    }

    return new BIFile[0];
  }

  @Override protected BOrd appendFilePathToOrd(BOrd ord, FilePath path)
  {
    // A null ord stays null, an empty ord gives the path alone, and any other ord has the path
    // appended.
    if (ord == null)
    {
      return null;
    }
    if (ord.toString().isEmpty())
    {
      return BOrd.make(path);
    }
    else
    {
      return BOrd.make(ord, path);
    }
  }

  @Override
  public BOrd getOrdInSession()
  {
    return ordInSession;
  }

  @Override public String getNavDescription(Context cx)
  {
    return null;
  }

  @Override public boolean hasNavChildren()
  {
    // Reports children even for an archive with no usable entries.
    return true;
  }

  @Override public BINavNode getNavChild(String name)
  {
    return getChild(roots(), name);
  }

  @Override public BINavNode[] getNavChildren()
  {
    return listFiles();
  }

  /**
   * Synchronized so that concurrent first calls build the tree only once.
   */
  private synchronized BDirectory roots()
  {
    if (roots != null)
    {
      return roots;
    }

    // Assigned before the entries are read because mapToDirectory starts from this field; if
    // reading stops partway, the partly filled tree is kept and returned from then on.
    roots = new BDirectory(new BZipFileDirectory(this, rootPath));
    try
    {
      // This reads through getZip, so a space built from a BZipFile reopens a closed zip; any
      // failure is only logged.
      Enumeration e = getZip().entries();
      while(e.hasMoreElements())
      {
        ZipEntry ze = (ZipEntry) e.nextElement();
        if (ze.isDirectory())
        {
          continue;
        }

        // Backslash separators are turned into slashes so that such entries land in the same
        // directories as slash-separated ones.
        String fileZipPath = ze.getName().replace('\\', '/');

        if (isModule)
        {
          // do not process class files, properties files or anything in the META-INF directory
          if (fileZipPath.endsWith(".class") ||
              fileZipPath.endsWith(".properties") ||
              fileZipPath.startsWith("META-INF/")||
              fileZipPath.startsWith("meta-inf/"))
          {
            continue;
          }
        }

        // The entry name is placed under rootPath, so a module space puts each entry beneath the
        // module's root path.
        FilePath fp = rootPath.merge(fileZipPath);
        BIFile file = makeFile(new BZipFileEntry(this, fp, ze));
        // Returns the entry's parent directory, creating any that are missing.
        BZipFileDirectory dir = (BZipFileDirectory) mapToDirectory(fp).getStore();
        dir.add(file);
      }
    }
    catch(Exception e)
    {
      log.log(Level.SEVERE, "Loading zip: " + zip, e);
    }

    return roots;
  }

  @Override
  public BHost getHost() {  return parentSpace == null ? null : parentSpace.getHost();}

  @Override
  public BISession getSession() {return parentSpace == null ? null : parentSpace.getSession();}

  protected BDirectory mapToDirectory(FilePath file)
  {
    BDirectory dir = roots;

    // Stops one name short of the end, so for "a/b/c.txt" (depth 3) it visits "a" and then "b" and
    // returns "b".
    for(int i = 0; i < file.depth() - 1; i++)
    {
      dir = ((BZipFileDirectory)dir.getStore()).getOrMakeDir(file.nameAt(i));
    }

    return dir;
  }
//endregion
}
