/*
 * Scheme named basic, registered as an agent on baja:AuthenticationScheme. It returns null for
 * both its JAAS login configuration and its default authenticator, so it carries only its name.
 */
package com.tridium.authn;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.login.Configuration;

/**
 * Legacy basic authentication scheme. It provides neither a login
 * configuration nor a default authenticator.
 *
 */
@NiagaraType(agent = @AgentOn(
                    types = "baja:AuthenticationScheme"
            ))
public class BLegacyBasicAuthenticationScheme
 extends BAuthenticationScheme
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLegacyBasicAuthenticationScheme.class);

  /**
   * This name differs from n4HTTPbasic, the name used by BHTTPBasicAuthenticationScheme.
   */
  public static final String SCHEME_NAME = "basic";
  @Override
  public String getSchemeName()
  {
    return SCHEME_NAME;
  }

  /**
   * No JAAS configuration is offered, so a caller must handle null here rather than build a login
   * context from it.
   */
  @Override
  public Configuration getLoginConfiguration()
  {
    return null;
  }

  @Override
  public BAbstractAuthenticator getDefaultAuthenticator()
  {
    return null;
  }
}
