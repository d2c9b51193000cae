package com.tridium.sys.module;

import javax.baja.util.Version;

/**
 * Dependency models a module dependency in the form:
 *    modulePartName-bajaVersion-vendor-vendorVersion
 */
public class Dependency
{
  /**
   * Constructor.
   * @param modulePartName must be non-null
   * @param bajaVersion may be null
   * @param vendor may be null
   * @param vendorVersion may be null
   */
  public Dependency(String modulePartName, Version bajaVersion, String vendor, Version vendorVersion)
  {
    this.modulePartName = modulePartName;
    this.bajaVersion    = bajaVersion;
    this.vendor         = vendor;
    this.vendorVersion  = vendorVersion;
  }

  /**
   * Constructor.
   * @param modulePartName must be non-null
   * @param bajaVersion may be null
   * @param vendor may be null
   * @param vendorVersion may be null
   * @param resolution may be null
   */
  public Dependency(String modulePartName, Version bajaVersion, String vendor, Version vendorVersion, NModule resolution)
  {
    this(modulePartName, bajaVersion, vendor, vendorVersion);
    this.resolution = resolution;
  }

  public String toString()
  {
    // The output has the form part-baja-vendor-vendorVersion, for example "x-4.1-V-2.0".
    // vendorVersion is printed only when vendor is present.
    StringBuffer s = new StringBuffer(modulePartName);
    if (bajaVersion != null) s.append('-').append(bajaVersion);
    if (vendor != null)
    {
      s.append('-').append(vendor);
      if (vendorVersion != null
      ) s.append('-').append(vendorVersion);
    }
    // The resolved module is shown after " -> " once it has been set.
    if (resolution != null) s.append(" -> ").append(resolution);
    return s.toString();
  }

  public final String modulePartName;
  public final Version bajaVersion;
  public final String vendor;
  public final Version vendorVersion;
  /**
   * This is left open to the package so that resolution can be filled in after construction.
   */
  NModule resolution;
}
