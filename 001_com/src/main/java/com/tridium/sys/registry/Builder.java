/*
 * Builds the type registry from installed module files and keeps the live registry tables (reg.db)
 * current as modules are added, changed, loaded, unloaded or reloaded. A full rebuild reads each
 * module file's manifest into ModuleBuild and TypeBuild records and gives modules and types ids.
 * It then resolves super types, interfaces, is-lists, adapters and agent targets, and writes a
 * checksum file and a database file. syncFiles, loadModule and unloadModule instead patch reg.db
 * while holding one static monitor; a Builder seeded from the existing tables lets new types
 * resolve against types already registered. The passes run in a fixed order because is-lists read
 * the super types and interfaces the first pass fills, and agent arrays read the lists
 * agentToTarget fills.
 */
package com.tridium.sys.registry;

import com.tridium.sys.DefaultBootEnv;
import com.tridium.sys.Nre;
import com.tridium.sys.module.DefaultModulesFileManager;
import com.tridium.sys.module.ManagedModuleFile;
import com.tridium.sys.module.ModuleManager;
import com.tridium.util.ArrayUtil;
import com.tridium.util.MapUtil;
import com.tridium.util.jar.ModuleEntry;
import com.tridium.util.jar.ModuleFile;

import java.io.File;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.file.BajaFileUtil;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.IntHashMap;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.DependencyInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;

/**
 * Builder configures the registry based on installed modules.
 */
class Builder
{

  ////////////////////////////////////////////////////////////////
  // Public
  ////////////////////////////////////////////////////////////////

  /**
   * Package private entry point to build the registry from scratch.
   */
  static int rebuild(NRegistry reg)
    throws Exception

  {
    // Deletes the whole registry directory first; write later recreates it with mkdirs before the
    // checksum and database files go back in.
    clean(reg);

    // Holds one build per accepted module file; files whose runtime profile this runtime does not
    // support, and second files for an already-seen module name and profile, are dropped inside
    // load.
    ModuleBuild[] bmods = load();

    Builder builder = new Builder();
    // A full rebuild starts module ids at 0 and seeds nothing from reg.db, so nextTypeId stays 0
    // and types get ids 0, 1, 2… in the order they were read.
    builder.init(bmods, 0);
    // The order of these calls matters: resolveIsTypes walks the superType and interfaces links
    // set here, and agentize looks up targets in the spec maps that init filled.
    builder.resolveSuperAndInterfaces();
    builder.resolveIsTypes();
    builder.resolveAdapters();
    builder.agentize();
    builder.write(reg);

    // Counts every type whose manifest entry was read; a type whose super type, interfaces or
    // agents failed to resolve is still counted, because the resolve passes only log those
    // failures.
    return builder.typeBuilds.size();
  }

  static DefaultModulesFileManager fileManager()
  {
    // Only a local DefaultBootEnv exposes a modules file manager, so every caller (load,
    // syncFiles, loadModule) throws here under any other boot env.
    if (!(Nre.bootEnv instanceof DefaultBootEnv))
      throw new IllegalStateException("Can't call syncFiles on a remote boot env");

    return (DefaultModulesFileManager)((DefaultBootEnv)Nre.bootEnv).getModulesFileManager();
  }

  /**
   * Check if any files changed and update the registry accordingly.
   */
  static void syncFiles(NRegistry reg)
  {
    // The same monitor guards loadModule and unloadModule, so the read-modify-replace of reg.db
    // tables and the update of LOADED_FILES never interleave between these paths.
    synchronized (REG_MONITOR)
    {
      // bmods holds newly read modules by part name; dependencyBmods maps a dependency's part name
      // to the new modules that declare it, which lets checkDependencies walk from a failed
      // dependency to every module that needs it; reload maps a module name to the profiles whose
      // build time changed.
      Map<String, ModuleBuild> bmods = new HashMap<>();
      Map<String, List<ModuleBuild>> dependencyBmods = new HashMap<>();
      Map<String, Set<RuntimeProfile>> reload = new HashMap<>();

      Builder builder = new Builder();

      DefaultModulesFileManager fileManager = fileManager();

      // The manager is refreshed before init(true) takes the file set, and that set becomes
      // LOADED_FILES, the baseline for the next comparison.
      fileManager.update(true);
      DefaultModulesFileManager.ModuleFileSet files = fileManager.init(true);
      try
      {
        // Compares against the file set recorded by the last load or sync; only added and updated
        // files are looked at below, so removed files change nothing here.
        MapUtil.ComparisonResults results = fileManager.compareModuleFiles(LOADED_FILES);

        // Added and updated files go through one loop: whether a file is new is decided by the
        // registry lookup below, not by which list it came from.
        Set<ManagedModuleFile> modifications = new HashSet<>(results.added);
        modifications.addAll(results.updated);

        for (ManagedModuleFile file : modifications)
        {
          // Three cases follow: a part name not registered is read as a new module, a registered
          // reloadable part is checked for a new build time, and a registered part that is not
          // reloadable is ignored.
          NModuleInfo minfo = reg.db.minfoByModulePartName.get(file.getModulePartName());

          // A part not yet registered is read as a new module; when another part already provides
          // the same module name and profile, the conflict is logged and the part is skipped.
          if (minfo == null)
          {
            if (reg.db.moduleMapByModuleName.containsKey(file.getModuleName()) &&
                reg.db.moduleMapByModuleName.get(file.getModuleName()).containsKey(file.getRuntimeProfile()))
            {
              NModuleInfo duplicate = reg.db.moduleMapByModuleName.get(file.getModuleName()).get(file.getRuntimeProfile());
              LOGGER.log(Level.SEVERE, String.format("%s not registered, %s already provides module %s, profile %s", file.getModulePartName(), duplicate.modulePartName, file.getModuleName(), file.getRuntimeProfile()));
              continue;
            }

            try
            {
              // Dependencies are read (loadDependencies true) because each declared dependency is
              // indexed into dependencyBmods right after.
              ModuleBuild bmod = readModule(file, true);

              // readModule gives null when the file's runtime profile is not supported here; such
              // a file is skipped without a log message.
              if (bmod != null)
              {
                bmods.put(bmod.info.modulePartName, bmod);

                for (DependencyInfo dep : bmod.info.depends)
                {
                  List<ModuleBuild> list = dependencyBmods.get(dep.getModulePartName());
                  if (list == null) dependencyBmods.put(dep.getModulePartName(), list = new ArrayList<>());
                  list.add(bmod);
                }
              }
            }
            catch (Throwable e)
            {
              LOGGER.log(Level.SEVERE, String.format("Cannot read module %s", file.getFileName()), e);
            }
          }
          else if (minfo.isReloadable())
          {
            try
            {
              ModuleBuild bmod = readModule(file, true);

              // Only a different build time schedules a reload, so a file the manager reports as
              // updated but that has the same build time as the registered module is left alone.
              if (bmod.info.getBuildTime() != minfo.getBuildTime())
              {
                Set<RuntimeProfile> set = reload.get(bmod.info.moduleName);
                if (set == null) reload.put(bmod.info.moduleName, set = new HashSet<>());
                set.add(bmod.info.runtimeProfile);
              }
            }
            catch (Throwable e)
            {
              LOGGER.log(Level.SEVERE, String.format("Cannot read module %s", file.getFileName()), e);
            }
          }
        }

        // With nothing to add or reload, the new file set is still recorded so the same changes
        // are not reported again on the next sync.
        if (bmods.isEmpty() && reload.isEmpty())
        {
          // If no modules to load or reload, that is fine
          LOADED_FILES = files;
          return;
        }

        // Reload any necessary modules
        for (String moduleName : reload.keySet())
        {
          // The try wraps the whole profile loop, so a failure on one profile skips that module's
          // remaining profiles while other modules still reload.
          try
          {
            for (RuntimeProfile rp : reload.get(moduleName))
            {
              if (LOGGER.isLoggable(Level.FINE))
              {
                LOGGER.fine("Reload module " + moduleName + "-" + rp);
              }
              // reloadModule unloads and loads the module again and unloads the classes of modules
              // that depend on it.
              reloadModule(reg, moduleName, rp);
            }
          }
          catch (Throwable e)
          {
            LOGGER.log(Level.SEVERE, "Cannot reload module " + moduleName, e);
          }
        }

        // check new, modified dependencies
        for (String partName : dependencyBmods.keySet())
        {
          // Removes from bmods every new module whose declared dependency is absent, has an
          // unsupported profile or too low a vendor version, and repeats for modules that depended
          // on a removed one.
          checkDependencies(partName, reg, dependencyBmods, bmods);
        }

        // The builder starts from copies of the current tables, so new types resolve against
        // registered ones and new module ids start after the registered module count.
        builder.init(bmods.values().toArray(new ModuleBuild[bmods.size()]), reg);

        builder.resolveSuperAndInterfaces();
        builder.resolveIsTypes();
        builder.resolveAdapters();
        builder.agentize();

        // sortModules returns only the newly read modules; they are appended to the registered
        // ones and the combined array is then put in part-name order.
        NModuleInfo[] newMinfos = builder.sortModules();
        NModuleInfo[] minfos = ArrayUtil.add(reg.db.modules, newMinfos);
        String[] keys = new String[minfos.length];
        // keys is filled in the same index order as minfos so the two arrays can be sorted
        // together by part name.
        for (int i = 0; i < minfos.length; i++) keys[i] = minfos[i].getModulePartName();

        SortUtil.sort(keys, minfos);

        // Built from typesByClass, which init filled with every registered type plus new ones; a
        // new type whose class name was already taken is not in typesByClass and so gets no entry
        // here.
        Map<String, NTypeInfo> typesBySpec = new HashMap<>();
        for (NTypeInfo t : builder.typesByClass.values())
          typesBySpec.put(t.typeSpec.toString(), t);

        // Registered adapters keep their positions and the new ones follow; resolveAdapters has
        // already dropped new adapters whose from or to spec did not resolve.
        NAdapterInfo[] adapters = new NAdapterInfo[reg.db.adapters.length + builder.adapterBuilds.size()];
        System.arraycopy(reg.db.adapters, 0, adapters, 0, reg.db.adapters.length);
        for (int i = 0; i < builder.adapterBuilds.size(); i++)
          adapters[i + reg.db.adapters.length] = builder.adapterBuilds.get(i).info;

        // these arrays can be a superset
        String[] ordSchemes = builder.sortOrdSchemes();
        // Both key lists are sorted alphabetically and include the entries seeded from reg.db, not
        // only those of the new modules.
        String[] fileExts = builder.sortFileExts();

        // Fresh maps are filled and assigned at the end, so the live maps in reg.db are replaced
        // rather than edited while the new modules are merged in.
        Map<String, NModuleInfo> partNameMap = new HashMap<>();
        partNameMap.putAll(reg.db.minfoByModulePartName);
        Map<String, Map<RuntimeProfile, NModuleInfo>> nameMap = new HashMap<>();
        nameMap.putAll(reg.db.moduleMapByModuleName);

        // Each new module is indexed twice: by part name, and by module name then runtime profile.
        for (NModuleInfo i : newMinfos)
        {
          partNameMap.put(i.getModulePartName(), i);
          Map<RuntimeProfile, NModuleInfo> m = nameMap.get(i.moduleName);
          if (m == null) nameMap.put(i.moduleName, m = new HashMap<>());
          m.put(i.runtimeProfile, i);
        }

        // add in agents in new modules
        for (ModuleBuild mb: builder.moduleBuilds)
        {
          // agentToTarget gathers here the agents of new modules that target already-registered
          // types; they are appended to that target's agents array. Agents targeting new types
          // were set by agentsToArray instead.
          for (String targetSpec: mb.agentTypesByTargetSpec.keySet())
          {
            NTypeInfo targetType = typesBySpec.get(targetSpec);
            NTypeInfo.NAgentOnInfo[] newAgents = mb.agentTypesByTargetSpec.get(targetSpec);

            NTypeInfo.NAgentOnInfo[] agents = targetType.agents;

            targetType.agents = ArrayUtil.add(agents, newAgents);
          }
        }

        // update database
        reg.db.modules = minfos;
        // types holds every registered type plus every new type whose class name was not a
        // duplicate, since it comes from typesByClass.
        reg.db.minfoByModulePartName = partNameMap;
        reg.db.moduleMapByModuleName = nameMap;
        reg.db.types = builder.typesByClass.values().toArray(new NTypeInfo[builder.typesByClass.size()]);
        reg.db.typesBySpec = typesBySpec;
        reg.db.defs = builder.defs;
        reg.db.fileExts = fileExts;
        reg.db.typesByFileExt = builder.typesByFileExt;
        reg.db.ordSchemes = ordSchemes;
        reg.db.lexicons = builder.lexicons;
        reg.db.typesByOrdScheme = builder.typesByOrdScheme;
        reg.db.adapters = adapters;
      }
      finally
      {
        // Cached manifests are cleared whether or not the sync threw.
        fileManager.clearCachedManifests();
      }
      // Reached only when the try block completes without throwing, so a failed sync keeps the
      // earlier file set as the baseline for the next comparison.
      LOADED_FILES = files;
    }
  }

