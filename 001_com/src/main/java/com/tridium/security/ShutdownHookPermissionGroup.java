package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ShutdownHookPermissionGroup controls the ability to register and de-register shutdown hooks.
 */
public final class ShutdownHookPermissionGroup
  extends BasePermissionGroup
{
  ///////////////////////////////////////////////////////////
  // Constructors and Initializers
  ///////////////////////////////////////////////////////////

  private ShutdownHookPermissionGroup()
  {
    // Only used to build DUMMY.
    super(RiskLevel.MILD, EnumSet.noneOf(Flags.class), RISK_KEY);
  }

  protected ShutdownHookPermissionGroup(String name, EnumSet<Flags> flags)
  {
    // Adding or removing shutdown hooks is rated MILD and takes no parameters.
    super(RiskLevel.MILD, flags, name, null, RISK_KEY);
  }

  ///////////////////////////////////////////////////////////
  // BasePermissionGroup Implementations
  ///////////////////////////////////////////////////////////

  /**
   * Generate a copy of the group with the appropriate module requestingModuleName.
   *
   * @return the new permission group.
   */
  protected NiagaraPermissionGroup copy() { return new ShutdownHookPermissionGroup(requestingModuleName+":"+purposeKey, getFlags()); }

  /**
   * This method should return an XML-safe 'type' string. This string should not have to be translated.
   *
   * @return the type string
   */
  public String getType() { return TYPE; }

  /**
   * This group has no parameters.
   *
   * @return null
   */
  public List<ParameterInfo> getParameterInfo()
  {
    return null;
  }

  /**
   * This method returns a Set containing all permissions covered by this group.
   * It should include all of the permissions instances that we expect to check
   * against the group's Policy.
   *
   * @return the Set of permissions.
   */
  public Set<Permission> getImpliedPermissions()
  {
    return permissions;
  }

  ///////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////

  public static final String TYPE = "SHUTDOWN_HOOKS";

  /**
   * Lexicon key for the risk text shown in the policy spy.
   */
  private static final String RISK_KEY = "permissions.shutdownHook.riskDescription";

  protected static final ShutdownHookPermissionGroup DUMMY = new ShutdownHookPermissionGroup();

  private static final Set<Permission> permissions = new HashSet<>();

  static
  {
    // shutdownHooks is the runtime permission that adding and removing a shutdown hook checks.
    permissions.add(new RuntimePermission("shutdownHooks"));
  }
}
