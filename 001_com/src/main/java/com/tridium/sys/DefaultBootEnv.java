package com.tridium.sys;

import com.tridium.sys.module.DefaultModulesFileManager;
import com.tridium.sys.module.ModulesFileManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.SecurityUtil;

/**
 * Default file system based boot environment.
 */
public
class DefaultBootEnv
  implements BootEnv
{
  ///////////////////////////////////////////////////////////
  // BootEnv
  ///////////////////////////////////////////////////////////

  /**
   * Return the "niagara.home" system property mapped to a File.
   */
  public File getNiagaraHome()
  {
    return AccessController.doPrivileged(new PrivilegedAction<File>() {
            @Override
            public File run() {
                String nhome = System.getProperty("niagara.home");
                // Fatal if the property is missing or names a missing directory; forward slashes
                // are mapped to the platform separator first.
                if (nhome == null) Nre.fatal("Missing \"niagara.home\" system property");
                File dir = new File(nhome.replace('/',File.separatorChar));
                if (!dir.exists()) Nre.fatal("Invalid dir for 'niagara.home': " + nhome);
                return dir;
            }
        });
  }

  /**
   * Return the "niagara.user.home" system property mapped to a File.
   */
  public File getNiagaraUserHome()
  {
    String uhome = AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return System.getProperty("niagara.user.home");

            }
            
        });
    if (uhome == null) Nre.fatal("Missing \"niagara.user.home\" system property");
    File dir = new File(uhome.replace('/',File.separatorChar));
    // Unlike niagara.home, a missing user home directory is created rather than treated as fatal.
    if (!dir.exists()) dir.mkdirs();
    return dir;
  }

  public ModulesFileManager getModulesFileManager()
  {
    return modulesFileManager;
  }

  /**
   * Resolve the module jar file for the given module name
   * and runtime profile.
   */
  public File findModuleFile(String name, String profile)
  {
    return modulesFileManager.findModuleFile(name, RuntimeProfile.valueOf(profile));
  }

  /**
   * Resolve to an array of module jar files matching the supplied
   * module name wildcard.
   */
  public File[] findModuleFiles(String wildcard)
  {
    return modulesFileManager.findModuleFiles(wildcard);
  }

  /**
   * Resolve to an individual module dependency.
   */
  public File findDependency(String name)
  {
    return modulesFileManager.findDependency(name);
  }

  /**
   * Returns this is not a remote runtime.
   */
  public boolean isRemote() { return false; }

  /**
   * Read an input stream from the specified location.
   */
  public InputStream read(String location)
    throws Exception
  {
    // Normalizing removes "." and ".." segments before the prefix is checked.
    Path path = Paths.get(location).normalize();
    // subpath drops any root, so an absolute path is checked by its name segments alone.
    Path trimmed = path.subpath(0, path.getNameCount());
    File file;
    // Only four top-level folders can be read: registry and etc from the user home, lexicon and
    // defaults from the install home; anything else is rejected.
    if (trimmed.startsWith("registry"))
    {
      // The path is resolved through SecurityUtil.resolveChrootPath against the chosen home
      // directory rather than opened directly.
      file = SecurityUtil.resolveChrootPath(Nre.niagaraUserHome, trimmed.toString());
    }
    else if (trimmed.startsWith("lexicon"))
    {
      file = SecurityUtil.resolveChrootPath(Nre.niagaraHome, trimmed.toString());
    }
    else if (trimmed.startsWith("etc"))
    {
      file = SecurityUtil.resolveChrootPath(Nre.niagaraUserHome, trimmed.toString());
    }
    else if (trimmed.startsWith("defaults"))
    {
      file = SecurityUtil.resolveChrootPath(Nre.niagaraHome, trimmed.toString());
    }
    else
    {
      throw new IllegalArgumentException("Invalid read request: " + location);
    }
    return new BufferedInputStream(new FileInputStream(file));
  }

  private ModulesFileManager modulesFileManager;

  {
    modulesFileManager = new DefaultModulesFileManager();
  }
}
