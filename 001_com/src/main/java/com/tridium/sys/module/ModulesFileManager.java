package com.tridium.sys.module;

import java.io.File;
import java.util.Collection;

import javax.baja.nre.platform.RuntimeProfile;

/**
 * ModulesFileManager finds the module jars and extension jars of the
 * installation.
 */
public interface ModulesFileManager
{

////////////////////////////////////////////////////////////////
// Modules
////////////////////////////////////////////////////////////////

  /**
   * Get the jar of the module for the runtime profile, or null.
   */
  File findModuleFile(String moduleName, RuntimeProfile profile);

  /**
   * Get the jars of all the parts of the module, or null if none.
   */
  File[] findModuleFiles(String moduleName);

  /**
   * Get the jar of the module part, or null.
   */
  File findDependency(String modulePartName);

////////////////////////////////////////////////////////////////
// Extension files
////////////////////////////////////////////////////////////////

  /**
   * Get the jars of the extension folder.
   */
  Collection<ManagedFile> getExtFiles();

  /**
   * Get the extension jar by its path relative to the installation, or null.
   */
  ManagedFile getExtFile(String fileName);
}
