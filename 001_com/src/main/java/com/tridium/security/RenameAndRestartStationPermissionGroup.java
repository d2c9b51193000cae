package com.tridium.security;

import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * RenameAndRestartStationPermissionGroup is used to control the ability to rename
 * and restart the station.
 */
public class RenameAndRestartStationPermissionGroup
  extends BasePermissionGroup
{
  ///////////////////////////////////////////////////////////
  // Constructors and Initializers
  ///////////////////////////////////////////////////////////

  private RenameAndRestartStationPermissionGroup()
  {
    // Only used to build DUMMY; real groups come from the named constructor or copy().
    super(RiskLevel.MODERATE, EnumSet.noneOf(Flags.class), RISK_KEY);
  }

  protected RenameAndRestartStationPermissionGroup(String name, EnumSet<Flags> flags)
  {
    // Rename and restart is always rated MODERATE and takes no parameters.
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
  protected NiagaraPermissionGroup copy() { return new RenameAndRestartStationPermissionGroup(requestingModuleName+":"+purposeKey, getFlags()); }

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

  public static final String TYPE = "RENAME_AND_RESTART_STATION";

  /**
   * Lexicon key for the risk text shown in the policy spy.
   */
  private static final String RISK_KEY = "permissions.renameAndRestartStation.riskDescription";

  private static final Set<Permission> permissions = new HashSet<>();

  static
  {
    // One permission name covers both rename and restart.
    permissions.add(new NiagaraBasicPermission("RENAME_AND_RESTART"));
  }

  /**
   * Template instance with no name or flags.
   */
  protected static final RenameAndRestartStationPermissionGroup DUMMY = new RenameAndRestartStationPermissionGroup();
}
