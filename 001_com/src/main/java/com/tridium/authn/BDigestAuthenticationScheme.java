package com.tridium.authn;

import java.util.HashMap;

import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * The default password authentication scheme, added to the authentication service as
 * "DigestScheme": the client proves the password by a digest challenge and response
 * ({@link DigestLoginModule}) over a PBKDF2-HMAC-SHA256 key, so the password never travels.
 */
@NiagaraType
public class BDigestAuthenticationScheme
  extends BPasswordAuthenticationScheme
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDigestAuthenticationScheme.class);

////////////////////////////////////////////////////////////////
// BAuthenticationScheme
////////////////////////////////////////////////////////////////

  /**
   * The name of this scheme.
   */
  public static final String SCHEME_NAME = "pbkdf2Digest";

  @Override
  public String getSchemeName() { return SCHEME_NAME; }

  /**
   * The JAAS configuration of this scheme: the {@link DigestLoginModule} alone, required. The
   * application name asked for is ignored.
   */
  @Override
  public Configuration getLoginConfiguration()
  {
    if (configuration == null)
    {
      configuration = new NiagaraLoginConfiguration(DigestLoginModule.class.getName(),
                                                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                                    new HashMap<String, Object>());
    }
    return configuration;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Configuration configuration = null;
}
