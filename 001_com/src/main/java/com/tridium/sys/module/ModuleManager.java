package com.tridium.sys.module;

import com.tridium.asm.Buffer;
import com.tridium.sys.Nre;
import com.tridium.sys.registry.NModuleInfo;
import com.tridium.sys.registry.NRegistry;
import com.tridium.sys.schema.SchemaManager;
import com.tridium.sys.schema.SyntheticCompiler;
import com.tridium.util.ArrayUtil;
import com.tridium.util.jar.ModuleEntry;
import com.tridium.util.jar.ModuleFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.license.LicenseDatabaseException;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.spy.ObjectSpy;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BModule;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.ModuleException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.TypeException;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XParser;

/**
 * ModuleManager is the singleton used by Nre to manage
 * all loaded NModule instances.  It also provides access
 * to the internal Baja BModule instances.
 *
 */
public class ModuleManager
{
  // set by constructor
  public static ModuleManager instance;

  private boolean postInit = false;

  /**
   * Constructor loads "baja" system jar.
   */
  public ModuleManager()
  {
    // The static instance is set before the "baja" module is loaded, so code reached from
    // loadSystemModule can already see it.
    instance = this;
    // This is null if the system jar could not be parsed. loadSystemModule logs the failure and
    // does not throw.
    baja = loadSystemModule("baja");
  }

/////////////////////////////////////////////////////////
// Accessors
/////////////////////////////////////////////////////////

  /**
   * Get the array of modules currently loaded
   */
  public synchronized NModule[] getModules()
  {
    // The values come from the part-name map, which has one entry per module part. The array is
    // only pre-sized from the module-name map, which has one entry per module. toArray grows the
    // array when there are more parts than names.
    return moduleMapByModulePartName.values().toArray(new NModule[moduleMapByModuleName.size()]);
  }

  /**
   * Get the module names for currently loaded modules.
   */
  public List<String> getModuleNames()
  {
    return new ArrayList<>(moduleMapByModuleName.keySet());
  }

  /**
   * Get the module for an arbitrary class.
   */
  public NModule getModuleForClass(Class<?> clazz)
  {
    ClassLoader loader = clazz.getClassLoader();

    // most common case
    if (loader instanceof ModuleClassLoader)
      return ((ModuleClassLoader)loader).module;

    // we don't map primitive types to "baja" module
    if (clazz.isPrimitive()) return null;

    // map core system classes into "baja" module
    String typeName = clazz.getName();
    // An array class name looks like "[Ljavax.baja.sys.BObject;". Cutting at the first 'L' leaves
    // "javax.baja.sys.BObject;", and the trailing ';' does not affect the prefix checks below.
    // Primitive arrays such as "[I" contain no 'L', so indexOf returns -1 and the whole name is
    // kept. That name matches no prefix.
    if (clazz.isArray())
      typeName = typeName.substring(typeName.indexOf('L') + 1);
    // Classes in these packages load from the system class path, not from a ModuleClassLoader.
    // They are credited to the "baja" system module by package prefix alone.
    if (typeName.startsWith("javax.baja.")
        || typeName.startsWith("com.tridium.agent.")
        || typeName.startsWith("com.tridium.asm.")
        || typeName.startsWith("com.tridium.authn.")
        || typeName.startsWith("com.tridium.collection.")
        || typeName.startsWith("com.tridium.data.")
        || typeName.startsWith("com.tridium.dataRecovery.")
        || typeName.startsWith("com.tridium.expressions.")
        || typeName.startsWith("com.tridium.firewall.")
        || typeName.startsWith("com.tridium.logging.")
        || typeName.startsWith("com.tridium.nav.")
        || typeName.startsWith("com.tridium.rpc.")
        || typeName.startsWith("com.tridium.security.")
        || typeName.startsWith("com.tridium.session.")
        || typeName.startsWith("com.tridium.space.")
        || typeName.startsWith("com.tridium.sys.")
        || typeName.startsWith("com.tridium.timezone.")
        || typeName.startsWith("com.tridium.user.")
        || typeName.startsWith("com.tridium.util."))
      return baja;

    // really not sure given class loader
    return null;
  }