  /**
   * Modules whose name ends with "Test" are exempt from the dependency checks.
   */
  private static boolean shouldCheckDependencies(ModuleInfo info)
  {
    return !info.getModuleName().endsWith("Test");
  }

  /**
   * partName is a dependency; every pending module that declares it is checked against the
   * dependency's info, taken from pendingModules first and from the registry otherwise. A module
   * that fails is removed and the check recurses on its own part name. For example, if A is
   * missing, B depends on A and C depends on B, checking A removes B and the recursive call on B
   * removes C.
   */
  private static void checkDependencies(String partName, NRegistry reg, Map<String, List<ModuleBuild>> dependencyBmods, Map<String, ModuleBuild> pendingModules)
  {
    List<ModuleBuild> bmodList = dependencyBmods.get(partName);

    // No pending module declares this part, so there is nothing to check.
    if (bmodList == null) return;

    ModuleBuild pending = pendingModules.get(partName);

    // null when the dependency is neither pending nor registered
    NModuleInfo info = (pending == null) ? reg.db.minfoByModulePartName.get(partName) : pending.info;

    for (ModuleBuild bmod : bmodList)
    {
      // test modules stop the dependency check
      if (!shouldCheckDependencies(bmod.info)) return;

      // The part name of the pending module that declares the dependency; it is the key removed
      // from pendingModules on failure and the key passed to the recursive call.
      String depName = bmod.info.getModulePartName();

      // no longer have the modified module!
      if (!pendingModules.containsKey(depName)) continue;

      for (DependencyInfo dep : bmod.info.depends)
      {
        if (dep.getModulePartName().equals(partName))
        {
          // A dependency fails if it was not found, if its runtime profile does not support the
          // dependent's profile, or if the dependency states a vendor version that compares
          // greater than the found module's version.
          if (info == null || !info.runtimeProfile.supportsDependency(bmod.info.runtimeProfile) ||
              (dep.getVendorVersion() != null && info.getVendorVersion().compareTo(dep.getVendorVersion())<0))
          {
            // remove returns null when another path already removed this module, which keeps the
            // recursion from running twice for one module and ends cycles.
            ModuleBuild removed = pendingModules.remove(depName);

            if (removed != null)
            {
              LOGGER.log(Level.SEVERE, "Cannot load module "+ depName + ", dependency failed: " + dep);

              checkDependencies(depName, reg, dependencyBmods, pendingModules);
            }
          }
          // Only the first entry naming partName is checked; any later entry for the same part in
          // that module's list is not looked at.
          break;
        }
      }
    }
  }

