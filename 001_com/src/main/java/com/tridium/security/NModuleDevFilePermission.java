/*
 * Grants read access to files under the Niagara developer home, but only when the license's
 * developer feature has a true moduleDev attribute. The FilePermission it checks against is built
 * on first use and kept in a static field shared by all instances.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermission;

import java.io.File;
import java.io.FilePermission;
import java.security.Permission;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Logger;

import javax.baja.license.FeatureNotLicensedException;
import javax.baja.sys.Sys;

/**
 * Simple FilePermission implementation for handling module/dev
 * access by the launcher.
 *
 */
public final class NModuleDevFilePermission extends NiagaraPermission
{
  private final Logger log = Logger.getLogger("security.niagaraPolicy.permissions");

  private static final long serialVersionUID = -4702416955352185275L;

  public NModuleDevFilePermission(String name, String actions)
  {
    super("moduleDev", "read");
  }

  @Override
  public Set<Class<? extends Permission>> getSupportedClasses()
  {
    return classSet;
  }

  public boolean implies(Permission other)
  {
    // While no developer home is set, the lazy build is retried on each call and every check is
    // denied.
    if(filePermission == null)
    {
      File niagaraDevHome = Sys.getNiagaraDevHome();
      if(niagaraDevHome == null)
      {
        return false;
      }
      else
      {
        // The trailing "-" makes the FilePermission cover every file below the dev home,
        // recursively.
        filePermission = new java.io.FilePermission(Sys.getNiagaraDevHome().getPath() + File.separator + "-", "read");
      }
    }
    if(filePermission.implies(other))
    {
      try
      {
        // A missing feature and an absent or false moduleDev attribute both deny access, and each
        // case is logged at fine level.
        if (Sys.getLicenseManager().checkFeature("tridium", "developer").getb("moduleDev", false))
        {
          return true;
        }
        log.fine("NModuleDevFilePermission: missing attribute \"moduleDev\" on \"developer\" feature.");
        return false;
      }
      catch (FeatureNotLicensedException fnle)
      {
        log.fine("NModuleDevFilePermission: missing license feature: " + fnle.getMessage());
        return false;
      }
    }
    return false;
  }

  private static final Set<Class<? extends Permission>> classSet = Collections.singleton(FilePermission.class);
  private static Permission filePermission = null;
}
