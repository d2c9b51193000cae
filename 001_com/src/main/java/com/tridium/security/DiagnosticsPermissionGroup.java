/*
 * Grants ManagementPermission "control" and "monitor" as a SEVERE-risk DIAGNOSTICS group that
 * takes no parameters. Every instance, the dummy included, returns the same static permission set.
 * copy rebuilds from the module name, purpose key and flags.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.lang.management.ManagementPermission;
import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

///////////////////////////////////////////////////////////////////////////////
// Implements ManagementPermission ("control" and "monitor")
///////////////////////////////////////////////////////////////////////////////

public final class DiagnosticsPermissionGroup extends BasePermissionGroup
{
  public static final String TYPE = "DIAGNOSTICS";
  private static final String RISK_KEY = "permissions.diagnostics.riskDescription";

  protected static final DiagnosticsPermissionGroup DUMMY = new DiagnosticsPermissionGroup();

  /**
   * Built once at class load and shared by all instances, so callers of getImpliedPermissions see
   * the same set object.
   */
  private static final Set<Permission> permissions = new HashSet<>();
  static
  {
    permissions.add(new ManagementPermission("control"));
    permissions.add(new ManagementPermission("monitor"));
  }

  private DiagnosticsPermissionGroup()
  {
    super(RiskLevel.SEVERE, EnumSet.noneOf(Flags.class), RISK_KEY);
  }

  protected DiagnosticsPermissionGroup(String key, EnumSet<Flags> flags)
  {
    // Passes null parameters because this group defines none.
    super(RiskLevel.SEVERE, flags, key, null, RISK_KEY);
  }

  @Override
  public String getType()
  {
    return TYPE;
  }

  @Override
  public Set<Permission> getImpliedPermissions()
  {
    return permissions;
  }

  protected NiagaraPermissionGroup copy()
  {
    return new DiagnosticsPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags());
  }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    // Null makes the base getParameters show the localized "None" text.
    return null;
  }
}