  /**
   * Loads a single module into the running registry.
   */
  static void loadModule(NRegistry reg, ModuleInfo info) throws ModuleNotFoundException
  {
    String moduleName = info.getModuleName();
    String partName = info.getModulePartName();

    synchronized (REG_MONITOR)
    {
      Map<String, ModuleBuild> pendingModules = new HashMap<>();
      Map<String, List<ModuleBuild>> pendingDependentModuleMap = new HashMap<>();

      // The module file is found by part name in the manager's file set; the name/profile
      // duplicate test below reads its runtime profile.
      ManagedModuleFile managedModuleFile = fileManager().init(false).getByModulePartName(partName);

      NModuleInfo existing = reg.db.minfoByModulePartName.get(partName);

      NModuleInfo loaded = null;

      // Work goes ahead for a part not yet registered, one that is not autoload, or one that is
      // reloadable; otherwise nothing is read, loaded stays null and the rebuild below runs with
      // no pending modules.
      if (existing == null || !existing.isAutoload() || existing.isReloadable())
      {
        // During a reload, doReloadModule has already run unloadModule, which removed this
        // name/profile entry, so this duplicate test does not reject the module being reloaded.
        if (reg.db.moduleMapByModuleName.containsKey(moduleName) &&
            reg.db.moduleMapByModuleName.get(moduleName).containsKey(managedModuleFile.getRuntimeProfile()))
        {
          NModuleInfo duplicate = reg.db.moduleMapByModuleName.get(moduleName).get(managedModuleFile.getRuntimeProfile());
          LOGGER.log(Level.SEVERE, String.format("%s not registered, %s already provides module %s, profile %s", managedModuleFile.getModulePartName(), duplicate.modulePartName, moduleName, managedModuleFile.getRuntimeProfile()));
        }
        else
        {
          try
          {
            // The third argument forces types, defs and lexicons to be read even when the module
            // is not autoload and not reloadable.
            ModuleBuild bmod = readModule(managedModuleFile, true, true);

            pendingModules.put(bmod.info.modulePartName, bmod);
            loaded = bmod.info;

            for (DependencyInfo dep : bmod.info.depends)
            {
              List<ModuleBuild> list = pendingDependentModuleMap.get(dep.getModulePartName());
              if (list == null) pendingDependentModuleMap.put(dep.getModulePartName(), list = new ArrayList<>());
              list.add(bmod);
            }
          }
          catch (Throwable e)
          {
            LOGGER.log(Level.SEVERE, "Cannot read module " + managedModuleFile.getFileName(), e);
          }
        }
      }

      // check new, modified dependencies
      pendingDependentModuleMap.keySet().forEach(partName1 -> checkDependencies(partName1, reg, pendingDependentModuleMap, pendingModules));

      Builder builder = new Builder();

      // Seeded from reg.db like syncFiles, so any new type ids continue after the registered ones.
      builder.init(pendingModules.values().toArray(new ModuleBuild[pendingModules.size()]), reg);

      builder.resolveSuperAndInterfaces();
      builder.resolveIsTypes();
      builder.resolveAdapters();
      builder.agentize();

      // Every registered module except the one with this part name, plus the newly read info when
      // there is one, sorted by part name, so a reloaded part replaces its old entry.
      List<NModuleInfo> minfos = reg.db.minfoByModulePartName.entrySet().stream().filter(e -> !partName.equals(e.getKey())).map(Map.Entry::getValue).collect(Collectors.toList());
      if (loaded != null) minfos.add(loaded);
      minfos.sort((o1, o2) -> o1.modulePartName.compareTo(o2.modulePartName));
      NModuleInfo[] newMinfos = minfos.toArray(new NModuleInfo[minfos.size()]);

      Map<String, NTypeInfo> typesBySpec = new HashMap<>();
      builder.typesByClass.values().forEach(t -> typesBySpec.put(t.typeSpec.toString(), t));

      // Registered adapters keep their order and the new module's resolved adapters are appended
      // after them.
      NAdapterInfo[] adapters = new NAdapterInfo[reg.db.adapters.length + builder.adapterBuilds.size()];
      System.arraycopy(reg.db.adapters, 0, adapters, 0, reg.db.adapters.length);
      for (int i = 0; i < builder.adapterBuilds.size(); i++)
        adapters[i + reg.db.adapters.length] = builder.adapterBuilds.get(i).info;

      // these arrays can be a superset
      String[] ordSchemes = builder.sortOrdSchemes();
      String[] fileExts = builder.sortFileExts();

      Map<String, NModuleInfo> partNameMap = new HashMap<>();
      partNameMap.putAll(reg.db.minfoByModulePartName);
      Map<String, Map<RuntimeProfile, NModuleInfo>> nameMap = new HashMap<>();
      nameMap.putAll(reg.db.moduleMapByModuleName);

      // Only a module that was actually read is indexed; if reading failed, the maps are copied
      // unchanged.
      if (loaded != null)
      {
        partNameMap.put(loaded.modulePartName, loaded);
        Map<RuntimeProfile, NModuleInfo> m = nameMap.get(loaded.moduleName);
        if (m == null) nameMap.put(loaded.moduleName, m = new HashMap<>());
        m.put(loaded.runtimeProfile, loaded);
      }

      // add in agents in new modules
      for (ModuleBuild mb: builder.moduleBuilds)
      {
        // Agents from the new module that target already-registered types are appended to those
        // types' agents arrays, as in syncFiles.
        for (String targetSpec: mb.agentTypesByTargetSpec.keySet())
        {
          NTypeInfo targetType = typesBySpec.get(targetSpec);
          NTypeInfo.NAgentOnInfo[] newAgents = mb.agentTypesByTargetSpec.get(targetSpec);
          targetType.agents = ArrayUtil.add(targetType.agents, newAgents);
        }
      }

      // update database
      reg.db.modules = newMinfos;
      reg.db.minfoByModulePartName = partNameMap;
      reg.db.moduleMapByModuleName = nameMap;
      reg.db.types = builder.typesByClass.values().toArray(new NTypeInfo[builder.typesByClass.size()]);
      reg.db.typesBySpec = typesBySpec;
      reg.db.defs = builder.defs;
      reg.db.fileExts = fileExts;
      reg.db.typesByFileExt = builder.typesByFileExt;
      reg.db.ordSchemes = ordSchemes;
      reg.db.lexicons = builder.lexicons;
      reg.db.typesByOrdScheme = builder.typesByOrdScheme;
      reg.db.adapters = adapters;

      // Notify the module manager of the loaded module
      if (loaded != null) ((ModuleManager)AccessController.doPrivileged((PrivilegedAction<ModuleManager>)Nre::getModuleManager)).loadModule(loaded.moduleName, loaded.runtimeProfile);
    }
  }

  /**
   * Removes one module part's types, file-extension and ord-scheme mappings, lexicons and adapters
   * from reg.db and asks the module manager to drop its types and the module. Throws if the part
   * is not registered, or if it is autoload and not reloadable.
   */
  static void unloadModule(NRegistry reg, ModuleInfo info) throws Exception
  {
    String moduleName = info.getModuleName();
    String modulePartName = info.getModulePartName();
    RuntimeProfile runtimeProfile = info.getRuntimeProfile();

    if (!reg.db.minfoByModulePartName.containsKey(modulePartName))
      throw new Exception("Module not loaded.");

    NModuleInfo moduleInfo = reg.db.minfoByModulePartName.get(modulePartName);

    // Same rule loadModule applies: an autoload module can only be unloaded when it is also
    // reloadable.
    if ( moduleInfo.isAutoload() && ! moduleInfo.isReloadable() )
      throw new Exception("Module must not be autoload or must be reloadable");

    synchronized (REG_MONITOR)
    {
      // types by spec; unloaded types are removed from it in place
      Map<String, NTypeInfo> typesBySpec = reg.db.typesBySpec;

      // request removal of module types, remove unloaded pointers from registry
      ((ModuleManager)AccessController.doPrivileged((PrivilegedAction<ModuleManager>)Nre::getModuleManager)).unloadModuleTypes(modulePartName);

      // find remaining
      List<NTypeInfo> remaining = new ArrayList<>();
      // Each registry type is compared by equals with the module's own type list; a match is
      // dropped from the new types array and from the live spec map.
      TypeInfo[] unloadedTypes = moduleInfo.getTypes();
      for (NTypeInfo type : reg.db.types)
      {
        boolean unloaded = false;
        for (TypeInfo t : unloadedTypes)
        {
          if (type.equals(t))
          {
            unloaded = true;
            // typesBySpec is the live reg.db map, so this removal takes effect right away rather
            // than when the fields are assigned below.
            typesBySpec.remove(type.getTypeSpec().toString());
            break;
          }
        }

        if (unloaded == false)
          remaining.add(type);
      }
      NTypeInfo[] types = remaining.toArray(new NTypeInfo[remaining.size()]);

      // remove unloaded types from the file ext and ord scheme maps
      Map<String, String[]> defs = reg.db.defs;
      Map<String, NTypeInfo> typesByFileExt = reg.db.typesByFileExt;
      List<String> remainingFileExt = new ArrayList<>();
      Map<String, NTypeInfo> typesByOrdScheme = reg.db.typesByOrdScheme;
      List<String> remainingOrdScheme = new ArrayList<>();

      // The modules array is reassigned unchanged; the module leaves only the part-name and
      // name/profile maps further down.
      NModuleInfo[] modules = reg.db.modules;

      // File extensions are removed by the owning type's module name and runtime profile, not by
      // identity with the unloaded types, and the remaining keys keep their earlier order.
      for (String key : reg.db.fileExts)
      {
        NTypeInfo type = reg.db.typesByFileExt.get(key);
        if (type != null && type.getModuleName().equals(moduleName) &&
            type.getRuntimeProfile().equals(runtimeProfile))
        {
          typesByFileExt.remove(key);
        }
        else
        {
          remainingFileExt.add(key);
        }
      }

      for (String key : reg.db.ordSchemes)
      {
        NTypeInfo type = typesByOrdScheme.get(key);
        if (type != null && type.getModuleName().equals(moduleName) &&
            type.getRuntimeProfile().equals(runtimeProfile))
        {
          typesByOrdScheme.remove(key);
        }
        else
        {
          remainingOrdScheme.add(key);
        }
      }

      // Lexicons are kept unless both the module name and the container runtime profile match the
      // module being unloaded.
      Map<String, NLexiconInfo> lexicons = new HashMap<>();
      for (Map.Entry<String, NLexiconInfo> entry : reg.db.lexicons.entrySet())
      {
        String key = entry.getKey();
        NLexiconInfo lexicon = entry.getValue();

        if (!lexicon.getModuleName().equals(moduleName) ||
            !lexicon.getContainerRuntimeProfile().equals(runtimeProfile))
        {
          lexicons.put(key, lexicon);
        }
      }

      // Drops only adapters whose own type belongs to the unloaded module; adapters from other
      // modules whose from or to types belong to it are kept.
      NAdapterInfo[] adapters = Arrays.stream(reg.db.adapters).filter(
        adapter -> {
          NTypeInfo type = adapter.type;
          return !type.getModuleName().equals(moduleName) ||
                 !type.getRuntimeProfile().equals(runtimeProfile);
        }
      ).toArray(NAdapterInfo[]::new);

      String[] fileExts = remainingFileExt.toArray(new String[remainingFileExt.size()]);
      String[] ordSchemes = remainingOrdScheme.toArray(new String[remainingOrdScheme.size()]);

      // update database
      reg.db.modules = modules;
      reg.db.types = types;
      reg.db.typesBySpec = typesBySpec;
      reg.db.defs = defs;
      reg.db.fileExts = fileExts;
      reg.db.typesByFileExt = typesByFileExt;
      reg.db.ordSchemes = ordSchemes;
      reg.db.typesByOrdScheme = typesByOrdScheme;
      reg.db.lexicons = lexicons;
      reg.db.adapters = adapters;

      // remove from partName/module maps
      Map<RuntimeProfile, NModuleInfo> profileMap = reg.db.moduleMapByModuleName.get(moduleName);
      // The profile entry is removed, and the whole module-name entry goes once no profile is
      // left.
      if (profileMap != null)
      {
        profileMap.remove(info.getRuntimeProfile());
        if (profileMap.isEmpty()) reg.db.moduleMapByModuleName.remove(moduleName);
      }
      // After this the part is no longer registered, which is what loadModule's duplicate test and
      // part-name lookup look at.
      reg.db.minfoByModulePartName.remove(modulePartName);

      // Remove the previous types from the module info
      moduleInfo.types = NTypeInfo.noTypes;

      // Request removal of module from Baja Module Manager
      ((ModuleManager)AccessController.doPrivileged((PrivilegedAction<ModuleManager>)Nre::getModuleManager)).unloadModule(info);
    }
  }

