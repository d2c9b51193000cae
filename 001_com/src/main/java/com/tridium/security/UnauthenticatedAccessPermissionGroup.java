/*
 * Defines a severe-risk permission group with one implied permission, a NiagaraBasicPermission
 * named UNAUTHENTICATED_SERVLET. That permission sits in a static set filled once at class load
 * and returned by every instance. DUMMY uses the private constructor, which has no module name and
 * empty flags; copy() uses the protected one and keeps the current flags.
 */
package com.tridium.security;

import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Permits access to UnauthenticatedServlet
 */
public class UnauthenticatedAccessPermissionGroup extends BasePermissionGroup
{
  protected static final UnauthenticatedAccessPermissionGroup DUMMY = new UnauthenticatedAccessPermissionGroup();

  public static final String TYPE = "UNAUTHENTICATED_ACCESS";

  private static final String RISK_KEY = "permissions.unauthenticatedAccess.riskDescription";

  private static final Set<Permission> permissions = new HashSet<>();
  static
  {
    permissions.add(new NiagaraBasicPermission("UNAUTHENTICATED_SERVLET"));
  }

  private UnauthenticatedAccessPermissionGroup()
  {
    super(NiagaraPermissionGroup.RiskLevel.SEVERE, EnumSet.noneOf(Flags.class), RISK_KEY);
  }

  protected UnauthenticatedAccessPermissionGroup(String requestingModuleName, EnumSet<Flags> flags)
  {
    super(NiagaraPermissionGroup.RiskLevel.SEVERE, flags, requestingModuleName, null, RISK_KEY);
  }

  public String getType()
  {
    return TYPE;
  }

  @Override
  public Set<Permission> getImpliedPermissions()
  {
    // Returns the shared static set itself, so every instance hands out the same object.
    return permissions;
  }

  protected NiagaraPermissionGroup copy()
  {
    // The new module name joins module and purpose key with a colon, e.g. module m with key k
    // gives m:k.
    return new UnauthenticatedAccessPermissionGroup(
        super.requestingModuleName + ":" + super.purposeKey,
        getFlags());
  }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    return null;
  }
}
