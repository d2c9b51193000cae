/*
 * Password scheme named n4HTTPbasic, whose JAAS configuration holds a single REQUIRED
 * UsernamePasswordLoginModule entry with no options.
 */
package com.tridium.authn;

import java.util.HashMap;

import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * Password authentication scheme whose login configuration uses the
 * UsernamePasswordLoginModule, allowing a client to supply a username
 * and password to a server.
 *
 */
@NiagaraSlots
public class BHTTPBasicAuthenticationScheme
 extends BPasswordAuthenticationScheme
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHTTPBasicAuthenticationScheme.class);

  public static final int GET_USERNAME_PASSWORD  = 0;

  @Override
  public String getSchemeName() { return SCHEME_NAME; }
  public static final String SCHEME_NAME = "n4HTTPbasic";

  @Override
  public Configuration getLoginConfiguration()
  {
    // The configuration is built on the first call and kept in the instance field, so later calls
    // on the same scheme return that same object.
    if (configuration == null)
    {
      // REQUIRED means the module must succeed. Because it is the only entry, its result decides
      // the whole login.
      configuration = new NiagaraLoginConfiguration(
        UsernamePasswordLoginModule.class.getName(),
        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
        new HashMap<String,Object>()
      );
    }

    return configuration;
  }
  private Configuration configuration = null;


}
