/*
 * Grants a MODERATE-risk LOGGING group read and write access to the logging folder under the
 * Niagara user home and everything below it, plus LoggingPermission "control". The set is static,
 * built once from the user home at class load and shared by every instance. The group takes no
 * parameters, and copy rebuilds from the module name, purpose key and flags.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.io.File;
import java.io.FilePermission;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.LoggingPermission;

import javax.baja.sys.Sys;

///////////////////////////////////////////////////////////////////////////////
// Implements LoggingPermission
///////////////////////////////////////////////////////////////////////////////

public final class LoggingPermissionGroup extends BasePermissionGroup
{
  protected static final LoggingPermissionGroup DUMMY = new LoggingPermissionGroup();

  public static final String TYPE = "LOGGING";
  private static final String RISK_KEY = "permissions.logging.riskDescription";

  private static final Set<Permission> permissions = new HashSet<>();
  static
  {
    // Covers the logging directory entry itself.
    permissions.add(new FilePermission(Paths.get(Sys.getNiagaraUserHome()
      .getAbsolutePath(), "logging").toString(), "read,write"));
    // The trailing "-" extends read and write to every file and subdirectory below logging.
    permissions.add(new FilePermission(Paths.get(Sys.getNiagaraUserHome()
      .getAbsolutePath(), "logging").toString() + File.separator + "-", "read,write"));
    // LoggingPermission takes "control" as its name with null actions.
    permissions.add(new LoggingPermission("control", null));
  }

  private LoggingPermissionGroup()
  {
    super(RiskLevel.MODERATE, EnumSet.noneOf(Flags.class), RISK_KEY);
  }

  protected LoggingPermissionGroup(String key, EnumSet<Flags> flags)
  {
    super(RiskLevel.MODERATE, flags, key, null, RISK_KEY);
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
    return new LoggingPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags());
  }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    // Null makes the base class display "None" for parameters.
    return null;
  }
}
