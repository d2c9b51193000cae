package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.lang.reflect.ReflectPermission;
import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The ReflectionPermissionGroup is used to control access to the {@code setAccessible()} method.
 */
public class ReflectionPermissionGroup
  extends BasePermissionGroup
{
  /**
   * @param name  the name of this group
   * @param flags a list of the flags that tell Niagara how to parse this group
   */
  public ReflectionPermissionGroup(String name, EnumSet<Flags> flags)
  {
    // Reflection is always rated SEVERE regardless of what the policy declares.
    super(RiskLevel.SEVERE, flags, name, null, RISK_KEY);
  }


  /**
   * This constructor can be used to create dummy objects (once the object has been initialized it should not be reused).
   */
  public ReflectionPermissionGroup()
  {
    // Builds the shared DUMMY instance with no flags and no name.
    super(RiskLevel.SEVERE, EnumSet.noneOf(Flags.class), RISK_KEY);
  }

  /**
   * Generate a copy of the group with the appropriate module requestingModuleName.
   *
   * @return the new permission group.
   */
  protected NiagaraPermissionGroup copy() { return new ReflectionPermissionGroup(requestingModuleName+":"+purposeKey, getFlags()); }

  /**
   * This method should return an XML-safe 'type' string. This string should not have to be translated.
   *
   * @return the type string
   */
  public String getType() { return TYPE; }

  /**
   * This group always requires a signature.
   *
   * @return true
   */
  public boolean requiresSignature() {
    // Unlike most groups, a module asking for this group must be signed.
    return true;
  }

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

  public static final String TYPE = "REFLECTION";

  /**
   * Lexicon key for the risk text shown in the policy spy.
   */
  private static final String RISK_KEY = "permissions.reflection.riskDescription";

  /**
   * Shared by every instance and returned directly from getImpliedPermissions.
   */
  private static final Set<Permission> permissions = new HashSet<>();

  static
  {
    // suppressAccessChecks is the permission setAccessible(true) checks.
    permissions.add(new ReflectPermission("suppressAccessChecks"));
  }

  protected static final ReflectionPermissionGroup DUMMY = new ReflectionPermissionGroup();
}