  /**
   * Load the module instance which matches given runtime profile.  This method
   * will lazily load the module if not already loaded.
   */
  public synchronized NModule loadModule(String moduleName, RuntimeProfile rt)
  {
    // check cache
    if (moduleMapByModuleName.containsKey(moduleName) &&
            moduleMapByModuleName.get(moduleName).containsKey(rt)) {
      // The cache is checked for both the module name and the runtime profile. A module with other
      // profiles loaded still falls through to a full load of its parts.
      return moduleMapByModuleName.get(moduleName).get(rt);
    }

    // If no part has the requested profile, the lookup ends in ModuleNotFoundException.
    for (NModule m : loadModuleParts(moduleName))
      if (m.runtimeProfile == rt) return m;

    // should never happen
    throw new ModuleNotFoundException(moduleName);
  }

  /**
   * Load a module part specified by "modulePartName", recursively
   * loading its dependencies.
   */
  public synchronized NModule loadDependency(String modulePartName)
    throws ModuleException
  {
    // Parts loaded during this call are collected in the map and published with add only after the
    // whole dependency tree has resolved. If resolution fails partway, none of those parts are
    // registered.
    Map<String, NModule> map = new HashMap<String, NModule>();
    NModule m = loadDependency(modulePartName, map);
    map.values().forEach(this::add);
    return m;
  }

  private synchronized NModule loadDependency(String modulePartName, Map<String, NModule> map)
    throws ModuleException
  {
    // have we already loaded or resolved this module part?
    if (moduleMapByModulePartName.containsKey(modulePartName))
      return moduleMapByModulePartName.get(modulePartName);

    // load the module file
    try
    {
      // On a remote boot environment, the dependency file is fetched first. This happens outside
      // the privileged block.
      if (Nre.bootEnv.isRemote())
        Nre.bootEnv.findDependency(modulePartName);
    }
    catch (Exception e)
    {
      throw new ModuleNotFoundException(modulePartName, e);
    }

    // load/resolve the module in a privileged block
    try
    {
      // The load runs with this class's own permissions, so the caller's access control context
      // does not limit file and registry access. Checked exceptions come back wrapped in
      // PrivilegedActionException.
      return AccessController.doPrivileged((PrivilegedExceptionAction<NModule>)() -> doLoadByModulePartName(modulePartName, map));
    }
    catch (PrivilegedActionException pae)
    {
      // ModuleNotFoundException is checked first, since it is presumably a subclass of
      // ModuleException. Any other checked exception is wrapped in a BajaRuntimeException.
      if (pae.getException() instanceof ModuleNotFoundException)
        throw (ModuleNotFoundException)pae.getException();
      if (pae.getException() instanceof ModuleException)
        throw (ModuleException)pae.getException();
      else
        throw new BajaRuntimeException(pae.getException());
    }
  }

  /**
   * Load module instances for all valid moduleName instances.
   */
  public synchronized NModule[] loadModuleParts(String moduleName)
    throws ModuleException
  {
    // Each module name is resolved only once until unloadModule clears it from loadedModuleNames.
    // Registry parts added after that are not picked up.
    if (!loadedModuleNames.contains(moduleName))
    {
      // find registry entries
      List<String> map = new ArrayList<String>();
      for (ModuleInfo info : Sys.getRegistry().getModules(moduleName))
      {
        // Profiles that are already loaded are skipped, so only the missing parts are located and
        // loaded.
        if (moduleMapByModuleName.containsKey(moduleName) &&
                moduleMapByModuleName.get(moduleName).containsKey(info.getRuntimeProfile()))
          continue;

        map.add(info.getModulePartName());
      }

      // no already loaded modules; fast exit
      if (map.size() > 0)
      {
        // load the module files
        try
        {
          if (Nre.bootEnv.isRemote())
            Nre.bootEnv.findModuleFiles(moduleName);
        }
        catch (Exception e)
        {
          throw new ModuleNotFoundException(moduleName, e);
        }

        // lazily load modules
        Map<String, NModule> all = new HashMap<String, NModule>();
        for (String modulePartName : map)
          loadDependency(modulePartName, all);
        // As in the public loadDependency, parts are published only after every requested part has
        // resolved.
        all.values().forEach(this::add);
      }

      loadedModuleNames.add(moduleName);
    }
    // If the registry lists no parts and nothing was ever loaded under this name, there is no
    // entry and ModuleNotFoundException is thrown.
    Map<RuntimeProfile, NModule> parts = moduleMapByModuleName.get(moduleName);
    if (parts == null) throw new ModuleNotFoundException(moduleName);
    return parts.values().toArray(
      new NModule[parts.size()]);
  }

