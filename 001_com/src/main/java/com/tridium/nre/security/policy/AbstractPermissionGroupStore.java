package com.tridium.nre.security.policy;

import java.security.Permission;
import java.util.Set;

/**
 * Base of the store that maps canonical code sources to the permission groups granted to them.
 * {@link NiagaraPolicyUtil#init} opens the store, the policy asks it for the permissions of each
 * code source, and {@link NiagaraPolicyUtil#getAllPermissionGroups(String)} reads its groups.
 */
public abstract class AbstractPermissionGroupStore
{
////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Load the grants; called when the store is installed.
   */
  protected abstract void open();

  /**
   * Release the store; called when another store replaces it.
   */
  protected abstract void close();

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The permission groups granted to the given canonical code source, empty when none.
   */
  protected abstract Set<NiagaraPermissionGroup> getAllPermissionGroups(String key);

  /**
   * Does this store grant permissions to the given canonical code source?
   */
  public abstract boolean appliesTo(String signer);

  /**
   * The permissions implied by all groups granted to the given canonical code source, empty
   * when none.
   */
  public abstract Set<Permission> get(String signer);
}
