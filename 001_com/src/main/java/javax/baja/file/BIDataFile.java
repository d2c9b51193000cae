package javax.baja.file;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataFile marks the files that hold data (documents, images, ...)
 * rather than other files.
 */
public interface BIDataFile
  extends BIFile
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIDataFile.class);
}