  /**
   * Unload the module part for the given module info.
   */
  public synchronized void unloadModule(ModuleInfo info)
    throws ModuleException
  {
    String moduleName = info.getModuleName();
    Map<RuntimeProfile, NModule> all = moduleMapByModuleName.get(moduleName);
    NModule m = (all == null) ? null : all.get(info.getRuntimeProfile());

    // check if module was loaded
    if (m == null) return;

    // dissociate the class loader
    m.classLoader = null;

    //close the jarfile
    try
    {
      if (m.moduleFile != null) m.moduleFile.close();
    }
    catch (IOException e)
    {
      // If the jar fails to close, the module stays in every map and remains registered.
      throw new ModuleException("Cannot close " + m.moduleFile, e);
    }

    // clean up references in maps
    moduleMapByModulePartName.remove(m.modulePartName);
    all.remove(m.runtimeProfile);
    // The name is cleared whenever any one part is unloaded, so the next loadModuleParts call
    // reloads the missing profiles.
    loadedModuleNames.remove(moduleName);
    // The BModule and the name entry are dropped only when the last profile of the module is gone.
    if (all.isEmpty())
    {
       bModuleByModuleName.remove(moduleName);
       moduleMapByModuleName.remove(moduleName);
    }
  }

  /**
   * Unload the classes for a given module and reset the load cache.
   */
  public synchronized void unloadModuleClasses(ModuleInfo info)
  {
    NModule m = getNModule(info);
    if (m == null) return;

    // re-register all types of the module
    for (String type : m.getTypeList())
    {
      try
      {
        // Each type is registered again from the current registry so that a fresh loader resolves
        // the current class names. Types no longer in the registry throw TypeException and are
        // skipped.
        m.register(type, Sys.getRegistry().getType(m.getModuleName() + ":" + type).getTypeClassName());
      }
      catch (TypeException e)
      {
        // type must have been removed - continue
      }
    }

    // construct a new class loader
    m.classLoader = m.isSynthetic() ? new SyntheticModuleClassLoader(m) : new ModuleClassLoader(m);
  }

  /**
   * After loading a new ModuleInfo, we may have module references to this
   * NModule instance.  Now that we've made the new NModule, update reference
   * all NModule instances.
   *
   */
  public synchronized void updateReloadedModule(ModuleInfo info)
  {
    NModule m = getNModule(info);
    if (m == null) return;
    String modulePartName = info.getModulePartName();
    for (Map.Entry<String, NModule> entry : moduleMapByModulePartName.entrySet())
    {
      NModule resolve = entry.getValue();
      // Synthesized modules have an empty depends array, and a null check covers modules with no
      // depends at all.
      if (resolve.depends == null) continue;

      // Dependency also has modulePartName as well as a reference to the
      // the NModule it requires.  Given any loaded module, update any of
      // its dependencies which matches the new ModuleInfo and update the
      // reference with newly loaded NModule.
      for (Dependency dep : resolve.depends)
      {
        if (modulePartName.equals(dep.modulePartName))
          dep.resolution = m;
      }
    }
  }

  /**
   * Unload the currently loaded types of the given module part from the schema manager.
   *
   */
  public synchronized void unloadModuleTypes(String modulePartName)
  {
    NModule m = moduleMapByModulePartName.get(modulePartName);
    if (m == null) return;

    // the set needs to contain type classes, not names
    SchemaManager manager = AccessController.doPrivileged((PrivilegedAction<SchemaManager>)Nre::getSchemaManager);
    // Only types already loaded into the schema manager are unloaded. Asking for the class of an
    // unloaded type would force it to load.
    Set<Class<?>> types = Arrays.stream(m.getTypeList())
            .filter(name -> manager.isTypeLoaded(m.getModuleName() + ":" + name))
            .map(name -> m.getType(name).getTypeClass())
            .collect(Collectors.toSet());

    ((SchemaManager)AccessController.doPrivileged((PrivilegedAction<SchemaManager>)Nre::getSchemaManager))
            .unload(types);
  }