  /**
   * Reloads a module and unloads the classes of the modules that depend on it. The first name from
   * the dependency sort is used as the reload root and the rest as its dependents.
   */
  static void reloadModule(NRegistry reg, String moduleName, RuntimeProfile rp) throws Exception
  {
    List<String> depends = TopologicalSort.getSortedDependents(reg.getModule(moduleName, rp));
    String[] depNames = depends.toArray(new String[depends.size()]);

    // The root is looked up through the system registry from its dependency name, not through reg.
    ModuleInfo reloadRoot = Sys.getRegistry().moduleForDependency(depNames[0]);
    doReloadModule(reg, reloadRoot);

    ModuleManager mm = AccessController.doPrivileged((PrivilegedAction<ModuleManager>)Nre::getModuleManager);
    // Starts at 1 to skip the root, which doReloadModule has already unloaded and loaded again.
    for (int i=1; i<depNames.length; i++)
    {
      ModuleInfo mi = Sys.getRegistry().moduleForDependency(depNames[i]);
      mm.unloadModuleClasses(mi);
    }

    // Runs after the dependents' classes have been unloaded.
    mm.updateReloadedModule(reloadRoot);
  }

  /**
   * Unloads and loads the module again; at least one of its profiles must be reloadable.
   */
  static void doReloadModule(NRegistry reg, ModuleInfo moduleInfo) throws Exception
  {
    String moduleName = moduleInfo.getModuleName();
    Map<RuntimeProfile, NModuleInfo> minfoMap = reg.db.moduleMapByModuleName.get(moduleInfo.getModuleName());
    if (minfoMap == null) throw new BajaRuntimeException(String.format("Module %s not loaded", moduleName));

    // Any reloadable profile of the module name lets this go ahead; unloadModule still applies its
    // own autoload/reloadable test to the given part and can throw.
    if (minfoMap.values().stream().filter(m -> m.isReloadable()).findAny().isPresent())
    {
      // Unloading first removes the name/profile entry, so loadModule's duplicate test passes for
      // the same module.
      unloadModule(reg, moduleInfo);
      loadModule(reg, moduleInfo);
    }
    else
    {
      throw new BajaRuntimeException(String.format("Cannot reload module %s", moduleInfo));
    }
  }

  ////////////////////////////////////////////////////////////////
  // Clean
  ////////////////////////////////////////////////////////////////

  private static void clean(NRegistry reg) throws Exception
  {
    // Recursively deletes the registry directory returned by reg.dir().
    BajaFileUtil.delete(reg.dir());
  }

  ////////////////////////////////////////////////////////////////
  // Load
  ////////////////////////////////////////////////////////////////

  private static ModuleBuild[] load() throws Exception
  {
    // Reads every managed module file once; a file that throws is logged and skipped, so one bad
    // module does not stop the rebuild.
    LOGGER.fine("Builder.read");

    // Used only to find a second file that provides an already-seen module name and profile; the
    // first file in the set's iteration order keeps the slot.
    Map<String, Map<RuntimeProfile, ModuleBuild>> modMap = new HashMap<>(); // moduleName -> profile -> build
    List<ModuleBuild> list = new ArrayList<>();

    DefaultModulesFileManager fileManager = fileManager();
    DefaultModulesFileManager.ModuleFileSet files = fileManager.init(true);
    try
    {
      for (ManagedModuleFile file : files)
      {
        try
        {
          // Dependencies are not parsed in a full rebuild, since nothing in the rebuild path reads
          // them.
          ModuleBuild bmod = readModule(file, false);

          if (bmod != null)
          {
            if (!modMap.containsKey(bmod.info.getModuleName()))
              modMap.put(bmod.info.getModuleName(), new HashMap<>());

            // The duplicate is reported with both part names and left out of the returned list.
            if (modMap.get(bmod.info.getModuleName()).containsKey(bmod.info.getRuntimeProfile()))
            {
              ModuleBuild duplicate = modMap.get(bmod.info.getModuleName()).get(bmod.info.getRuntimeProfile());
              LOGGER.severe(String.format("%s not registered, %s already provides module %s, profile %s", bmod.info.getModulePartName(), duplicate.info.getModulePartName(), bmod.info.getModuleName(), bmod.info.getRuntimeProfile()));
              continue;
            }

            modMap.get(bmod.info.getModuleName()).put(bmod.info.getRuntimeProfile(), bmod);
            list.add(bmod);
          }
        }
        catch (Throwable e)
        {
          LOGGER.log(Level.SEVERE, "Cannot read module " + file.getFileName(), e);
        }
      }
    }
    finally {
      fileManager.clearCachedManifests();
    }
    // The file set read here becomes the baseline that syncFiles compares against to find added
    // and updated files.
    LOADED_FILES = files;

    ModuleBuild[] array = new ModuleBuild[list.size()];
    list.toArray(array);
    return array;
  }

  ////////////////////////////////////////////////////////////////
  // Read Module
  ////////////////////////////////////////////////////////////////

  private static ModuleBuild readModule(ManagedModuleFile file, boolean loadDependencies) throws Exception
  {
    return readModule(file, loadDependencies, false);
  }

  /**
   * The manifest comes from the managed file; the jar itself is opened only to probe for a palette
   * entry and a web.xml entry, and is closed before the size and timestamp are read.
   */
  private static ModuleBuild readModule(ManagedModuleFile file, boolean loadDependencies, boolean reload) throws Exception
  {
    File f = file.getFile();
    if (LOGGER.isLoggable(Level.FINE))
      LOGGER.fine("Builder.read \""+f.getName()+"\"...");

    ModuleBuild bmod;
    try (ModuleFile jmod = new ModuleFile(f))
    {
      // init module build
      bmod = readManifest(file, loadDependencies, reload);
      // Null means the runtime profile is not supported; try-with-resources still closes the
      // module file.
      if (bmod == null) return null;

      // scan the moduleFiles
      bmod.info.hasPalette = jmod.getJarEntry("module.palette") != null;
      // A web.xml under either WEB-INF or web-inf marks the module as a war.
      bmod.info.isWar = (jmod.getJarEntry("WEB-INF/web.xml") != null);
      if (!bmod.info.isWar)
        bmod.info.isWar  = (jmod.getJarEntry("web-inf/web.xml") != null);
    }

    // populate snapshot annotation
    bmod.snapshot.size = f.length();
    // Size and last-modified time go into the snapshot that writeChecksum stores, keyed by part
    // name.
    bmod.snapshot.timestamp = f.lastModified();
    return bmod;
  }

