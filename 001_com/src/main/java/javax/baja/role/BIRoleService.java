package javax.baja.role;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A service that finds roles by their identifiers.
 */
@NiagaraType
public interface BIRoleService
  extends BInterface
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The Type
   */
  Type TYPE = Sys.loadType(BIRoleService.class);

////////////////////////////////////////////////////////////////
// BIRoleService
////////////////////////////////////////////////////////////////

  /**
   * Get the role with the given identifier, or null if there is none.
   */
  BIRole getRole(String roleId);
}
