package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * Static helpers for files and streams.
 */
public class BajaFileUtil
{

////////////////////////////////////////////////////////////////
// Files
////////////////////////////////////////////////////////////////

  /**
   * Delete a file, or a directory together with everything in it.
   * A symbolic link is deleted itself; what it points to is left
   * alone.  A file that does not exist is ignored.
   *
   * @throws IOException if a file or directory cannot be deleted
   */
  public static void delete(File file)
    throws IOException
  {
    // exists() is false for a link whose target is gone, so such a link is still deleted.
    if (!file.exists() && !Files.isSymbolicLink(file.toPath())) return;

    // A linked directory is not entered; only the link is removed.
    if (file.isDirectory() && !Files.isSymbolicLink(file.toPath()))
    {
      File[] children = file.listFiles();
      // listFiles answers null on an I/O error. Failing here stops a non-empty directory from
      // being left behind.
      if (children == null) throw new IOException("Cannot list: " + file);
      // Children go first because File.delete fails on a directory that is not empty.
      for (File child : children) delete(child);
    }

    if (!file.delete()) throw new IOException("Cannot delete: " + file);
  }

////////////////////////////////////////////////////////////////
// Streams
////////////////////////////////////////////////////////////////

  /**
   * Compute the CRC-32 of everything left in the stream,
   * then close the stream.
   */
  public static long getCrc(InputStream in)
    throws IOException
  {
    try
    {
      CRC32 crc = new CRC32();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) >= 0) crc.update(buf, 0, n);
      return crc.getValue();
    }
    finally
    {
      // Closed even when reading fails.
      in.close();
    }
  }

  /**
   * Copy everything left in the input stream to the output stream.
   * Neither stream is closed.
   */
  public static void pipe(InputStream in, OutputStream out)
    throws IOException
  {
    // Reads until end of stream; an empty stream writes nothing.
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
  }

////////////////////////////////////////////////////////////////
// Modules
////////////////////////////////////////////////////////////////

  /**
   * Is the name that of the system module "baja", whose classes
   * are loaded from the class path rather than by a module class
   * loader?  Both the bare module name and a dependency string
   * that starts with it ("baja-...") count.
   */
  public static boolean isSpecialModule(String name)
  {
    // The hyphen keeps names like "bajaux" from counting, while "baja-4" does.
    return name.equals(SYSTEM_MODULE) || name.startsWith(SYSTEM_MODULE + "-");
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String SYSTEM_MODULE = "baja";
}
