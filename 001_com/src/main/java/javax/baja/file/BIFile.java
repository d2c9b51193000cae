package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.category.BICategorizable;
import javax.baja.security.BIProtected;
import javax.baja.space.BISpaceNode;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIComparable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIFile is a file or directory of a file space. The contents and the
 * attributes of a file come from its store (BIFileStore).
 */
public interface BIFile
  extends BISpaceNode, BIProtected, BICategorizable, BIComparable
{

////////////////////////////////////////////////////////////////
// Store
////////////////////////////////////////////////////////////////

  /**
   * Get the store that holds the file.
   */
  BIFileStore getStore();

  /**
   * Set the store that holds the file.
   */
  void setStore(BIFileStore store);

////////////////////////////////////////////////////////////////
// Location
////////////////////////////////////////////////////////////////

  /**
   * Get the file space of the file.
   */
  BFileSpace getFileSpace();

  /**
   * Get the path of the file in its file space.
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
   * Is the file a directory?
   */
  boolean isDirectory();

  /**
   * Get the size of the file in bytes, -1 for a directory.
   */
  long getSize();

  /**
   * Get the time the file was last modified.
   */
  BAbsTime getLastModified();

  /**
   * Is the file read-only?
   */
  boolean isReadonly();

  /**
   * Get the mime type of the file.
   */
  String getMimeType();

////////////////////////////////////////////////////////////////
// Contents
////////////////////////////////////////////////////////////////

  /**
   * Open a stream to read the contents of the file.
   */
  InputStream getInputStream()
    throws IOException;

  /**
   * Read the whole contents of the file.
   */
  byte[] read()
    throws IOException;

  /**
   * Open a stream that replaces the contents of the file.
   */
  OutputStream getOutputStream()
    throws IOException;

  /**
   * Replace the contents of the file.
   */
  void write(byte[] content)
    throws IOException;

  /**
   * Delete the file from its file space.
   */
  void delete()
    throws IOException;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIFile.class);
}
