package javax.baja.file;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDirectory is a container of files: a directory of a file space,
 * or a file space seen as its root directory.
 */
public interface BIDirectory
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * List the files directly inside this directory.
   */
  BIFile[] listFiles();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIDirectory.class);
}
