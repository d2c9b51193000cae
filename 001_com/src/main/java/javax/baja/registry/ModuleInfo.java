package javax.baja.registry;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.util.Version;

/**
 * ModuleInfo describes an installed module part without loading it.
 */
public interface ModuleInfo
{

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /**
   * Get the module name.
   */
  String getModuleName();

  /**
   * Get the module part name, the module name with its runtime profile.
   */
  String getModulePartName();

  /**
   * Get the runtime profile of this part.
   */
  RuntimeProfile getRuntimeProfile();

  /**
   * Get the vendor.
   */
  String getVendor();

  /**
   * Get the vendor's version of the module.
   */
  Version getVendorVersion();

  /**
   * Get the core version the module was built for.
   */
  Version getBajaVersion();

  /**
   * Get the description.
   */
  String getDescription();

  /**
   * Get the build time in milliseconds.
   */
  long getBuildTime();

////////////////////////////////////////////////////////////////
// Content
////////////////////////////////////////////////////////////////

  /**
   * Get the types declared by the part.
   */
  TypeInfo[] getTypes();

  /**
   * Get the dependencies of the part.
   */
  DependencyInfo[] getDependencies();

  /**
   * Return true if the part declares a palette.
   */
  boolean hasPalette();

////////////////////////////////////////////////////////////////
// Loading
////////////////////////////////////////////////////////////////

  /**
   * Return true if the part belongs to a transient, synthesized module.
   */
  boolean isTransient();

  /**
   * Return true if the part is loaded at boot.
   */
  boolean isAutoload();

  /**
   * Return true if the part may be reloaded while running.
   */
  boolean isReloadable();

  /**
   * Return true if the part is a web archive.
   */
  boolean isWar();
}
