package javax.baja.registry;

import javax.baja.util.Version;

/**
 * DependencyInfo describes a module part that another part depends on,
 * with the versions it needs.
 */
public interface DependencyInfo
{
  /**
   * Get the name of the module part depended on.
   */
  String getModulePartName();

  /**
   * Get the installed module part depended on, or null if not installed.
   */
  ModuleInfo getModuleInfo();

  /**
   * Get the vendor required, or null.
   */
  String getVendor();

  /**
   * Get the lowest vendor version required, or null.
   */
  Version getVendorVersion();

  /**
   * Get the lowest core version required, or null.
   */
  Version getBajaVersion();
}
