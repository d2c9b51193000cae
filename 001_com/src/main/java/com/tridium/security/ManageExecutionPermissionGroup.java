/*
 * Defines the MODERATE-risk permission group that grants thread and thread-group modification, and
 * it takes no parameters. The factory registers DUMMY under TYPE and builds real instances through
 * the protected constructor.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ManageExecutionPermissionGroup extends BasePermissionGroup {

  protected static final ManageExecutionPermissionGroup DUMMY = new ManageExecutionPermissionGroup();

  public static final String TYPE = "MANAGE_EXECUTION";

  private static final String RISK_KEY = "permissions.manageExecution.riskDescription";

  /**
   * This set is shared by every instance and is handed out directly by getImpliedPermissions, so
   * any change to it affects all groups of this type.
   */
  private static final Set<Permission> permissions = new HashSet<>();
  static {
    permissions.add(new RuntimePermission("modifyThread"));
    permissions.add(new RuntimePermission("modifyThreadGroup"));
  }

  private ManageExecutionPermissionGroup() {
    super(NiagaraPermissionGroup.RiskLevel.MODERATE, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), RISK_KEY);
  }

  protected ManageExecutionPermissionGroup(String purposeKey, EnumSet<NiagaraPermissionGroup.Flags> flags) {
    super(NiagaraPermissionGroup.RiskLevel.MODERATE, flags, purposeKey, null, RISK_KEY);
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public Set<Permission> getImpliedPermissions() {
    return permissions;
  }
  @Override
  protected NiagaraPermissionGroup copy() {
    // The new group's purpose key is the requesting module name, a colon, then this group's
    // purpose key.
    return new ManageExecutionPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags());
  }

  @Override
  public List<ParameterInfo> getParameterInfo() {
    return null;
  }
}