  /**
   * Internal implementation.
   */
  NModule doLoadByModulePartName(String modulePartName, Map<String, NModule> map)
    throws ModuleException
  {
    NModule m = map.get(modulePartName);
    // A part already in the map is returned as is. This both breaks dependency cycles and avoids
    // loading the same part twice.
    if (m == null)
    {
      // find the file for the module part
      m = findModulePart(modulePartName);
      // The part goes into the map before its dependencies are resolved, so a cycle back to this
      // part finds it instead of recursing forever.
      map.put(modulePartName, m);

      // walk any dependencies, recursively loading modules
      resolve(m, map);

      // (force-load otherwise lazy classloaders)
      if (!m.isSystemJar && m.classLoader == null)
      {
        // System jars keep using the class path, so they are given no module loader.
        m.classLoader = (!m.isSynthetic()) ? new ModuleClassLoader(m) : new SyntheticModuleClassLoader(m);
      }
    }
    return m;
  }

  /**
   * Load a system jar (one that is loaded based on the
   * local machine's classpath, bypassing normal lookup).
   */
  private NModule loadSystemModule(String moduleName)
  {
    // lookup the module from the class path
    File file;
    try
    {
      // The "baja" system module is looked up using the rt profile's name.
      file = Nre.bootEnv.findModuleFile(moduleName, RuntimeProfile.rt.name());
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException("Missing system module: " + moduleName, e);
    }

    // ensure the file exists
    if ((file == null) || !file.exists()) throw new IllegalStateException("Missing system module: " + file);

    // parse the jar file
    try
    {
      NModule m = makeModule(file);
      m.isSystemJar = true;
      add(m);
      return m;
    }
    catch (Exception e)
    {
      // The failure is logged and null is returned instead of throwing, so the constructor still
      // completes.
      log.log(Level.SEVERE, "Cannot load system jar file: " + file, e);
      return null;
    }
  }

  /**
   * Resolve a module part's modulePartName against the Jar using
   * Nre.bootEnv which will throw an exception if jar is not found
   */
  private NModule findModulePart(String modulePartName)
    throws ModuleException
  {
    // lookup up the jar file
    File file;
    try
    {
      file = Nre.bootEnv.findDependency(modulePartName);
    }
    catch (Exception e)
    {
      throw new ModuleNotFoundException(modulePartName, e);
    }

    // this should not happen
    if (file == null) throw new ModuleNotFoundException(modulePartName);

    // Modules are parsed before the invalid-module check. A rejected module's jar stays open.
    NModule m = makeModule(file);

    // ensure that the registry does not list this module as invalid
    String[] invalidModules = ((NRegistry)AccessController.doPrivileged((PrivilegedAction<NRegistry>)Nre::getRegistryManager))
            .getInvalidModules();

    if (invalidModules != null)
    {
      for(String invalidModule : invalidModules)
      {
        if (m.moduleName.equals(invalidModule))
        {
          throw new ModuleException("Unsupported " + m.moduleName + " module");
        }
      }
    }

    return m;
  }

  /**
   * Parse module.xml out of given jar file and return
   * an instance of NModule which is in unresolved state.
   */
  public NModule makeModule(File file)
    throws ModuleException
  {
    NModule m;
    try
    {
      m = new NModule();
      m.moduleFile = new ModuleFile(file);
    }
    catch (IOException e)
    {
      throw new ModuleException("Cannot open jar: " + file, e);
    }

    // read module.xml
    ModuleFile jar = m.moduleFile;
    ModuleEntry entry = jar.getJarEntry("META-INF/module.xml");
    // A lowercase entry name is accepted as a fallback, because jar entry names are
    // case-sensitive.
    if (entry == null) entry = jar.getJarEntry("meta-inf/module.xml");
    if (entry == null) throw new ModuleException("Module missing META-INF/module.xml: " + file);
    try
    {
      m.readXml(XParser.make(new BufferedInputStream(entry.getInputStream())).parse());
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Cannot parse XML: " + file, e);
      throw new ModuleException("Cannot parse XML: " + file, e);
    }

    // modules created after postInit() are initialized right away
    if (postInit)
    {
      m.init(() -> bmodule(m.moduleName));
      m.checkLicensed();
    }

    return m;
  }

