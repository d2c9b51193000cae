package javax.baja.file;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIFileSpace marks the objects that are file spaces, so that the file:
 * scheme resolves file paths directly against them.
 */
public interface BIFileSpace
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIFileSpace.class);
}
