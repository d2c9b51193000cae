/*
 * Builds a permission store on open from the permission groups that installed modules declare,
 * keyed by each module file's canonical URL. For each module with Niagara permissions, it keeps
 * the niagara-permission-groups elements whose type matches the current policy type or is ALL and
 * parses them through NiagaraPermissionGroupFactory. The grant and revoke operations do nothing,
 * so the store's content changes only when open runs again. get unions the implied permissions of
 * every group stored for a signer.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.AbstractPermissionGroupStore;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicyUtil;
import com.tridium.nre.security.policy.ParsingException;
import com.tridium.sys.module.DefaultModulesFileManager;
import com.tridium.sys.module.ManagedModuleFile;

import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.baja.xml.XElem;
import javax.baja.xml.XException;

public final class GrantAllPermissionGroupStore extends AbstractPermissionGroupStore
{
  private static final Logger logger = Logger.getLogger("security.niagaraPolicy.permissions");

  /**
   * Maps a module file URL string to its parsed groups; open replaces the whole map.
   */
  private Map<String, Set<NiagaraPermissionGroup>> permissionMap = new HashMap<>();

  protected void open()
  {
    permissionMap = new HashMap<>();
    // Without a modules file manager the map stays empty, so appliesTo returns false for every
    // signer.
    DefaultModulesFileManager mgr = DefaultModulesFileManager.get().orElse(null);
    if (mgr != null)
    {
      mgr.init(true).stream()
        .filter(ManagedModuleFile::hasNiagaraPermissions)
        .forEach(this::parseNiagaraPermissionGroups);
    }
  }

  private void parseNiagaraPermissionGroups(ManagedModuleFile module)
  {
    XElem permissionsXElem = module.getManifest().elem("permissions");
    if (permissionsXElem != null)
    {
      // Types are uppercased with an English locale before comparing, so a type of "all" also
      // matches every policy.
      String policyType = NiagaraPolicyUtil.getPolicyType().toString();
      XElem[] niagaraPermGroups = permissionsXElem.elems("niagara-permission-groups");
      List<XElem> niagaraPermGroupXElemsForPolicy = new ArrayList<>();
      for (XElem niagaraPermGroupXElem : niagaraPermGroups)
      {
        try
        {
          String type = niagaraPermGroupXElem.get("type").toUpperCase(Locale.ENGLISH);
          if (policyType.equals(type) || "ALL".equals(type))
          {
            niagaraPermGroupXElemsForPolicy.add(niagaraPermGroupXElem);
          }
        }
        catch (XException e)
        {
          logger.severe("<niagara-permission-groups> in module <" + module.getModulePartName() + "> must have <type> element.");
          // A niagara-permission-groups element without a type is logged and aborts open with
          // SecurityException, and no later module is read.
          throw new SecurityException();
        }
      }
      try
      {
        Set<NiagaraPermissionGroup> permGroupSet = new HashSet<>();
        for (XElem niagaraPermGroupXElem : niagaraPermGroupXElemsForPolicy)
        {
          permGroupSet.addAll(NiagaraPermissionGroupFactory.parsePermissionGroupXml(niagaraPermGroupXElem, module));
        }
        // A module with no matching groups gets no map entry, so appliesTo reports false for it.
        if (!permGroupSet.isEmpty())
          permissionMap.put(module.getFile().getCanonicalFile().toURI().toURL().toString(), permGroupSet);
      }
      catch (ParsingException | IOException e)
      {
        logger.severe("Could not parse Niagara permission block from <module.xml> for module <" + module.getModuleName() + ">.");
        // Parse or I/O failures are logged and surface as SecurityException, stopping the whole
        // open.
        throw new SecurityException();
      }
    }
  }

  protected void close()
  {
    // Do nothing
  }

  protected void grantPermissionGroup(String key, NiagaraPermissionGroup permissionGroup)
  {
    // Do nothing
  }

  protected void grantPermissionGroups(String key, Set<NiagaraPermissionGroup> permissionGroup)
  {
    // Do nothing
  }

  protected void revokePermissionGroup(String key, NiagaraPermissionGroup permissionGroup)
  {
    // Do nothing
  }

  protected void revokePermissionGroups(String key, Set<NiagaraPermissionGroup> permissionGroup)
  {
    // Do nothing
  }

  protected Set<NiagaraPermissionGroup> getAllPermissionGroups(String key)
  {
    // An unknown key yields an empty set instead of null.
    return permissionMap.getOrDefault(key, Collections.emptySet());
  }

  public boolean appliesTo(String signer)
  {
    return permissionMap.containsKey(signer);
  }

  public Set<Permission> get(String signer)
  {
    if (appliesTo(signer))
    {
      // Collects each group's implied permissions into one new HashSet, so a permission granted by
      // two groups appears once.
      return getAllPermissionGroups(signer)
        .stream().map(NiagaraPermissionGroup::getImpliedPermissions)
        .collect(HashSet::new, Set::addAll, Set::addAll);
    }
    else
    {
      return Collections.emptySet();
    }
  }
}
