package javax.baja.web;

import javax.baja.file.BIFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDynamicFile is a file whose content is made anew for each request, so
 * that the web file cache never keeps it.
 */
public interface BIDynamicFile
  extends BIFile
{
  /**
   * A marker only: it adds nothing to BIFile but its type.
   */
  Type TYPE = Sys.loadType(BIDynamicFile.class);
}
