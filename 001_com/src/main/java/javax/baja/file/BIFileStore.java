package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIFileStore is the backing store of a file: it knows where the file
 * is, its attributes, and reads and writes its contents.
 */
public interface BIFileStore
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Location
////////////////////////////////////////////////////////////////

  /**
   * Get the file space that holds the store.
   */
  BFileSpace getFileSpace();

  /**
   * Get the path of the store in its file space.
   */
  FilePath getFilePath();

  /**
   * Get the simple name of the file.
   */
  String getFileName();

  /**
   * Get the extension of the file name without the dot, or an empty
   * string when the name has none.
   */
  String getExtension();

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Is the store a directory?
   */
  boolean isDirectory();

  /**
   * Get the size in bytes, -1 for a directory.
   */
  long getSize();

  /**
   * Get the time the store was last modified.
   */
  BAbsTime getLastModified();

  /**
   * Is the store read-only?
   */
  boolean isReadonly();

  /**
   * Get the permissions that the context has on the given file of
   * this store.
   */
  BPermissions getPermissions(BIFile file, Context cx);

////////////////////////////////////////////////////////////////
// Contents
////////////////////////////////////////////////////////////////

  /**
   * Open a stream to read the contents.
   */
  InputStream getInputStream()
    throws IOException;

  /**
   * Read the whole contents.
   */
  byte[] read()
    throws IOException;

  /**
   * Open a stream that replaces the contents.
   */
  OutputStream getOutputStream()
    throws IOException;

  /**
   * Replace the contents.
   */
  void write(byte[] content)
    throws IOException;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIFileStore.class);
}
