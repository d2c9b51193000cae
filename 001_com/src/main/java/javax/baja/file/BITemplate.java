package javax.baja.file;

import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BITemplate is an object built from a template whose slots are reached
 * through a base component, the one the slot: scheme resolves against.
 */
public interface BITemplate
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the component that slot paths are resolved against.
   */
  BComponent getBaseComponent();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BITemplate.class);
}
