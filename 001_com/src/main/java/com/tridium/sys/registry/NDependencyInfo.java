/*
 * Describes one dependency that a module declares: the named module part, an optional framework
 * version, and an optional vendor with its version, all read from attributes of a dependency
 * element. load opens the module's archive, parses its module.xml and builds one NDependencyInfo
 * per dependency element. Each element's name is resolved to a ModuleInfo through the registry.
 * Every failure inside load is printed and turned into an empty array, so callers never get null.
 */
package com.tridium.sys.registry;

import com.tridium.sys.Nre;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.registry.DependencyInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Sys;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * NDependencyInfo models the attributes of meta-inf/module.xml
 * <dependency name='dis'/>.
 *
 */
public class NDependencyInfo implements DependencyInfo
{

  /**
   * Shared zero-length result, returned whenever there are no dependencies or loading fails.
   */
  static final NDependencyInfo[] NONE = new NDependencyInfo[0];

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

  @Override
  public String getModulePartName() { return modulePartName; }

  @Override
  public ModuleInfo getModuleInfo() { return module; }

  @Override
  public Version getBajaVersion() { return bajaVersion; }

  @Override
  public String getVendor() { return vendor; }

  @Override
  public Version getVendorVersion() { return vendorVersion; }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public NDependencyInfo(XElem elem)
  {
    this.modulePartName = elem.get("name");
    
    try
    {
      // If the registry cannot resolve the name, the exception is swallowed and module stays null.
      this.module = Sys.getRegistry().moduleForDependency(modulePartName);
    }
    catch (Exception e) {};
    
    String bajaVer = elem.get("bajaVersion", null);
    // An absent attribute leaves the version null, and the same holds for the vendor fields below.
    this.bajaVersion = (bajaVer != null) ? new Version(bajaVer) : null;

    
    this.vendor = elem.get("vendor", null);
    
    String vendorVer = elem.get("vendorVersion", null);
    this.vendorVersion = (vendorVer != null) ? new Version(vendorVer) : null;
  }

//////////////////////////////////////////////////////////////////
// Isolated
//////////////////////////////////////////////////////////////////

  public static DependencyInfo[] load(String modulePartName)
  {
    ZipFile zipFile = null;
    try
    {
      // The part named baja is answered with no dependencies, without touching the file system.
      if (modulePartName.equals("baja")) return NONE;
      File file = Nre.bootEnv.findDependency(modulePartName);

      // open file and unzip
      zipFile = new ZipFile(file);
      
      // read meta-inf/module.xml dependency info
      ZipEntry entry = zipFile.getEntry("META-INF/module.xml");
      // The upper-case entry name is tried first, then this lower-case one.
      if (entry == null) entry = zipFile.getEntry("meta-inf/module.xml");
      if (entry == null)
        throw new ModuleException("Module missing META-INF/module.xml: " + file);
      XElem root = XParser.make(new BufferedInputStream(zipFile.getInputStream(entry))).parse();
      XElem depends = root.elem("dependencies");
      if (depends == null) return NONE;
      
      // read out all the dependency elements
      XElem[] elements = depends.elems("dependency");
      if (elements.length == 0) return NONE;
      NDependencyInfo[] results = new NDependencyInfo[elements.length];
      for(int i=0; i<results.length; ++i)
        results[i] = new NDependencyInfo(elements[i]);
      return results;
      
    }
    catch (Exception e)
    {
      // Any exception, including a missing module.xml, is printed and reported as no dependencies.
      e.printStackTrace();
      return NONE;
    }
    finally
    {
      // Runs on every path, including the early returns, so an opened archive is always closed.
      try { if (zipFile != null) zipFile.close(); } catch (Exception e) {}
    }
  }

  /**
   * To string.
   */
  @Override
  public String toString()
  {
    // Example: part "m-rt" with bajaVersion 4.1, vendor "v" and vendorVersion 2.0 gives
    // "m-rt-4.1-v-2.0". The vendor version is appended only when a vendor is present.
    StringBuffer s = new StringBuffer(modulePartName);
    if (bajaVersion != null) s.append('-').append(bajaVersion);
    if (vendor != null)
    {
      s.append('-').append(vendor);
      if (vendorVersion != null)
        s.append('-').append(vendorVersion);
    }
    return s.toString();
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  String modulePartName;            // <dependency name='xxx'/>

  ModuleInfo module;                // moduleForDependency("xxx")
  Version bajaVersion;              // <dependency bajaVersion='xxx'/>

  String vendor;
  Version vendorVersion;

}
