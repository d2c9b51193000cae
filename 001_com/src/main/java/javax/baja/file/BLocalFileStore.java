package javax.baja.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLocalFileStore provides access to files and folders
 * in the local OS file system (ie a java.io.File).
 *
 */
public class BLocalFileStore
    extends BAbstractFileStore
{

  public static final Type TYPE = Sys.loadType(BLocalFileStore.class);
  
  /**
   * Construct with a file.
   */
  public BLocalFileStore(BFileSpace parent,
                         FilePath path,
                         File file)
  {
    super(parent, path);
    this.file = file;
  }

  /**
   * Get the local file backing this file store.
   */
  public File getLocalFile()
      { return file; }
  
  /**
   * Return if this FileStore handle a directory.  
   */
  public boolean isDirectory()
  {
    // Lazy: the first call to any accessor fills all the cached flags at once.
    if (!initialized) initialize();
    return isDirectory;
  }

  /**
   * Return if is readonly.
   */
  public boolean isReadonly()
  {
    if (!initialized) initialize();
    return isReadonly;
  }

  /**
   * Size of the file.  If this FileStore is a folder,
   * then return -1.
   */
  public long getSize()
  {
    if (!initialized) initialize();
    // Checked first because File.length is unspecified for a directory.
    if (isDirectory) return -1;
    return file.length();
  }

  /**
   * Last modified timestamp.  For the removable A: drive
   * BAbsTime.NULL is returned. 
   */
  public BAbsTime getLastModified()
  {
    if (!initialized) initialize();

    // Skips the file system query, so callers must handle BAbsTime.NULL.
    if (isRemovable) return BAbsTime.NULL;
    
    return BAbsTime.make(file.lastModified());
  }
  
  protected boolean doSetLastModified(BAbsTime time) throws IOException
  {
    if (!initialized) initialize();
    // Failure is reported as false rather than an exception.
    return file.setLastModified(time.getMillis());
  }

  /**
   * Get an input stream to this file to read the
   * file's contents.
   */
  public InputStream getInputStream()
      throws IOException
      {
  	return new FileInputStream(file);
      }
  
  /**
   * Get an output stream to this file for writing contents.
   */
  public OutputStream getOutputStream()
      throws IOException
      {
    // FileOutputStream truncates any existing contents.
    return new FileOutputStream(file);
      }
  
  /**
   * Delete this file.
   */
  public void delete()
      throws IOException
      {
    try
    {
      BajaFileUtil.delete(file);
    }
    catch (Exception e)
    {
      // The cause is dropped and only the path is reported.
      throw new IOException("Cannot delete: " + file);
    }
      }

  /**
   * Get the CRC of the file
   */
  public long getCrc()
      throws IOException
      {
    // Directories report -1, the same as getSize.
    if (isDirectory()) return -1;
    InputStream in = getInputStream();
    return BajaFileUtil.getCrc(in);
      }

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /**
   * Hash code of the underlying file.
   */
  public int hashCode()
  {
    if (!initialized) initialize();
    return hashCode;
  }

  /**
   * Equality is based on the underlying file.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof BLocalFileStore)) return false;
    BLocalFileStore that = (BLocalFileStore)obj;
    // Compares files directly, without triggering initialize.
    return this.file.equals(that.file);
  }

////////////////////////////////////////////////////////////////
// Initialize
////////////////////////////////////////////////////////////////

  private void initialize()
  {
    // Runs privileged so the file system queries use this class's permissions rather than the
    // caller's.
    AccessController.doPrivileged(new InitializePrivilegedAction());
  }
  
  private class InitializePrivilegedAction implements PrivilegedAction<Object>
  {
    
    public Object run()
    {
      // Checked again inside the action. The flag is set before the queries, so each store fills
      // its cached flags only once.
      if (!initialized)
      {
        initialized = true;
      
        // Only this exact path string counts as removable. Other spellings of the drive fall
        // through to the file system queries.
        isRemovable = file.getPath().equals("A:\\");
        if (isRemovable)
        {
          // The A: drive is treated as a writable directory
          // without querying the file system.
          isDirectory = true;
          isReadonly = false;
        }
        else
        {
          isDirectory = file.isDirectory();
          try
          {
            // If canWrite throws under a security manager, the file is treated as read-only.
            isReadonly = !file.canWrite();
          }
          catch (AccessControlException e)
          {
            isReadonly = true;
          }
        }
        // Cached from the File, so it agrees with equals, which also compares the File.
        hashCode = file.hashCode();
      }
      return null;
    }
  }

  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  File file;
  boolean initialized;
  boolean isDirectory;
  boolean isReadonly;
  boolean isRemovable;
  int hashCode;
}
