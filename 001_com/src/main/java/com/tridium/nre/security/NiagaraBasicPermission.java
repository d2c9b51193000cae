package com.tridium.nre.security;

import java.security.BasicPermission;

/**
 * NiagaraBasicPermission is a named privilege of the runtime, such as
 * SET_TIME or GET_SECURITY_INFO_PROVIDER, checked against the security
 * policy. Names follow BasicPermission, so "*" or "A.*" grant many.
 */
public final class NiagaraBasicPermission
  extends BasicPermission
{
  /**
   * Make the permission with the given name.
   */
  public NiagaraBasicPermission(String name)
  {
    // BasicPermission rejects a null name with NullPointerException and an empty one with
    // IllegalArgumentException.
    super(name);
  }

  private static final long serialVersionUID = 1L;
}
