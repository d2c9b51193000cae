package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SetIOPermissionGroup is used to control the ability to call System.setIn(), System.setOut()
 * and System.setErr().
 */
public final class SetIOPermissionGroup
  extends BasePermissionGroup
{
  ///////////////////////////////////////////////////////////
  // Constructors and Initializers
  ///////////////////////////////////////////////////////////

  private SetIOPermissionGroup()
  {
    // Only used to build DUMMY.
    super(RiskLevel.MODERATE, EnumSet.noneOf(Flags.class), RISK_KEY);
  }

  protected SetIOPermissionGroup(String name, EnumSet<Flags> flags)
  {
    // Replacing System.in, out or err is rated MODERATE and takes no parameters.
    super(RiskLevel.MODERATE, flags, name, null, RISK_KEY);
  }

  ///////////////////////////////////////////////////////////
  // BasePermissionGroup Implementations
  ///////////////////////////////////////////////////////////

  /**
   * Generate a copy of the group with the appropriate module requestingModuleName.
   *
   * @return the new permission group.
   */
  protected NiagaraPermissionGroup copy() { return new SetIOPermissionGroup(requestingModuleName+":"+purposeKey, getFlags()); }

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

  public static final String TYPE = "MODIFY_IO_STREAMS";

  /**
   * Lexicon key for the risk text shown in the policy spy.
   */
  private static final String RISK_KEY = "permissions.setIO.riskDescription";

  private static final Set<Permission> permissions = new HashSet<>();

  static
  {
    // setIO is the runtime permission the System.setIn, setOut and setErr calls check.
    permissions.add(new RuntimePermission("setIO"));
  }

  /**
   * Template instance with no name or flags.
   */
  protected static final SetIOPermissionGroup DUMMY = new SetIOPermissionGroup();
}
