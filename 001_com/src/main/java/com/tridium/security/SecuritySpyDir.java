package com.tridium.security;

import javax.baja.spy.SpyDir;

/**
 * SecuritySpyDir is a directory for security related spy pages.
 */
public final class SecuritySpyDir
  extends SpyDir
{
  /**
   * The spy page is built here, so building this directory needs the same VIEW_NIAGARA_POLICY
   * permission as PolicySpy.
   */
  public SecuritySpyDir()
  {
    PolicySpy policySpy = new PolicySpy();
    this.add(policySpy.getTitle(), policySpy);
  }
}
