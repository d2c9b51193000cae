/*
 * Holds the registry's record of one installed module: its names, framework and vendor versions,
 * description, runtime profile, build time, types and several loading flags. read and write move
 * these fields through the registry database stream in one fixed order and hand the type list to
 * NTypeInfo. Dependencies are not stored in that stream; they are loaded from the module archive
 * on first request and then cached. A system property read once at class load changes autoload and
 * reload behavior for unit testing.
 */
package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.DependencyInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.util.Version;

public class NModuleInfo implements ModuleInfo
{

  @Override
  public RuntimeProfile getRuntimeProfile() {
    return runtimeProfile;
  }

  @Override
  public String getModuleName() { return moduleName; }

  @Override
  public String getModulePartName() { return modulePartName; }

  @Override
  public Version getBajaVersion() { return bajaVersion; }

  @Override
  public String getVendor() { return vendor; }

  @Override
  public Version getVendorVersion() { return vendorVersion; }

  @Override
  public String getDescription() { return description; }

  /**
   * Returns a copy of the array, so callers cannot replace or reorder the module's own types.
   */
  @Override
  public TypeInfo[] getTypes() { return (TypeInfo[])types.clone(); }

  @Override
  public DependencyInfo[] getDependencies()
  {
    // Loaded once and kept. load returns an empty array instead of null on failure, so a failed
    // load is not retried.
    if (depends == null)
      depends = NDependencyInfo.load(modulePartName);
    return depends;
  }

  @Override
  public boolean isTransient() { return isTransientModule; }
  
  public boolean isAutoload()
  {
    // In unit-test mode no module autoloads and every module counts as reloadable, whatever its
    // own flags say.
    return !UNIT_TEST_MODE && isAutoloadModule;
  }
  
  public boolean isReloadable()
  {
    return UNIT_TEST_MODE || isReloadableModule;
  }

  public boolean isWar()
  {
    return isWar;
  }

  public long getBuildTime()
  {
    return buildTime;
  }

  public boolean hasPalette() { return hasPalette; }
  
  void read(RegistryDatabase db, DataInputStream in) throws Exception
  {
    moduleName  = in.readUTF();
    runtimeProfile = RuntimeProfile.valueOf(in.readUTF());
    modulePartName = in.readUTF();
    // Versions are stored as strings and rebuilt with new Version, matching write.
    bajaVersion = new Version(in.readUTF());
    vendor      = in.readUTF();              
    vendorVersion = new Version(in.readUTF());   
    description = in.readUTF(); 
    hasPalette  = in.readBoolean();
    buildTime   = in.readLong();
    types = NTypeInfo.readTypes(db, in);

    // these trailing fields may be missing from the stream; keep the defaults if so
    try
    {
      isAutoloadModule   = in.readBoolean();
      isReloadableModule = in.readBoolean();
      isWar              = in.readBoolean();
    }
    catch (Exception e){}

  }

  void write(RegistryDatabase db, DataOutputStream out) throws Exception
  {
    out.writeUTF(moduleName);
    out.writeUTF(runtimeProfile.name());
    out.writeUTF(modulePartName);
    out.writeUTF(bajaVersion.toString());
    out.writeUTF(vendor);
    out.writeUTF(vendorVersion.toString());
    out.writeUTF(description);
    out.writeBoolean(hasPalette);     
    out.writeLong(buildTime);
    NTypeInfo.writeTypes(db, out, types);
    // These three flags are always written, so a stream produced here always contains them.
    out.writeBoolean(isAutoloadModule);
    out.writeBoolean(isReloadableModule);  
    out.writeBoolean(isWar);  
  }

  @Override
  public int hashCode()
  {
    // Hashes only modulePartName, which equals also compares, so equal infos hash alike.
    return modulePartName.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if(!(obj instanceof NModuleInfo))
      return false;

    NModuleInfo moduleInfo = (NModuleInfo) obj;
    // Build time, framework version, profile and types are not compared.
    return moduleName.equals(moduleInfo.moduleName) && modulePartName.equals(moduleInfo.modulePartName)
        && vendor.equals(moduleInfo.vendor) && vendorVersion.equals(moduleInfo.vendorVersion);
  }

  @Override
  public String toString()
  {
    return "NModuleInfo (" + moduleName + ')';
  }

  protected NModuleInfo(int id) { this.id = id; }

  int id;

  String moduleName;
  String modulePartName;
  Version bajaVersion;
  String vendor;
  Version vendorVersion;
  
  boolean isTransientModule = false;
  boolean isAutoloadModule = true;
  boolean isReloadableModule = false;
  boolean isWar;

  String description;

  RuntimeProfile runtimeProfile = RuntimeProfile.doc;

  NTypeInfo[] types = NTypeInfo.noTypes;

  DependencyInfo[] depends = null;

  boolean hasPalette = false;

  long buildTime;

  /**
   * Evaluated once at class initialization through a privileged action, so later changes to the
   * property have no effect.
   */
  private static final boolean UNIT_TEST_MODE = (Boolean) AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> Boolean.getBoolean("niagara.unitTestMode"));
}
