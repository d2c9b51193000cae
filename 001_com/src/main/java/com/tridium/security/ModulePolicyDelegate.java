/*
 * Supplies per-module Java permissions to the policy layer, keyed by canonical code-source path.
 * init scans the managed module files that declare Java permissions, parses the permissions
 * element of each manifest and caches the non-empty results. appliesTo and get then answer from
 * that cache, and get returns an empty set for an unknown source. init must run before lookups
 * return anything.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.IPolicyDelegate;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.nre.security.policy.NiagaraPolicyUtil;
import com.tridium.nre.security.policy.ParsingException;
import com.tridium.nre.security.policy.XmlPolicyParser;
import com.tridium.sys.module.DefaultModulesFileManager;
import com.tridium.sys.module.ManagedModuleFile;

import java.io.IOException;
import java.security.Permission;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.xml.XElem;

public class ModulePolicyDelegate implements IPolicyDelegate
{
  public ModulePolicyDelegate()
  {
  }

  @Override
  public boolean appliesTo(String codeSource)
  {
    return cache.containsKey(codeSource);
  }

  @Override
  public Set<Permission> get(String codeSource)
  {
    return cache.getOrDefault(codeSource, Collections.emptySet());
  }

  @Override
  public void init(NiagaraPolicy.PolicyType policyType)
  {
    // Loading happens once: any cached entry turns later calls into no-ops, while an empty cache
    // lets a later call try again.
    if (!cache.isEmpty())
    {
      return;
    }
    DefaultModulesFileManager.get().ifPresent(mgr ->
    {
      try
      {
        mgr.init(true)
          .stream()
          .filter(ManagedModuleFile::hasJavaPermissions)
          .forEach(mf -> parseJavaPermissionGroups(mf, policyType));
      }
      catch (Exception e)
      {
        logger.warning("Unable to parse module permissions data");
        if (logger.isLoggable(Level.FINE))
        {
          logger.log(Level.FINE, "Caused by: ", e);
        }
      }
    });
  }

  /**
   * Parse java permissions that a module requests.
   *
   * @param mf ManagedModuleFile to parse permissions for
   * @throws SecurityException Unable to parse the module's permissions
   */
  private void parseJavaPermissionGroups(ManagedModuleFile mf, NiagaraPolicy.PolicyType policyType)
  {
    XElem permElem = mf.getManifest().elem("permissions");
    if (permElem != null)
    {
      try
      {
        // The canonical form stored here must match the form callers pass to appliesTo and get, or
        // lookups miss.
        String codeSource = NiagaraPolicyUtil.canonicalizeCodeSource(mf.getFile().getPath());
        Set<Permission> permissions = XmlPolicyParser.parse(codeSource, permElem, policyType);
        // A module whose permissions parse to nothing gets no entry, so appliesTo stays false for
        // it.
        if (!permissions.isEmpty())
        {
          this.cache.put(codeSource, permissions);

          if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, String.format("Added %d permissions for " +
              "%s", permissions.size(), codeSource));
        }
      }
      catch (ParsingException | IOException e)
      {
        logger.log(Level.SEVERE, "Could not parse module " + mf.getModulePartName());
        // This SecurityException reaches the catch in init, which stops the scan. Modules already
        // parsed stay cached, and later modules are not read.
        throw new SecurityException();
      }
    }
  }

  private final Map<String, Set<Permission>> cache = new HashMap<>();

  private final static Logger logger = Logger.getLogger("security.niagaraPolicy");
}
