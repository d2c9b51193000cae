package com.tridium.authn;

import java.util.HashMap;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

@NiagaraSlots
public class BSessionIdAuthenticationScheme
    extends BAuthenticationScheme
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSessionIdAuthenticationScheme.class);

  public static final String SCHEME_NAME = "session";

  /**  Gets the Scheme Name */
  @Override
  public String getSchemeName() { return SCHEME_NAME; }

  /**
   * Returns the LoginConfiguration for the Scheme, based on the JAAS
   * Configuration that declares a SessionIdLoginModule instance.
   * <p>
   * The requested Application Name is ignored.  The LoginConfiguration for
   * a given Scheme is always the same regardless of the AppName.
   */
  @Override
  public Configuration getLoginConfiguration()
  {
    // Each login runs only SessionIdLoginModule as REQUIRED. The configuration is built lazily
    // once per instance.
    if (configuration == null)
    {
      configuration = new NiagaraLoginConfiguration(
          SessionIdLoginModule.class.getName(),
          AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
          new HashMap<String,Object>()
      );
    }

    return configuration;
  }

  private Configuration configuration = null;

  /**
   * This scheme has no default authenticator, so any call throws. Because the method is final,
   * subclasses cannot change that.
   */
  @Override
  public final BAbstractAuthenticator getDefaultAuthenticator()
  {
    throw new RuntimeException();
  }
}
