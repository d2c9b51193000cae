package com.tridium.sys;

import java.io.File;
import java.io.InputStream;

/**
 * BootEnv is the environment the runtime boots in: where its homes are,
 * how module files are found and how boot resources are read, either
 * from the local file system or from a remote host.
 */
public interface BootEnv
{

////////////////////////////////////////////////////////////////
// Homes
////////////////////////////////////////////////////////////////

  /**
   * Get the installation directory.
   */
  File getNiagaraHome();

  /**
   * Get the user home directory.
   */
  File getNiagaraUserHome();

  /**
   * Return true if the runtime boots from a remote host.
   */
  boolean isRemote();

////////////////////////////////////////////////////////////////
// Modules
////////////////////////////////////////////////////////////////

  /**
   * Get the module jar of the module for the runtime profile name.
   */
  File findModuleFile(String name, String profile);

  /**
   * Get the module jars whose names match the wildcard.
   */
  File[] findModuleFiles(String wildcard);

  /**
   * Get the module jar of a dependency, given its module part name.
   */
  File findDependency(String name);

////////////////////////////////////////////////////////////////
// Resources
////////////////////////////////////////////////////////////////

  /**
   * Open a boot resource (registry, lexicon, etc, defaults) by location.
   */
  InputStream read(String location)
    throws Exception;
}