  /**
   * Walk the given modules list of dependencies, resolving
   * them to another module, lazily loading from jar files
   * as necessary.
   */
  private void resolve(NModule m, Map<String, NModule> map)
    throws ModuleException
  {
    if (m.depends == null) return;
    for (int i = 0; i < m.depends.length; ++i)
    {
      Dependency dep = m.depends[i];
      if (dep == null) continue;
      // Dependencies that are already resolved, for example by updateReloadedModule, are kept as
      // they are.
      if (dep.resolution != null) continue;

      // load the dep to resolve the dependency
      if (log.isLoggable(Level.FINE))
        log.fine("Resolve: " + m + " -> " + dep);
      try
      {
        if (map.containsKey(dep.modulePartName))
        {
          dep.resolution = map.get(dep.modulePartName);
        }
        else
        {
          // This goes through the cache and the privileged block, so a dependency that is already
          // registered is reused instead of loaded again.
          dep.resolution = loadDependency(dep.modulePartName, map);
        }

        // double check depends
        dep.resolution.checkBajaVersion(dep.bajaVersion);
        dep.resolution.checkVendor(dep.vendor, dep.vendorVersion);
      }
      catch (LicenseDatabaseException e)
      {
        // For license failures, only the message is kept and the cause is dropped.
        throw new ModuleException("Cannot resolve dependency " + dep + " for " + m + ": " + e.getMessage());
      }
      catch (Exception e)
      {
        throw new ModuleException("Cannot resolve dependency " + dep + " for " + m, e);
      }
    }
  }

  /**
   * Allows Nre to synthesize a module from registry
   * information rather than read it from a jar.
   */
  public NModule synthesizeModule(NModuleInfo nModuleInfo)
  {
    // information for NModule comes from nModuleInfo
    NModule m              = new NModule();
    m.moduleName           = nModuleInfo.getModuleName();
    m.modulePartName       = nModuleInfo.getModulePartName();
    m.bajaVersion          = nModuleInfo.getBajaVersion();
    m.vendorVersion        = nModuleInfo.getVendorVersion();
    m.description          = nModuleInfo.getDescription();
    m.vendor               = nModuleInfo.getVendor();
    m.preferredSymbol      = nModuleInfo.getModuleName();

    // synthesized module is never a system module
    m.isSystemJar = false;

    m.depends              = new Dependency[0];
    m.typeList             = new String[0];
    m.types                = new HashMap<String, Object>();
    // A synthesized module has no jar file, so there is no moduleFile to close.
    m.moduleFile          = null;
    m.classLoader          = new ModuleClassLoader(m);
    if (postInit)
    {
      m.init(() -> bmodule(m.moduleName));
      m.checkLicensed();
    }
    add(m);

    return m;
  }

  /**
   * This synthesizes a type within an existing module.
   * This includes a Type, Slots (Methods), BTypeSpec, instance of Class (via
   * ModuleClassLoader) and BInfo
   */
  public void synthesizeType(BTypeSpec spec, String typeClassName, TypeInfo base, TypeInfo[] mixins,
                             boolean isFunction, boolean isAction)
  {
    // retrieve all the NModules that match given moduleName, selecting the
    // one with the lowest runtime profile
    NModule[] modules = AccessController.doPrivileged((PrivilegedAction<ModuleManager>) Nre::getModuleManager).loadModuleParts(spec.getModuleName());
    // The part with the lowest runtime profile is chosen to hold the new type.
    if (modules.length == 0) throw new ModuleNotFoundException(spec.getModuleName());
    NModule module = null;
    for (NModule m : modules) if (module == null || module.runtimeProfile.compareTo(m.runtimeProfile) > 0) module = m;

    // compile the synthetic into an array of bytes
    Buffer b = SyntheticCompiler.compile(spec, base, mixins, isFunction, isAction, true);

    assert module != null;

    // add the type to the NModule information about file
    module.typeList = ArrayUtil.addOne(module.typeList, spec.getTypeName());
    module.types.put(spec.getTypeName(), typeClassName);

    // load the class via the NModule's ClassLoader in order to force a Class
    // generation
    try
    {
      // this method will trigger Class generation on the NModule's ClassLoader
      module.getClassLoader().loadAutoClass(typeClassName, b);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new BajaRuntimeException(cnfe);
    }
  }

