package javax.baja.user;

import javax.baja.security.BIProtected;
import javax.baja.security.BPermissionsMap;

/**
 * A source of permissions for users other than the user's own permissions property, offered by
 * the user service through {@link BUserService#getPermissionsManagers()}.
 */
public interface PermissionsManager
{
  /**
   * Get the permissions map of the user for the protected object, or null when this manager
   * has none for them.
   *
   * @param user          the user asking
   * @param protectedObj  the object whose permissions are asked for
   */
  BPermissionsMap getPermissionsMap(BUser user, BIProtected protectedObj);
}
