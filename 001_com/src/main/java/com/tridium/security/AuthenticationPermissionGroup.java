/*
 * Defines a mild-risk permission group of type AUTHENTICATION whose members imply three fixed
 * permissions: modifying principals, modifying session ids and getting the authenticated user. The
 * private no-argument constructor builds the DUMMY instance with no flags. The protected
 * constructor and copy build instances that carry a purpose string and flags.
 */
package com.tridium.security;

import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.AuthPermission;

public final class AuthenticationPermissionGroup extends BasePermissionGroup
{
////////////////////////////////////////////////////////////////
// Thou shalt not touch
////////////////////////////////////////////////////////////////

  /**
   * Should only ever be called exactly once
   */
  protected static final AuthenticationPermissionGroup DUMMY = new AuthenticationPermissionGroup();

  private AuthenticationPermissionGroup()
  {
    super(NiagaraPermissionGroup.RiskLevel.MILD, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), RISK_KEY);
  }

  /**
   * Constructor
   */
  protected AuthenticationPermissionGroup(String purpose, EnumSet<Flags> flags)
  {
    super(NiagaraPermissionGroup.RiskLevel.MILD, flags, purpose, null, RISK_KEY);
  }

////////////////////////////////////////////////////////////////
// Attributes and defines
////////////////////////////////////////////////////////////////

  public static final String TYPE = "AUTHENTICATION";

  private static final String RISK_KEY = "permissions.authentication.riskDescription";

  /**
   * The static block below fills this set once, and getImpliedPermissions returns it as is, so
   * every instance and caller shares this one set.
   */
  private static final Set<Permission> permissions = new HashSet<>();

  // AuthPermission
  // modifyPrincipals

  // NiagaraBasicPermission
  static
  {
    permissions.add(new AuthPermission("modifyPrincipals"));
    permissions.add(new NiagaraBasicPermission("MODIFY_SESSION_IDS"));
    permissions.add(new NiagaraBasicPermission("GET_AUTHENTICATED_USER"));
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public String getType()
  {
    return TYPE;
  }

  public Set<Permission> getImpliedPermissions()
  {
    return permissions;
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  @Override
  protected NiagaraPermissionGroup copy()
  {
    // The purpose is rebuilt as the module name and purpose key joined by a colon, then passed
    // with the current flags to the protected constructor to give a new group of the same type.
    String purpose = requestingModuleName + ':' + purposeKey;
    return new AuthenticationPermissionGroup(purpose, getFlags());
  }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    return null;
  }

}
