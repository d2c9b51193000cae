/*
 * A JAAS Configuration with exactly one entry, built from a login module class name, a control
 * flag and options. The scheme classes create one lazily.
 */
package com.tridium.authn;

import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class NiagaraLoginConfiguration extends Configuration
{
  public NiagaraLoginConfiguration(String loginModuleClass,
                                   AppConfigurationEntry.LoginModuleControlFlag controlFlag,
                                   Map<String, ?> options)
  {
    AppConfigurationEntry entry = new AppConfigurationEntry(loginModuleClass,
                                                    controlFlag,
                                                    options);
    entries = new AppConfigurationEntry[1];
    entries[0] = entry;
  }

  /**
   * The application name is ignored. Every name, unknown ones included, gets the same shared
   * array.
   */
  @Override
  public AppConfigurationEntry[] getAppConfigurationEntry(String s)
  {
    return entries;
  }

  AppConfigurationEntry[] entries;

}
