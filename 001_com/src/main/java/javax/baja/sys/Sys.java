package javax.baja.sys;

import com.tridium.sys.Nre;
import com.tridium.sys.NreLib;
import com.tridium.sys.module.NModule;
import com.tridium.sys.schema.SchemaManager;
import com.tridium.sys.station.Station;

import java.io.File;
import java.util.Optional;

import javax.baja.license.LicenseManager;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.Registry;
import javax.baja.registry.TypeInfo;
import javax.baja.security.Auditor;
import javax.baja.util.Version;

/**
 * Sys is the static entry point to the runtime: types, modules,
 * the registry, services, the station, licensing and the install
 * directories.  It keeps no state of its own; every call is answered
 * by the managers and fields which {@link Nre} sets up at boot.
 */
public final class Sys
{
  /**
   * Only static members; never instantiated.
   */
  private Sys() {}

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  /**
   * Load and register the Type of a class; called once from the
   * static TYPE field initializer of each class.
   */
  public static Type loadType(Class<?> cls)
  {
    // schema() throws IllegalStateException before boot, so a TYPE field initialized before boot
    // fails here.
    return schema().load(cls);
  }

  /**
   * Get the Type of a class.
   */
  public static Type getType(Class<?> cls)
  {
    return schema().getType(cls);
  }

  /**
   * Get a Type by its type spec "module:TypeName", loading the
   * module part of the registered runtime profile if needed.
   */
  public static Type getType(String typeSpec)
  {
    // The registry lookup supplies the module name and runtime profile; the module must be loaded
    // with that profile before its type can be found by name.
    TypeInfo info = getRegistry().getType(typeSpec);
    NModule module = Nre.getModuleManager().loadModule(info.getModuleName(), info.getRuntimeProfile());
    return module.getType(info.getTypeName());
  }

  /**
   * Get the registry of installed modules and types.
   */
  public static Registry getRegistry()
  {
    return Nre.getRegistryManager();
  }

////////////////////////////////////////////////////////////////
// Modules
////////////////////////////////////////////////////////////////

  /**
   * Load the module of the given name.
   *
   * @throws ModuleNotFoundException if no such module is installed.
   */
  public static BModule loadModule(String moduleName)
  {
    // Only the BModule of the first loaded part is answered.
    return Nre.getModuleManager().loadModuleParts(moduleName)[0].bmodule();
  }

  /**
   * Load a class of the given module.
   */
  public static Class<?> loadClass(String moduleName, String className)
    throws ClassNotFoundException
  {
    return loadModule(moduleName).loadClass(className);
  }

  /**
   * Get the module which defines the class, or null if none does.
   */
  public static BModule getModuleForClass(Class<?> cls)
  {
    NModule m = Nre.getModuleManager().getModuleForClass(cls);
    // A class that no module defines gives null rather than an exception.
    return (m == null) ? null : m.bmodule();
  }

  /**
   * Get the "baja" module.
   */
  public static BModule getBajaModule()
  {
    return loadModule("baja");
  }

  /**
   * Get the vendor version of the runtime's "baja" module.
   */
  public static Version getBajaVersion()
  {
    // Unlike getBajaModule, this loads the rt profile of "baja" explicitly.
    return Nre.getModuleManager().loadModule("baja", RuntimeProfile.rt).getVendorVersion();
  }

////////////////////////////////////////////////////////////////
// Services
////////////////////////////////////////////////////////////////

  /**
   * Get the first registered service of the type.
   *
   * @throws ServiceNotFoundException if none is registered.
   */
  public static BComponent getService(Type type)
  {
    // Services are looked up by the type's string form, not by the Type object.
    return Nre.getServiceManager().getService(type.toString());
  }

  /**
   * Find the first registered service of the type.
   */
  public static Optional<BIService> findService(Type type)
  {
    return Nre.getServiceManager().findService(type.toString());
  }

////////////////////////////////////////////////////////////////
// Station
////////////////////////////////////////////////////////////////

  /**
   * Get the station of this VM, or null if it runs none.
   */
  public static BStation getStation()
  {
    return Station.station;
  }

  /**
   * Is this VM booted to run a station.
   */
  public static boolean isStation()
  {
    // set at boot only when launched as a station
    return Nre.protectedStationHome != null;
  }

  /**
   * Has the station been started.
   */
  public static boolean isStationStarted()
  {
    return Station.stationStarted;
  }

  /**
   * Has the started station reached steady state.
   */
  public static boolean atSteadyState()
  {
    return Station.atSteadyState;
  }

////////////////////////////////////////////////////////////////
// Licensing and auditing
////////////////////////////////////////////////////////////////

  /**
   * Get the licence manager.
   */
  public static LicenseManager getLicenseManager()
  {
    return Nre.getLicenseManager();
  }

  /**
   * Get the system wide auditor, or null.
   */
  public static Auditor getAuditor()
  {
    // One static field for the whole VM; every caller sees the same auditor.
    return Nre.auditor;
  }

  /**
   * Set the system wide auditor; null removes it.
   */
  public static void setAuditor(Auditor auditor)
  {
    // This replaces the auditor for every caller in the VM.
    Nre.auditor = auditor;
  }

////////////////////////////////////////////////////////////////
// Host and directories
////////////////////////////////////////////////////////////////

  /**
   * Get the host id of this machine.
   */
  public static String getHostId()
  {
    return Nre.getHostId();
  }

  /**
   * Get the host name of this machine.
   */
  public static String getHostName()
  {
    return NreLib.getHostName();
  }

  /**
   * Get the language of the VM's default locale, such as "en".
   */
  public static String getLanguage()
  {
    return Nre.language;
  }

  /**
   * Get the installation directory.
   */
  public static File getNiagaraHome()
  {
    return Nre.niagaraHome;
  }

  /**
   * Get the per user directory.
   */
  public static File getNiagaraUserHome()
  {
    return Nre.niagaraUserHome;
  }

  /**
   * Get the developer home directory, or null.
   */
  public static File getNiagaraDevHome()
  {
    return Nre.getNiagaraDevHome();
  }

  /**
   * Get the shared directory of the station, or null if not a station.
   */
  public static File getStationHome()
  {
    // Set at boot only for a station, like protectedStationHome, which isStation tests.
    return Nre.stationHome;
  }

  /**
   * Get the protected directory of the station, or null if not a station.
   */
  public static File getProtectedStationHome()
  {
    return Nre.protectedStationHome;
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private static SchemaManager schema()
  {
    // The schema manager is null until Nre boots.
    SchemaManager m = Nre.getSchemaManager();
    // Failing here gives a clear message instead of a NullPointerException inside load or getType.
    if (m == null) throw new IllegalStateException("Runtime not booted");
    return m;
  }
}
