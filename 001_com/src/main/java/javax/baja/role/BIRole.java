package javax.baja.role;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A role: a named set of permissions that users are given by naming the role.
 */
@NiagaraType
public interface BIRole
  extends BInterface
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The Type
   */
  Type TYPE = Sys.loadType(BIRole.class);

////////////////////////////////////////////////////////////////
// BIRole
////////////////////////////////////////////////////////////////

  /**
   * The identifier by which users name this role.
   */
  String getRoleIdentifier();

  /**
   * Whether the role is enabled; a disabled role gives no permissions.
   */
  boolean getEnabled();

  /**
   * The permissions the role gives.
   */
  BPermissionsMap getPermissions();
}
