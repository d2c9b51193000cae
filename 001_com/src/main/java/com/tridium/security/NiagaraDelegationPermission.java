/*
 * Wraps Kerberos delegation checks in a Niagara permission that grants any DelegationPermission,
 * whatever its principals or actions. Its own name and actions play no part in implies.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermission;

import java.security.Permission;
import java.util.Collections;
import java.util.Set;

import javax.security.auth.kerberos.DelegationPermission;

/**
 * NiagaraDelegationPermission is a wrapper around Kerberos' DelegationPermission. It implies any
 * DelegationPermission.
 *
 */
public class NiagaraDelegationPermission extends NiagaraPermission
{
  public NiagaraDelegationPermission(String name, String actions)
  {
    super(name, actions);
  }

  @Override
  public final boolean implies(Permission other)
  {
    // Because this method is final, no subclass can narrow it to specific principals.
    return other instanceof DelegationPermission;
  }

  @Override
  public Set<Class<? extends Permission>> getSupportedClasses()
  {
    return classSet;
  }

  private static final long serialVersionUID = 5105191470319779704L;

  /**
   * Reports DelegationPermission as the only class this permission covers.
   */
  private static final Set<Class<? extends Permission>> classSet = Collections.singleton(DelegationPermission.class);

}