  private static ModuleBuild readManifest(ManagedModuleFile file, boolean readDepends, boolean forceReadTypes)
  {
    // Modules for profiles this runtime does not support give null rather than a partial build.
    if (!Nre.supportsProfile(file.getRuntimeProfile()))
      return null;
    ModuleBuild bmod = new ModuleBuild();

    // Module
    bmod.info.moduleName  = file.getModuleName();
    bmod.info.runtimeProfile = file.getRuntimeProfile();
    bmod.info.modulePartName = file.getModulePartName();
    bmod.info.bajaVersion = file.getBajaVersion();
    bmod.info.vendor = file.getVendor();
    bmod.info.vendorVersion = file.getVendorVersion();
    bmod.info.description = file.getDescription();
    bmod.info.buildTime = file.getBuildTime();
    bmod.info.isAutoloadModule = file.isAutoloadModule();
    bmod.info.isReloadableModule = file.isReloadableModule();

    // Checksum snapshot
    bmod.snapshot.name = bmod.info.modulePartName;

    // Manifest
    XElem manifestElem = file.getManifest();

    // Types
    if (bmod.info.isAutoload() || forceReadTypes || bmod.info.isReloadable())
    {
      // Defs
      XElem defs = manifestElem.elem("defs");

      // Reached only for autoload or reloadable modules, or when forceReadTypes is set; other
      // modules are registered with their metadata and dependencies but no defs, lexicons or
      // types.
      if (defs != null)
      {
        // Only child elements named "def" count; repeated names accumulate in document order, e.g.
        // two defs named x with values a then b give x -> [a, b]. A def that throws is logged and
        // skipped.
        for (int i = 0, size = defs.contentSize(); i < size; i++)
        {
          try
          {
            XElem def = defs.elem(i);
            if (!def.name().equals("def")) continue;

            String name = def.get("name");
            String value = def.get("value");

            String[] list = bmod.defs.get(name);
            if (list != null)
              list = ArrayUtil.addOne(list, value);
            else
              list = new String[]{value};

            bmod.defs.put(name, list);
          }
          catch (Exception e)
          {
            LOGGER.log(Level.SEVERE, "Error on def in \"" + bmod.info.moduleName + '"', e);
          }
        }
      }

      // Lexicons
      XElem lexicons = manifestElem.elem("lexicons");

      if (lexicons != null)
      {
        // brand defaults to the empty string when the lexicons element has no brand attribute; it
        // is passed to every lexicon of the module.
        String brand = lexicons.get("brand", "");
        XElem[] lexiconElementList = lexicons.elems("lexicon");
        for (XElem e : lexiconElementList)
        {
          try
          {
            // A later lexicon with the same key replaces an earlier one in this module's map.
            NLexiconInfo lexicon = new NLexiconInfo(e, brand, bmod.info.moduleName, bmod.info.runtimeProfile);
            String key = lexicon.key();
            // Each lexicon takes the module file's last-modified time.
            lexicon.setLastModified(file.getFile().lastModified());
            bmod.lexicons.put(key, lexicon);
          }
          catch (Exception ex)
          {
            LOGGER.log(Level.SEVERE,
                "Error on lexicon in \"" + bmod.info.moduleName + '"', ex);
          }
        }
      }

      // Types
      XElem types = manifestElem.elem("types");

      if (types != null)
      {
        XElem[] elems = types.elems("type");

        // Sized to the element count, then trimmed to the types actually read so it stays paired
        // with typeBuilds.
        bmod.info.types = new NTypeInfo[elems.length];

        for (int i = 0; i < elems.length; i++)
        {
          try
          {
            TypeBuild btype;
            // The module file is opened again for each type; readType reads only class entries
            // from it.
            try (ModuleFile jarFile = new ModuleFile(file.getFile(), false))
            {
              btype = readType(jarFile, bmod, elems[i]);
            }
            // Indexing by typeBuilds.size() rather than i leaves no gap when a type fails, e.g.
            // three elements with the second failing give types [t0, t2] and two builds.
            bmod.info.types[bmod.typeBuilds.size()] = btype.info;
            bmod.typeBuilds.add(btype);
          }
          catch (Throwable e)
          {
            LOGGER.log(Level.SEVERE,
              "Error on type \"" + bmod.info.moduleName + ':' + elems[i].get("name", "???") + '"', e);
          }
        }
        bmod.info.types = Arrays.copyOf(bmod.info.types, bmod.typeBuilds.size());
      }
    }

    // Dependencies
    if (readDepends)
    {
      XElem depends = manifestElem.elem("dependencies");

      // A manifest with no dependencies element gives an empty array, never null, when
      // dependencies are requested.
      if (depends == null)
      {
        bmod.info.depends = new NDependencyInfo[0];
      }
      else
      {
        XElem[] elems = depends.elems("dependency");

        bmod.info.depends = new NDependencyInfo[elems.length];

        for (int i = 0; i < elems.length; i++)
        {
          // Each dependency keeps a link back to the module that declares it.
          bmod.info.depends[i] = new NDependencyInfo(elems[i]);
          ((NDependencyInfo)bmod.info.depends[i]).module = bmod.info;
        }
      }
    }

    return bmod;
  }

  ////////////////////////////////////////////////////////////////
  // Read Type
  ////////////////////////////////////////////////////////////////

  private static TypeBuild readType(ModuleFile jmod, ModuleBuild bmod, XElem elem) throws Exception
  {
    // Reads one manifest type element into a TypeBuild: ord scheme, file extensions, agent and
    // adapter parts, then class modifiers, super class and interfaces from the class file for a
    // .jar or from attributes for a .sjar. The spec and class are then registered in the module's
    // maps, where the first type wins on duplicates.
    String name = elem.get("name");

    // The type spec combines the module name with the type's name attribute.
    TypeBuild btype = new TypeBuild(bmod, BTypeSpec.make(bmod.info.moduleName, name));

    // ordScheme
    String s = elem.get("ordScheme", null);
    // Ord schemes are lowercased; the first type in the module keeps the mapping, though a later
    // type still records the scheme in its own ordScheme field.
    if (s != null)
    {
      btype.ordScheme = s = TextUtil.toLowerCase(s);
      if (bmod.typesByOrdScheme.get(s) != null)
        LOGGER.warning("Multiple types registered for ordScheme \"" + s + '"');
      else
        bmod.typesByOrdScheme.put(s, btype.info);
    }

    // file
    XElem file = elem.elem("file");
    if (file != null) readFile(btype, file);

    // agent
    XElem agent = elem.elem("agent");
    if (agent != null) readAgent(btype, agent);

    // adapter
    XElem adapter = elem.elem("adapter");
    if (adapter != null) readAdapter(btype, adapter);

    // class/super/interfaces
    btype.info.className = elem.get("class");

    // If this is a jar file, then we'll read class/super class/interface names from class file
    if (jmod.getFile().getName().endsWith(".jar"))
    {
      // The class entry path comes from the class name with dots as slashes, e.g. a.b.C becomes
      // a/b/C.class; a '$' in a nested class name is kept.
      ModuleEntry entry = jmod.getJarEntry(btype.info.className.replace('.', '/') + ".class");

      if (entry == null)
      {
        LOGGER.log(Level.SEVERE, "Missing class for \"" + btype + '"');
        // Returning here skips the spec and class registration below, and modifiers, super class
        // and interfaces stay unset, although the caller still adds the build to the module.
        return btype;
      }

      // Modifiers, super class name and interface names come from the class bytes, not from the
      // manifest.
      ClassScanner scanner = new ClassScanner();
      scanner.scan(entry.getInputStream());

      btype.info.modifiers = scanner.modifiers;
      btype.superClass = scanner.superClass;
      btype.interfaceClasses = scanner.interfaces;

      // A class without a Sys.loadType() call is only logged; the type is still registered.
      if (!scanner.hasLoadType)
      {
        LOGGER.log(Level.SEVERE, "Missing Sys.loadType() " + btype);
      }
    }
    else if (jmod.getFile().getName().endsWith(".sjar"))
    {
      // Super class defaults to BComponent's class name when the extends attribute is missing.
      btype.superClass = elem.get("extends", BComponent.class.getName());

      readInterfaces(btype, elem);

      // Default
      btype.info.modifiers = Modifier.PUBLIC;

      // abstract and final attributes are matched case-insensitively and added as Modifier bits on
      // top of PUBLIC.
      if (elem.get("abstract", "false").equalsIgnoreCase("true"))
      {
        btype.info.modifiers |= Modifier.ABSTRACT;
      }

      if (elem.get("final", "false").equalsIgnoreCase("true"))
      {
        btype.info.modifiers |= Modifier.FINAL;
      }
    }
    else
    {
      // Any other file extension throws; readManifest catches it and logs the type as failed.
      throw new IllegalStateException();
    }

    // register type
    NTypeInfo registered = bmod.typesBySpec.get(btype.toString());

    // The first type with a given spec keeps the entry; the later one is only logged.
    if (registered != null)
    {
      // two types registered under the same type spec
      LOGGER.log(Level.SEVERE, "Duplicate typespec " + registered + " & " + btype);
    }
    else
    {
      bmod.typesBySpec.put(btype.toString(), btype.info);
    }

    // Class names are checked separately from specs, so a type can register under one map and be
    // refused by the other.
    registered = bmod.typesByClass.get(btype.info.className);
    if (registered != null)
      LOGGER.log(Level.SEVERE, "Duplicate classes " + registered + " & " + btype);
    else
      bmod.typesByClass.put(btype.info.className, btype.info);

    return btype;
  }

  /**
   * Maps each "ext" child's lowercased name to the type within the module; the first type to claim
   * an extension keeps it, and init later applies the same first-wins rule across modules.
   */
  private static void readFile(TypeBuild btype, XElem elem)
  {
    try
    {
      for (int i = 0, size = elem.contentSize(); i < size; i++)
      {
        XElem ext = elem.elem(i);
        if (!ext.name().equals("ext")) continue;
        String key = TextUtil.toLowerCase(ext.get("name"));
        NTypeInfo dup = btype.moduleBuild.typesByFileExt.get(key);
        if (dup != null)
          LOGGER.warning("Duplicate files for ext \"" + key + "\": " + dup + " & " + btype);
        else
          btype.moduleBuild.typesByFileExt.put(key, btype.info);
      }
    }
    catch (Throwable e)
    {
      LOGGER.log(Level.SEVERE, "Cannot map type as file \"" + btype + '"', e);
    }
  }

