package javax.baja.role;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

/**
 * The role service holds the roles of the station as {@link BIRole} children and tells the
 * users when a role changes, so that they rebuild their permissions.
 */
@NiagaraType
public class BRoleService
  extends BComponent
  implements BIService, BIRoleService
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRoleService.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the role service of the station.
   *
   * @throws ServiceNotFoundException if the station has none.
   */
  public static BRoleService getService()
  {
    // Sys.getService throws rather than returning null when no service is registered.
    return (BRoleService)Sys.getService(TYPE);
  }

  /**
   * Get the child role with the given identifier, or null if there is none.
   */
  @Override
  public BIRole getRole(String roleId)
  {
    // A null id matches no role, and the check keeps the equals call below from throwing.
    if (roleId == null) return null;
    for (BIRole role : getChildren(BIRole.class))
    {
      // roleId is the receiver, so a role whose identifier is null does not throw. If two children
      // share an id, the first one wins.
      if (roleId.equals(role.getRoleIdentifier())) return role;
    }
    return null;
  }

  /**
   * Called by a role when it changed: every user of the user service that has the role
   * rebuilds its permissions.
   */
  public void changedRole(BIRole role, Context cx)
  {
    BUserService userService;
    // Roles may change on a station without a user service; that is not an error.
    try
    {
      userService = BUserService.getService();
    }
    catch (ServiceNotFoundException e)
    {
      // no users to tell
      return;
    }
    // Users compare role ids unescaped, while a role's identifier is its escaped slot name.
    String roleId = SlotPath.unescape(role.getRoleIdentifier());
    // Only BUser direct children of the user service are told, in child order.
    for (BUser user : userService.getChildren(BUser.class))
    {
      user.changedRole(this, roleId, cx);
    }
  }

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  @Override
  public void serviceStarted()
    throws Exception
  {
    // Nothing to start: roles are looked up when asked for.
  }

  @Override
  public void serviceStopped()
    throws Exception
  {
    // Nothing to stop.
  }
}
