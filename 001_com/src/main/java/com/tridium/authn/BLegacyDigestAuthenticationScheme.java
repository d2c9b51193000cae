package com.tridium.authn;

import java.util.HashMap;

import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * This class is provided for compatibility with Niagara AX; it is used for
 * legacy connections.
 * <p>
 * Description: This LoginScheme provides a Login Context that is configured to
 * use the DigestLoginModule.</p>
 *
 */
@NiagaraSlots
public class BLegacyDigestAuthenticationScheme extends BPasswordAuthenticationScheme
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLegacyDigestAuthenticationScheme.class);

  public static final int GET_USERNAME_PASSWORD = 0;

  /**
   * This name differs from the "AXDigestScheme" slot name the service uses for this scheme, and
   * lookups through getAuthenticationScheme use the slot name.
   */
  public static final String SCHEME_NAME = "digest";

  /**  Get the Scheme Name */
  @Override
  public String getSchemeName() { return SCHEME_NAME; }

  /**
   * Returns the LoginConfiguration for the Scheme, based on the
   * JAAS Configuration that declares a DigestLoginModule instance.
   * <p>
   * The requested application Name is ignored.  The LoginConfiguration for
   * a given Scheme is always the same regardless of the AppName.
   */
  @Override
  public Configuration getLoginConfiguration()
  {
    // Built lazily once per instance. The service creates a new instance for every legacy login,
    // so those logins build a new configuration each time.
    if (configuration == null)
    {
      configuration = new NiagaraLoginConfiguration(DigestLoginModule.class.getName(),
                                               AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                               new HashMap<String,Object>());
    }

    return configuration;
  }
  private Configuration configuration = null;
}