  private static void readAgent(TypeBuild btype, XElem elem)
  {
    try
    {
      // agentInfo is created before parsing; if anything throws, both agentInfo and agentsOn are
      // cleared so no half-read agent is kept.
      btype.info.agentInfo = new NAgentInfo(btype.info);

      // Without requiredPermissions the agent gets BPermissions.adminWrite.
      String s = elem.get("requiredPermissions", null);

      if (s != null)
        btype.info.agentInfo.permissions = BPermissions.make(s);
      else
        btype.info.agentInfo.permissions = BPermissions.adminWrite;

      btype.info.agentInfo.appName = elem.get("app", null);

      String def = elem.get("default", null);
      // Only "true" (1) and "false" (2) set defaultPreferrence, matched case-insensitively; any
      // other value or no attribute leaves it as NAgentInfo set it.
      if ("true".equalsIgnoreCase(def))       btype.info.agentInfo.defaultPreferrence = 1;
      else if ("false".equalsIgnoreCase(def)) btype.info.agentInfo.defaultPreferrence = 2;

      for (int i = 0; i < elem.contentSize(); i++)
      {
        XElem on = elem.elem(i);
        if (!on.name().equals("on")) continue;
        // Each "on" child adds a target; a missing type defaults to "baja:Object" and a missing
        // match to the empty string.
        btype.addAgentOn(on.get("type", "baja:Object"), on.get("match", ""));
      }
    }
    catch (XException e)
    {
      LOGGER.log(Level.SEVERE, "Cannot map type as agent \"" + btype + "\": " + e);
      btype.info.agentInfo = null;
      btype.agentsOn = null;
    }
    catch (Throwable e)
    {
      LOGGER.log(Level.SEVERE, "Cannot map type as agent \"" + btype + '"', e);
      btype.info.agentInfo = null;
      btype.agentsOn = null;
    }
  }

  private static void readAdapter(TypeBuild btype, XElem elem)
  {
    try
    {
      // The adapter is added to the module only after both from and to have been read, so if
      // reading either throws it is left out.
      AdapterBuild adapter = new AdapterBuild(btype);
      adapter.fromSpec = elem.get("from");
      adapter.toSpec   = elem.get("to");
      btype.moduleBuild.adapterBuilds.add(adapter);
    }
    catch (XException e)
    {
      LOGGER.log(Level.SEVERE, "Cannot map type as adapter \"" + btype + "\": " + e);
    }
    catch (Throwable e)
    {
      LOGGER.log(Level.SEVERE, "Cannot map type as adapter \"" + btype + '"', e);
    }
  }