  /**
   * Add the given module.
   */
  private synchronized void add(NModule m)
  {
    if (log.isLoggable(Level.FINE))
      log.fine("Loaded: " + m);

    moduleMapByModulePartName.put(m.modulePartName, m);
    Map<RuntimeProfile, NModule> all = moduleMapByModuleName.get(m.moduleName);
    // The inner map is created the first time a module name is seen. The latest part for a given
    // profile replaces any earlier one.
    if (all == null) moduleMapByModuleName.put(m.moduleName, all = new HashMap<RuntimeProfile, NModule>());
    all.put(m.runtimeProfile, m);
  }

  private NModule getNModule(ModuleInfo info)
  {
    return getNModule(info.getModuleName(), info.getRuntimeProfile());
  }

  private NModule getNModule(String moduleName, RuntimeProfile rt)
  {
    Map<RuntimeProfile, NModule> all = moduleMapByModuleName.get(moduleName);
    return (all == null) ? null : all.get(rt);
  }

  /**
   * Force init of all system modules.
   */
  public void initSystemJars()
  {
    for (NModule m : getModules())
      if (m.isSystemJar()) m.init(() -> bmodule(m.moduleName));
  }

  /**
   * Force init of all NModules in this vm and register the spy page.
   */
  public void postInit()
  {
    Nre.spySysManagers.add("moduleManager", new Page());

    // The flag is set before the loop, so a module created while the loop runs initializes itself
    // in makeModule and is also initialized by this loop if it is already in the snapshot.
    postInit = true;
    for (NModule m : getModules())
    {
      m.init(() -> bmodule(m.moduleName));
      if (!"baja".equals(m.moduleName))
      {
        // the "baja" module is not license checked
        m.checkLicensed();
      }
    }
  }

  private BModule bmodule(String moduleName)
  {
    BModule bmodule = bModuleByModuleName.get(moduleName);
    // BModule instances are created lazily and shared by every runtime profile of a module name.
    // Any name, including one from a spy URL, adds an entry to the cache.
    if (bmodule == null) bModuleByModuleName.put(moduleName, bmodule = new BModule());
    return bmodule;
  }

/////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////

  /**
   * Cache of loaded module instances (for fast lookup).
   */
  private final NModule baja;
  private final Map<String, NModule> moduleMapByModulePartName = new HashMap<String, NModule>();
  private final Map<String, Map<RuntimeProfile, NModule>> moduleMapByModuleName = new HashMap<String, Map<RuntimeProfile, NModule>>();

  /**
   * Cache of internal BModule instances.
   */
  private final Map<String, BModule> bModuleByModuleName = new HashMap<String, BModule>();

  /**
   * Cache of loaded module names.
   */
  private final Set<String> loadedModuleNames = new HashSet<String>();

  /**
   * Logging.
   */
  public static final Logger log = Logger.getLogger("sys.module");

  /**
   * Models a spy page to show loaded modules.
   */
  public class Page extends SpyDir
  {
    @Override
    public Spy find(String name)
    {
      return new ObjectSpy(bmodule(name));
    }

    @Override
    public void write(SpyWriter out)
      throws Exception
    {
      NModule[] modules = getModules();

      out.startTable(true);
      out.thTitle("Module");
      out.thTitle("Vendor");
      out.thTitle("Version");
      out.thTitle("Description");
      out.thTitle("Release Date");

      // The two sorts are stable, so sorting by runtime profile first and then by module name
      // gives rows ordered by name, with profiles in order within each name.
      Arrays.asList(modules)
              .stream()
              .sorted((m1, m2) -> m1.getRuntimeProfile().compareTo(m2.getRuntimeProfile()))
              .sorted((m1, m2) -> m1.getModuleName().compareTo(m2.getModuleName()))
              .forEach((m) -> out.tr(
                "<a href='" + m.getModuleName() + "'>" + m.getModuleName() + "-" + m.getRuntimeProfile().toString() + "</a>",
                m.getVendor(),
                m.getVendorVersion(),
                m.getDescription(),
                // show the release date as a date string
                m.getReleaseDate().map(d -> BAbsTime.make(d.longValue()).toDateString(null)).orElse("Unreleased")
              ));

      out.endTable();
    }
  }
}