  private static void readInterfaces(TypeBuild btype, XElem elem)
  {
    // Used only for .sjar types; without an interfaces element the type gets an empty array.
    XElem interfaces = elem.elem("interfaces");
    if (interfaces != null)
    {
      XElem[] interfaceElems = interfaces.elems("interface");
      String[] interfaceClasses = new String[interfaceElems.length];

      // Each interface element's class attribute is taken as it stands, in document order.
      for (int i = 0; i < interfaceElems.length; i++)
        interfaceClasses[i] = interfaceElems[i].get("class");

      btype.interfaceClasses = interfaceClasses;
    }
    else
    {
      btype.interfaceClasses = new String[0];
    }
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  private Builder()
  {
  }

  /**
   * Copies the registry tables into the builder so new modules merge with registered ones, then
   * sets nextTypeId one past the highest registered type id, e.g. ids up to 41 give 42.
   */
  private void init(ModuleBuild[] builds, NRegistry reg)
  {
    this.typesByFileExt.putAll(reg.db.typesByFileExt);
    this.typesByOrdScheme.putAll(reg.db.typesByOrdScheme);
    this.typesBySpecString.putAll(reg.db.typesBySpec);
    this.defs.putAll(reg.db.defs);
    this.lexicons.putAll(reg.db.lexicons);

    for (int i = 0; i < reg.db.types.length; i++)
    {
      this.typesByClass.put(reg.db.types[i].className, reg.db.types[i]);
      // Ids are taken as the maximum rather than the count, so gaps left by unloaded types never
      // lead to id reuse.
      this.nextTypeId = Math.max(this.nextTypeId, reg.db.types[i].id + 1);
    }

    // New module ids start at the number of registered modules.
    init(builds, reg.db.modules.length);
  }

  /**
   * Gives each module build its id, gives ids to its types and collects the per-module maps into
   * the builder's maps. For ord schemes, file extensions and class names the first entry wins,
   * whether seeded from the registry or from an earlier module; defs are concatenated and later
   * lexicons replace earlier ones.
   */
  private void init(ModuleBuild[] moduleBuilds, int nextModuleId)
  {
    this.moduleBuilds = moduleBuilds;

    // Module ids follow the array order, starting at nextModuleId.
    for (int i = 0; i < moduleBuilds.length; i++)
    {
      ModuleBuild bmod = moduleBuilds[i];

      // minfo mapping
      bmod.info.id = i + nextModuleId;

      // typeBuild mapping
      for (int u = 0; u < bmod.info.types.length; u++)
      {
        // info.types and typeBuilds share indexes, as readManifest keeps them paired.
        NTypeInfo type = bmod.info.types[u];
        TypeBuild btype = bmod.typeBuilds.get(u);
        // Type ids continue after the ids already registered; IsMap keys on this id, so ids must
        // be unique across registered and new types.
        type.id = this.nextTypeId + this.typeBuilds.size();
        // The id above is computed before this add, so size() is the offset: with nextTypeId 42
        // and three new types, they get 42, 43 and 44.
        this.typeBuilds.add(btype);
        // Spec maps take every new type, even one whose class name later turns out to be a
        // duplicate in typesByClass.
        this.typesBySpecString.put(type.typeSpec.toString(), btype.info);
        this.typeBuildsBySpecString.put(type.typeSpec.toString(), btype);
      }

      // ordSchemes
      for (String key : bmod.typesByOrdScheme.keySet())
      {
        // An ord scheme already held by a registered type or an earlier module is kept; the later
        // claim is only logged.
        if (this.typesByOrdScheme.containsKey(key))
          LOGGER.warning("Multiple types registered for ordScheme \"" + key + '"');
        else
          this.typesByOrdScheme.put(key, bmod.typesByOrdScheme.get(key));
      }

      // fileExts
      for (String key : bmod.typesByFileExt.keySet())
      {
        NTypeInfo existing = this.typesByFileExt.get(key);
        NTypeInfo added = bmod.typesByFileExt.get(key);
        if (existing != null)
          LOGGER.warning("Duplicate files for ext \"" + key + "\": " + existing + " & " + added);
        else
          this.typesByFileExt.put(key, added);
      }

      // typesByClass
      for (String key : bmod.typesByClass.keySet())
      {
        NTypeInfo added = bmod.typesByClass.get(key);
        NTypeInfo dup = this.typesByClass.get(key);
        if (dup != null)
          LOGGER.log(Level.SEVERE, "Duplicate classes " + dup + " & " + added);
        else
          this.typesByClass.put(key, added);
      }

      // defs
      for (String key : bmod.defs.keySet())
      {
        // Def values from several modules are concatenated in module order under the same name.
        String[] value = bmod.defs.get(key);
        String[] old = this.defs.get(key);
        if (old == null)
          this.defs.put(key, value);
        else
          this.defs.put(key, ArrayUtil.add(old, value));
      }

      // Lexicons
      bmod.lexicons
          .entrySet()
          .stream()
          .filter(e -> e.getValue() != null)
          .forEach(e -> lexicons.put(e.getKey(), e.getValue()));


      // adapters
      this.adapterBuilds.addAll(bmod.adapterBuilds);
    }
  }

  ////////////////////////////////////////////////////////////////
  // resolveSuperAndInterfaces
  ////////////////////////////////////////////////////////////////

  private void resolveSuperAndInterfaces()
  {
    // resolve typeBuild super class and interfaces
    this.typeBuilds.forEach(typeBuild -> {
      // A failure on one type is logged and the pass goes on to the rest.
      try
      {
        resolveSuperAndInterfaces(typeBuild);
      }
      catch (Throwable e)
      {
        LOGGER.log(Level.SEVERE, "Cannot resolve type \"" + typeBuild + '"', e);
      }
    });
  }

  /**
   * Links the type to its super type and interfaces by class name through typesByClass, which
   * includes registered types when seeded. Interfaces get no super type, and a missing super type
   * is reported except for BObject.
   */
  private void resolveSuperAndInterfaces(TypeBuild btype) throws Exception
  {
    // super type
    if (!btype.info.isInterface() && btype.superClass != null)
    {
      // Lookup is by class name, so a super type whose class lost out as a duplicate in
      // typesByClass resolves to the type that kept it.
      btype.info.superType = this.typesByClass.get(btype.superClass);
      if (btype.info.superType == null
          && !btype.info.className.equals("javax.baja.sys.BObject"))
        LOGGER.log(Level.SEVERE,
            "Missing super type \"" + btype.superClass + "\" for \"" + btype + '"');
    }

    // interfaces
    ArrayList<NTypeInfo> list = null;
    if (btype.interfaceClasses != null)
    {
      for (String iface : btype.interfaceClasses)
      {
        NTypeInfo type = this.typesByClass.get(iface);

        if (type == null)
        {
          // only report missing interfaces whose simple name starts with "BI"
          int p = iface.lastIndexOf('$'); // nested class
          // Interfaces not found are reported only when the simple name starts with "BI" and at
          // least three characters follow the separator: a.b.BIFoo is logged, a.b.Foo and a.BI are
          // not.
          if (p < 0)
            p = iface.lastIndexOf('.');   // top-level class
          if (p > 0 && p < iface.length() - 3 && iface.charAt(p + 1) == 'B' && iface.charAt(p + 2) == 'I')
            LOGGER.log(Level.SEVERE,"Missing interface type \"" + iface + "\" for \"" + btype + '"');
        }
        else
        {
          // interfaces is replaced only when at least one interface resolved.
          if (list == null) list = new ArrayList<>();
          list.add(type);
        }
      }
    }
    if (list != null)
    {
      btype.info.interfaces = new NTypeInfo[list.size()];
      list.toArray(btype.info.interfaces);
    }
  }

  ////////////////////////////////////////////////////////////////
  // resolveIsTypes
  ////////////////////////////////////////////////////////////////

  private void resolveIsTypes()
  {
    // resolve typeBuild *is types
    this.typeBuilds.forEach(btype -> {
      try
      {
        resolveIsTypes(btype);
      }
      catch (Throwable e)
      {
        LOGGER.log(Level.SEVERE, "Cannot resolve type \"" + btype + '"', e);
      }
    });
  }

  private void resolveIsTypes(TypeBuild btype) throws Exception
  {
    IsMap map = new IsMap();

    // iterate through super types
    for (NTypeInfo superType = btype.info; superType != null; superType = superType.superType)
    {
      map.add(superType);
    }

    // maps interfaces for class and super classes
    for (NTypeInfo superType = btype.info; superType != null; superType = superType.superType)
    {
      mapInterfaces(map, superType);
    }

    // save to info
    btype.info.is = map.toArray();
  }

  /**
   * Recurses through each type's interfaces; a diamond adds a shared interface only once, since
   * IsMap ignores ids already present.
   */
  private void mapInterfaces(IsMap map, final NTypeInfo t)
  {
    // add itself if an interface
    if (t.isInterface()) map.add(t);

    // recursively add interfaces
    for (int i = 0; i < t.interfaces.length; ++i)
    {
      mapInterfaces(map, t.interfaces[i]);
    }
  }

  ////////////////////////////////////////////////////////////////
  // resolveAdapters
  ////////////////////////////////////////////////////////////////

  private void resolveAdapters()
  {
    // Only adapters whose from and to both resolve are kept; the list is replaced, so unresolved
    // ones never reach the database or reg.db.
    ArrayList<AdapterBuild> resolved = new ArrayList<>(this.adapterBuilds.size());
    this.adapterBuilds.forEach(adapter -> {
      try
      {
        if (resolveAdapter(adapter)) resolved.add(adapter);
      }
      catch (Throwable e)
      {
        LOGGER.log(Level.SEVERE, "Cannot resolver adapter \"" + adapter.info.type + '"', e);
      }
    });
    this.adapterBuilds = resolved;
  }

  /**
   * Specs resolve against typesBySpecString, which in the incremental paths also holds registered
   * types.
   */
  private boolean resolveAdapter(AdapterBuild adapter)
  {
      NTypeInfo from = this.typesBySpecString.get(adapter.fromSpec);
      if (from == null)
      {
          LOGGER.log(Level.SEVERE,
              "Cannot find from type \"" + adapter.fromSpec + "\" for \"" + adapter.info.type + '"');
          return false;
      }
      adapter.info.from = from;

      NTypeInfo to = this.typesBySpecString.get(adapter.toSpec);
      if (to == null)
      {
          LOGGER.log(Level.SEVERE,
              "Cannot find to type \"" + adapter.toSpec + "\" for \"" + adapter.info.type + '"');
          return false;
      }
      adapter.info.to = to;
      return true;
  }

  ////////////////////////////////////////////////////////////////
  // resolveAgents
  ////////////////////////////////////////////////////////////////

  private void agentize()
  {
    // agentsToTarget must run first because agentsToArray reads the agentsList it fills.
    agentsToTarget();
    agentsToArray();
  }

  /**
   * Resolve spec string agent targets to NTypeInfo
   */
  private void agentsToTarget()
  {
    this.typeBuilds.forEach(mb -> {
      try
      {
        agentToTarget(mb);
      }
      catch (Throwable e)
      {
        LOGGER.log(Level.SEVERE, "Cannot agentize \"" + mb + '"', e);
      }
    });
  }

  private void agentToTarget(TypeBuild agent) throws Exception
  {
    if (agent.agentsOn == null) return;

    for (AgentTargetBuild agentTarget: agent.agentsOn)
    {
      String target = agentTarget.on;
      String match  = agentTarget.match;

      // A missing target type is logged only at FINE level and that target is skipped.
      NTypeInfo ttype = this.typesBySpecString.get(target);
      if (ttype == null)
      {
        if (LOGGER.isLoggable(Level.FINE))
          LOGGER.fine("Cannot find agent target type \"" + target + "\" for \"" + agent + "\"");
        continue;
      }

      // A target that resolves but is not being built is already registered; its agents are held
      // on the agent's module build for the incremental paths to append. In a full rebuild the two
      // maps have the same keys, so this branch is not taken there.
      if (typeBuildsBySpecString.get(target) == null)
      {
        agent.moduleBuild.addAgent(agent.info, match, ttype);
      }
      else
      {
        TypeBuild targetBuild = typeBuildsBySpecString.get(target);
        targetBuild.addAgent(agent.info, match);
      }
    }
  }

  /**
   * Convert NAgent builds to NType.on array.
   */
  private void agentsToArray()
  {
    this.typeBuilds.forEach(bt -> {
      try
      {
        // A type that no agent targets keeps its existing agents value.
        if (bt.agentsList == null || bt.agentsList.isEmpty()) return;
        bt.info.agents = bt.agentsList.toArray(new NTypeInfo.NAgentOnInfo[bt.agentsList.size()]);
      }
      catch (Throwable e)
      {
        LOGGER.log(Level.SEVERE, "Cannot map agent to array \"" + bt + '"', e);
      }
    });
  }

  ////////////////////////////////////////////////////////////////
  // Write
  ////////////////////////////////////////////////////////////////

  private void write(NRegistry reg) throws Exception
  {
    // Creates the directory clean removed; if it is missing and cannot be created, nothing is
    // written.
    if (!reg.dir().exists() && !reg.dir().mkdirs())
    {
      throw new BajaRuntimeException(String.format("Failed to create directory %s", reg.dir().getPath()));
    }
    // The checksum is written before the database.
    writeChecksum(reg);
    writeDatabase(reg);
  }

  private void writeChecksum(NRegistry reg) throws Exception
  {
    int size = this.moduleBuilds.length;
    // Snapshots are keyed by part name; the runtime's supported profiles are stored in natural
    // order.
    Map<String, RegistryChecksum.ModuleSnapshot> map = new HashMap<>(size * 3);
    for (ModuleBuild build : this.moduleBuilds) map.put(build.snapshot.name, build.snapshot);

    RegistryChecksum checksum = new RegistryChecksum();
    checksum.modules = map;
    checksum.enabledRuntimeProfiles = Arrays.asList(Nre.getSupportedProfiles());
    // Sorting works on the fixed-size list from Arrays.asList, since sorting neither adds nor
    // removes elements.
    checksum.enabledRuntimeProfiles.sort(Comparator.<RuntimeProfile>naturalOrder());

    checksum.write(reg.chkFile());
  }

  private void writeDatabase(NRegistry reg) throws Exception
  {
    RegistryDatabase db = new RegistryDatabase();
    // Modules in part-name order, indexed by part name and by name then profile.
    db.modules = sortModules();
    db.minfoByModulePartName = new HashMap<>(db.modules.length*2);
    db.moduleMapByModuleName = new HashMap<>(db.modules.length*2);
    for (NModuleInfo i : db.modules)
    {
      db.minfoByModulePartName.put(i.modulePartName, i);
      Map<RuntimeProfile, NModuleInfo> m = db.moduleMapByModuleName.get(i.moduleName);
      if (m == null) db.moduleMapByModuleName.put(i.moduleName, m = new HashMap<>());
      m.put(i.runtimeProfile, i);
    }
    // Types keep typeBuilds order; in a full rebuild each index equals the type's id.
    db.types = new NTypeInfo[this.typeBuilds.size()];
    for (int i = 0; i < this.typeBuilds.size(); i++)
      db.types[i] = this.typeBuilds.get(i).info;
    db.typesBySpec = this.typesBySpecString;
    db.defs = this.defs;
    db.fileExts = sortFileExts();
    db.typesByFileExt = this.typesByFileExt;
    db.ordSchemes = sortOrdSchemes();
    db.typesByOrdScheme = this.typesByOrdScheme;
    db.lexicons = this.lexicons;
    db.adapters = new NAdapterInfo[this.adapterBuilds.size()];
    for (int i = 0; i < this.adapterBuilds.size(); i++)
      db.adapters[i] = this.adapterBuilds.get(i).info;
    db.write(reg.dbFile());
  }

  /**
   * Only the modules of this build, in part-name order; the callers merge in registered modules
   * themselves.
   */
  private NModuleInfo[] sortModules()
  {
    return Arrays.stream(this.moduleBuilds)
        .sorted((o1, o2) -> o1.info.modulePartName.compareTo(o2.info.modulePartName))
        .map(mb -> mb.info)
        .toArray(NModuleInfo[]::new);
  }

  /**
   * Keys include any entries seeded from the registry, in alphabetical order.
   */
  private String[] sortFileExts()
  {
    return this.typesByFileExt.keySet()
        .stream()
        .sorted()
        .toArray(String[]::new);
  }

  private String[] sortOrdSchemes()
  {
    return this.typesByOrdScheme.keySet()
        .stream()
        .sorted()
        .toArray(String[]::new);
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  static final Logger LOGGER = Logger.getLogger("sys.registry");

  /**
   * Shared by syncFiles, loadModule and unloadModule so that only one of them changes reg.db at a
   * time.
   */
  private static final Object REG_MONITOR = "Registry Monitor"; // used for monitor to load/unload modules
  /**
   * The file set from the last full load or successful sync; syncFiles compares against it to find
   * added and updated files.
   */
  private static DefaultModulesFileManager.ModuleFileSet LOADED_FILES = null;

  /**
   * Set by init; the modules taking part in this build.
   */
  ModuleBuild[] moduleBuilds;
  List<TypeBuild> typeBuilds = new ArrayList<>();
  List<AdapterBuild> adapterBuilds = new ArrayList<>();
  /**
   * Holds only types being built in this run, which is how agentToTarget tells new targets from
   * registered ones.
   */
  Map<String, TypeBuild> typeBuildsBySpecString = new HashMap<>();
  Map<String, NTypeInfo> typesByFileExt = new HashMap<>();
  Map<String, NTypeInfo> typesByOrdScheme = new HashMap<>();
  /**
   * Spec string to type for registered and new types; used to resolve adapter and agent target
   * specs.
   */
  Map<String, NTypeInfo> typesBySpecString = new HashMap<>();
  /**
   * Class name to type; the first claimant of a class name keeps it, and super types and
   * interfaces resolve through it.
   */
  Map<String, NTypeInfo> typesByClass = new HashMap<>();
  Map<String, String[]> defs = new HashMap<>();
  Map<String, NLexiconInfo> lexicons = new HashMap<>();
  /**
   * One past the highest registered type id, or 0 in a full rebuild.
   */
  private int nextTypeId;

  ////////////////////////////////////////////////////////////////
  // Inner Classes
  ////////////////////////////////////////////////////////////////

  static class ModuleBuild
  {
    /**
     * Module id stays -1 until init gives the real one.
     */
    ModuleBuild()
    {
      this.info = new NModuleInfo(-1);
      this.snapshot = new RegistryChecksum.ModuleSnapshot();
    }

    /**
     * Keeps one array per target spec and builds a new array on each add, so agents for a target
     * stay in the order they were added.
     */
    public void addAgent(NTypeInfo bt, String match, NTypeInfo target)
    {
      NTypeInfo.NAgentOnInfo[] list = agentTypesByTargetSpec.get(target.typeSpec.toString());

      NTypeInfo.NAgentOnInfo[] newAgents;

      if (list == null)
        newAgents = new NTypeInfo.NAgentOnInfo[] {new NTypeInfo.NAgentOnInfo(bt, match)};
      else
        newAgents = ArrayUtil.addOne(list, new NTypeInfo.NAgentOnInfo(bt, match));

      agentTypesByTargetSpec.put(target.typeSpec.toString(), newAgents);
    }

    /**
     * Equality and hash go through the module info alone.
     */
    public int hashCode()
    {
      return this.info.hashCode();
    }

    public boolean equals(Object o)
    {
      if (!(o instanceof ModuleBuild)) return false;
      ModuleBuild m = (ModuleBuild)o;
      return this.info.equals(m.info);
    }

    public String toString()
    {
      return this.info.toString();
    }

    /**
     * info, defs, lexicons and the type maps are filled by readManifest and readType, then merged
     * into the builder by init.
     */
    NModuleInfo info;
    RegistryChecksum.ModuleSnapshot snapshot;
    Map<String, String[]> defs = new HashMap<>();
    Map<String, NLexiconInfo> lexicons = new HashMap<>();
    List<TypeBuild> typeBuilds = new ArrayList<>();
    Map<String, NTypeInfo> typesByOrdScheme = new HashMap<>();
    Map<String, NTypeInfo> typesBySpec = new HashMap<>();
    Map<String, NTypeInfo> typesByClass = new HashMap<>();
    Map<String, NTypeInfo> typesByFileExt = new HashMap<>();
    List<AdapterBuild> adapterBuilds = new ArrayList<>();

    // agents to add to existing types, used from loading new modules via monitor
    // targetSpec (String) -> NAgentOnInfo (Array)
    Map<String, NTypeInfo.NAgentOnInfo[]> agentTypesByTargetSpec = new HashMap<>();
  }

  /**
   * Holds one type while it is built: the NTypeInfo that goes into the registry, plus the class
   * names and agent targets that are resolved into links later.
   */
  static class TypeBuild
  {
    /**
     * Type id starts at -1 until init gives one; the runtime profile comes from the module.
     */
    TypeBuild(ModuleBuild bmod, BTypeSpec spec)
    {
      this.moduleBuild = bmod;
      this.info = new NTypeInfo(-1, spec, bmod.info.runtimeProfile);
    }

    /**
     * Records a target named in the manifest; agentToTarget resolves it later.
     */
    public void addAgentOn(String on, String match)
    {
      if (agentsOn == null) agentsOn = new ArrayList<>();
      agentsOn.add(new AgentTargetBuild(on, match));
    }

    /**
     * Records an agent that targets this type; agentsToArray turns the list into the type's agents
     * array.
     */
    public void addAgent(NTypeInfo bt, String match)
    {
      if (agentsList == null) agentsList = new ArrayList<>();
      agentsList.add(new NTypeInfo.NAgentOnInfo(bt, match));
    }

    /**
     * Hash and equality combine the owning module and the type info.
     */
    public int hashCode()
    {
      return this.moduleBuild.hashCode()*this.info.hashCode();
    }

    public boolean equals(Object o)
    {
      if (!(o instanceof TypeBuild)) return false;
      TypeBuild t = (TypeBuild)o;
      return this.moduleBuild.equals(t.moduleBuild) && this.info.equals(t.info);
    }

    public String toString()
    {
      return this.info.toString();
    }

    ModuleBuild moduleBuild;
    NTypeInfo info;
    String superClass;
    String[] interfaceClasses;
    String ordScheme;

    /**
     * agentsOn lists the targets this type serves as an agent for, while agentsList lists the
     * agents that target this type.
     */
    List<AgentTargetBuild> agentsOn;
    List<NTypeInfo.NAgentOnInfo> agentsList;
  }

  /**
   * Pairs a type's adapter entry with its from and to specs until resolveAdapter turns them into
   * type links.
   */
  static class AdapterBuild
  {
      AdapterBuild(TypeBuild btype)
      {
          this.typeBuild = btype;
          this.info = new NAdapterInfo();
          this.info.type = btype.info;
      }

      public String toString() { return info.toString(); }
      public int hashCode() { return typeBuild.hashCode(); }
      /**
       * Equal when the type and both specs match.
       */
      public boolean equals(Object o)
      {
          if (!(o instanceof AdapterBuild)) return false;
          AdapterBuild a = (AdapterBuild)o;
          return typeBuild.equals(a.typeBuild) && fromSpec.equals(a.fromSpec)
              && toSpec.equals(a.toSpec);
      }

      TypeBuild typeBuild;
      NAdapterInfo info;
      String fromSpec;
      String toSpec;
  }

  static class AgentTargetBuild
  {
    public AgentTargetBuild(String on, String match)
    {
      this.on    = on;
      this.match = match;
    }

    String on;
    String match;
  }

  /**
   * Ordered set of types keyed by id, used to build is-lists: insertion order is kept and a
   * repeated id is ignored.
   */
  static class IsMap
  {
    /**
     * The first occurrence of an id fixes its position in the list.
     */
    void add(final NTypeInfo t)
    {
      if (this.byId.get(t.id) != null) return;
      this.list.add(t);
      this.byId.put(t.id, t);
    }

    NTypeInfo[] toArray()
    {
      NTypeInfo[] array = new NTypeInfo[this.list.size()];
      this.list.toArray(array);
      return array;
    }

    private final ArrayList<NTypeInfo> list = new ArrayList<>();
    private final IntHashMap byId = new IntHashMap();
  }
}
