/*
 * Answers every Registry query by delegating to a RegistryDatabase that db() loads lazily, on
 * first use, from registry.db. That file is read locally under the user home's registry directory,
 * or through the boot environment when it is remote. isRegistryUpToDate compares registry.chk with
 * the enabled runtime profiles and the current module files to decide whether the on-disk registry
 * is stale, and rebuild regenerates it through Builder. postInit chains these steps, then
 * validates nsedona and the obsolete class names. On failure it records the offending module in
 * the shared type resolver, so decoding a document that references that module throws the stored
 * exception. The module load, unload and reload methods do nothing when remote and require db to
 * be loaded already.
 */
package com.tridium.sys.registry;

import com.tridium.sys.Nre;
import com.tridium.sys.module.DefaultModulesFileManager;
import com.tridium.sys.module.ManagedModuleFile;
import com.tridium.util.MapUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.io.ValueDocDecoder;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.LexiconInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.Registry;
import javax.baja.registry.RegistryException;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;
import javax.baja.xml.XException;

/**
 * Registry is the NRE implementation of Registry.
 * Don't get confused with RegistryDatabase.
 */
public final class NRegistry implements Registry
{

////////////////////////////////////////////////////////////////
// Registry
////////////////////////////////////////////////////////////////

  public BAbsTime getLastBuildTime() {
    // Runs the timestamp read with this class's own permissions; File.lastModified yields 0 when
    // registry.db does not exist.
    return AccessController.doPrivileged(
      (PrivilegedAction<BAbsTime>) () -> BAbsTime.make(dbFile().lastModified()));
  }

  /**
   * Each query below goes through db(), so the first call of any of them may load the database,
   * and a load failure surfaces as a RegistryException.
   */
  public ModuleInfo[] getModules() { return db().getModules(); }

  public ModuleInfo moduleForDependency(String dependencyName) { return db().moduleForDependency(dependencyName); }

  public ModuleInfo getModule(String n, RuntimeProfile runtimeProfile) { return db().getModule(n, runtimeProfile); }

  public ModuleInfo[] getModules(String n) { return db().getModules(n); }

  public TypeInfo[] getTypes() { return db().getTypes(); }

  public TypeInfo[] getTypes(TypeInfo base) { return db().getTypes(base, false); }

  /**
   * The boolean passed to getTypes selects concrete types only; getTypes(TypeInfo) passes false
   * for the same base.
   */
  public TypeInfo[] getConcreteTypes(TypeInfo base) { return db().getTypes(base, true); }

  public TypeInfo getType(String n) { return db().getType(n); }

  public String[] getDefs() { return db().getDefs(); }

  public String[] getDefs(String regex) { return db().getDefs(regex); }

  /**
   * A null language is passed through to the database lookup.
   */
  public String getDef(String id) { return db().getDef(id, null); }

  public String getDef(String id, String lang) { return db().getDef(id, lang); }

  public AgentList getAgents(TypeInfo t) { return db().getAgents(t); }

  public AgentList getSpecificAgents(TypeInfo t) { return db().getSpecificAgents(t); }

  public boolean isAgent(TypeInfo typeInfo, TypeInfo agentInfo) { return db().isAgent(typeInfo, agentInfo); }

  public boolean isSpecificAgent(TypeInfo typeInfo, TypeInfo agentInfo) { return db().isSpecificAgent(typeInfo, agentInfo); }

  public TypeInfo[] getAdapters(TypeInfo adaptee, TypeInfo adapter) { return db().getAdapters(adaptee, adapter); }

  public String[] getFileExtensions()                    { return db().getFileExtensions(); }
  public String[] getFileExtensions(TypeInfo forType)   { return db().getFileExtensions(forType); }
  public TypeInfo getFileTypeForExtension(String extension) { return db().getFileTypeForExtension(extension); }

  public String[] getOrdSchemes() { return db().getOrdSchemes(); }

  public TypeInfo getOrdScheme(String scheme) { return db().getOrdScheme(scheme); }

  public TypeInfo findOrdScheme(String scheme) { return db().findOrdScheme(scheme); }

  public boolean isOrdScheme(String scheme) { return db().isOrdScheme(scheme); }

  public LexiconInfo[] getLexicons() { return db().getLexicons(); }

  public LexiconInfo[] getLexicons(String module) { return db().getLexicons(module); }

  public LexiconInfo[] getLexicons(String module, String language) { return db().getLexicons(module, language); }

  public LexiconInfo getLexicon(String module, String language, String baseName, String virtualFilePath) { return db().getLexicon(module, language, baseName, virtualFilePath); }

////////////////////////////////////////////////////////////////
// Synthetic BType stuff
////////////////////////////////////////////////////////////////

  public Type synthesizeType(BTypeSpec typeSpec, String className, TypeInfo type, TypeInfo[] interfaces, AgentInfo[] agents, boolean typeAbstract, boolean transientType) {
    // Synthetic types and modules are created in the loaded database, so they trigger a load if
    // none has happened yet.
    return db().synthesizeType(typeSpec, className, type, interfaces, agents, typeAbstract, transientType);
  }

  public BModule synthesizeModule(String name, Version version, String vendor, Version vendorVersion, String description) {
    return db().synthesizeModule(name, version, vendor, vendorVersion, description);
  }

////////////////////////////////////////////////////////////////
// Database
////////////////////////////////////////////////////////////////

  /**
   * Get the database for the registry, lazily loading
   * the registry database from file if necessary.
   */
  RegistryDatabase db() {
    // Catching Throwable wraps I/O, decode and runtime failures alike into one RegistryException.
    try {
      if (db == null) {
        long t0 = System.currentTimeMillis();

        RegistryDatabase newDb = new RegistryDatabase();
        InputStream in;
        // Remote boot environments fetch the database by the path from dbRemote() rather than
        // opening the local file.
        if (Nre.bootEnv.isRemote()) {
          in = Nre.bootEnv.read(dbRemote());
        }
        else {
          in = new BufferedInputStream(new FileInputStream(dbFile()));
        }
        // The field is assigned only after read() completes, so if reading throws, later calls
        // retry the load.
        newDb.read(in);
        db = newDb;

        long t1 = System.currentTimeMillis();
        // The level check avoids building the timing message when INFO is disabled.
        if (log.isLoggable(Level.INFO)) log.info("Loaded [" + (t1-t0) + "ms]");
      }
      return db;
    }
    catch (Throwable e) { throw new RegistryException("Cannot load registry", e); }
  }

////////////////////////////////////////////////////////////////
// Persistence
////////////////////////////////////////////////////////////////

  /**
   * Check for up-to-date
   */
 public boolean isRegistryUpToDate() {
    // Remote environments never rebuild, so they always report up to date.
    if (Nre.bootEnv.isRemote()) return true;

    // The static forceRebuild flag wins over every file-based check below.
    if (forceRebuild) { log.info("Force rebuild"); return false; }

    // A present no-rebuild.dummy file skips checksum validation entirely.
    File dummy = dummyFile();
    if (dummy.exists())
    {
      log.info("*** No Rebuild ***");
      return true;
    }

    long t0 = System.currentTimeMillis();

    // read in checksum
    try
    {
      File chkFile = chkFile();
      // Thrown as a RegistryException so the catch below treats a missing checksum as out of date
      // rather than as an error.
      if (!chkFile.exists()) throw new RegistryException("Missing \"" + chkFile + '"');
      RegistryChecksum chksum = new RegistryChecksum();
      chksum.read(chkFile);

      //check if any enabled runtime profiles have changed.
      if (!MapUtil.compare(chksum.enabledRuntimeProfiles,
          Arrays.stream(Nre.getSupportedProfiles()).sorted().collect(Collectors.toList())).matchesExactly())
      {
        // The stored list is compared with the supported profiles sorted, and any difference, such
        // as an added or removed profile, marks the registry stale.
        throw new RegistryException("Enabled runtime profiles have changed");
      }

      //check all the module files are up-to-date for any module in an enabled runtime profile
      DefaultModulesFileManager moduleFileManager = (DefaultModulesFileManager)DefaultModulesFileManager.get().get();
      // Only module files whose runtime profile is currently supported are checked against the
      // stored snapshots.
      for (ManagedModuleFile module : moduleFileManager.init(false))
      {
        if(Nre.supportsProfile(module.getRuntimeProfile()))
        {
          chksum.checkUpToDate(module.getFile());
        }
      }

      // check to see if any modules have been removed
      if (!chksum.modules.isEmpty())
      {
        // Picks an arbitrary leftover entry, used only to name one removed module in the message.
        Object anyLoner = chksum.modules.values().toArray()[0];
        String anyLonerName = ((RegistryChecksum.ModuleSnapshot)anyLoner).name;
        throw new RegistryException("Module removed \"" + anyLonerName + '"');
      }
    }
    catch (RegistryException e)
    {
      // RegistryException carries the expected staleness reasons and is logged at INFO; other
      // failures are logged as SEVERE, and both return false so postInit rebuilds.
      log.info("Out-of-date: " + e.getMessage());
      return false;
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Out-of-date", e);
      return false;
    }

    long t1 = System.currentTimeMillis();
    if (log.isLoggable(Level.INFO)) log.info("Up-to-date [" + (t1-t0) + "ms]");
    return true;
  }

  /**
   * Rebuild the registry file.
   */
  public void rebuild()
  {
    try
    {
      log.info("Rebuilding registry...");
      long t0 = System.currentTimeMillis();

      File dummy = dummyFile();
      // Existence is sampled before Builder.rebuild runs, and the file is rewritten afterwards
      // only in that case, so a marker present before a rebuild is present afterwards with fresh
      // contents.
      boolean saveDummy = dummy.exists();
      // The returned count is used only in the final log line.
      int numTypes = Builder.rebuild(this);

      // validate/trigger agents
      TypeInfo baseType = BObject.TYPE.getTypeInfo();
      // Walks every concrete BObject descendant in the registry to check agent declarations.
      TypeInfo[] concrete  = getConcreteTypes(baseType);
      for (int i=0, n=concrete.length; i<n; ++i)
      {
        NTypeInfo t = (NTypeInfo)concrete[i];
        // A non-empty agentOn list means the type registered itself as an agent; a type that is
        // not BIAgent only gets a warning, and the rebuild still completes.
        if (t.agentOn.length > 0)
          if (!t.is(BIAgent.TYPE))
            log.warning(t.getTypeSpec() + " declares itself as an agent, but does not implement BIAgent.");
      }

      if (saveDummy)
      {
        PrintWriter out = new PrintWriter(new FileWriter(dummy));
        out.write("no-rebuild.dummy " + new Date());
        out.close();
      }

      long t1 = System.currentTimeMillis();
      // Any failure in the rebuild is logged and swallowed, so callers such as postInit carry on.
      if (log.isLoggable(Level.INFO)) log.info("Rebuilt: " + numTypes + " types [" + (t1-t0) + "ms]");
    }
    catch (Throwable e) { log.log(Level.SEVERE, "Cannot rebuild", e); }
  }

  /**
   * Synchronizes internal, in-memory database with those of the
   * current modules.
   */
  public void syncModules()
  {
    if (Nre.bootEnv.isRemote())
    {
      return;
    }
    // The field is tested directly instead of calling db(), so this method never triggers a load
    // itself.
    if (db == null) // sys called this method before anyone loaded the registry db
    {
      throw new IllegalStateException("Can't syncModules() on uninitialized registry");
    }

    Builder.syncFiles(this);
  }

  /**
   * Loads a module into the internal, in-memory database
   */
  public void loadModule(String moduleName) throws Exception
  {
    // Runs once per runtime profile that getModules reports for the name; an unknown name yields
    // no iterations.
    ModuleInfo[] infos = getModules(moduleName);
    for (ModuleInfo info : infos)
    {
      loadModule(moduleName, info.getRuntimeProfile());
    }
  }

  /**
   * Loads a module into the internal, in-memory database
   */
  public void loadModule(String moduleName, RuntimeProfile profile) throws Exception
  {
    if (Nre.bootEnv.isRemote())
    {
      return;
    }
    if (db == null) // sys called this method before anyone loaded the registry db
    {
      String msg = String.format("Can't loadModule(%s) on uninitialized registry", moduleName);
      throw new IllegalStateException(msg);
    }

    // moduleMapByModuleName maps a module name to its ModuleInfo per runtime profile; an unknown
    // name or profile returns silently without loading anything.
    Map<RuntimeProfile, ? extends ModuleInfo> profileMap = db.moduleMapByModuleName.get(moduleName);

    if ((profileMap == null) || !profileMap.containsKey(profile))
    {
      return;
    }

    // now do the loading
    Builder.loadModule(this, (ModuleInfo)profileMap.get(profile));
  }

  /**
   * Unloads a module from the internal, in-memory database
   */
  public void unloadModule(String moduleName) throws Exception
  {
    ModuleInfo[] infos = getModules(moduleName);
    for (ModuleInfo info : infos)
    {
      unloadModule(moduleName, info.getRuntimeProfile());
    }
  }

  /**
   * Unloads a module from the internal, in-memory database
   */
  public void unloadModule(String moduleName, RuntimeProfile profile) throws Exception
  {
    if (Nre.bootEnv.isRemote())
    {
      return;
    }
    if (db == null) // sys called this method before anyone loaded the registry db
    {
      String msg = String.format("Can't unloadModule(%s) on uninitialized registry", moduleName);
      throw new IllegalStateException(msg);
    }

  // Same lookup as in loadModule; a missing name or profile makes the unload a no-op.
  Map<RuntimeProfile, ? extends ModuleInfo> profileMap = db.moduleMapByModuleName.get(moduleName);

  if ((profileMap == null) || !profileMap.containsKey(profile))
  {
    return;
  }

    Builder.unloadModule(this, (ModuleInfo)profileMap.get(profile));
  }

  /**
   * Reloads a module into the internal, in-memory database
   */
  public void reloadModule(String moduleName) throws Exception
  {
    ModuleInfo[] infos = getModules(moduleName);
    for (ModuleInfo info : infos)
    {
      reloadModule(moduleName, info.getRuntimeProfile());
    }
  }

  /**
   * Reloads a module into the internal, in-memory database
   */
  public void reloadModule(String moduleName, RuntimeProfile profile) throws Exception
  {
    if (Nre.bootEnv.isRemote())
    {
      return;
    }
    if (db == null) // sys called this method before anyone loaded the registry db
    {
      String msg = String.format("Can't reloadModule(%s) on uninitialized registry", moduleName);
      throw new IllegalStateException(msg);
    }

    // Unlike load and unload, reload passes the name and profile straight to Builder without
    // checking the module map first.
    Builder.reloadModule(this, moduleName, profile);
  }

////////////////////////////////////////////////////////////////
// Post init
////////////////////////////////////////////////////////////////

  /**
   * Rebuild as necessary, and register baja/nre spy page.
   * @return whether or not the registry had to be built
   */
  public boolean postInit()
  {
    // The rebuild must come before checkNSedona, because the checks query the registry that the
    // rebuild produces.
    boolean built=false;
    if (!isRegistryUpToDate())
    {
      rebuild();
      built=true;
    }

    try
    {
      checkNSedona();
      // On success the list becomes empty, whereas before postInit runs getInvalidModules returns
      // null.
      invalidModules = new String[0];
    }
    catch (RegistryException e)
    {
      ((NRegistryTypeResolver)typeResolver).registryException   = new RegistryException(e.getMessage());
      // The resolver keeps a new exception carrying only the message, and invalidModules holds the
      // single module named by checkNSedona.
      invalidModules = new String[] { ((NRegistryTypeResolver)typeResolver).invalidModuleName };
    }

    // register spy
    Nre.spySysManagers.add("registryManager", new Debug.SummaryPage());
    return built;
  }

  public final String[] getInvalidModules() { return invalidModules; }

  /**
   * Sets invalidModuleName before each check so a throw leaves the resolver naming the culprit;
   * the resolver acts only once postInit has also stored the exception.
   */
  private void checkNSedona() throws RegistryException
  {
    try
    {
      ((NRegistryTypeResolver)typeResolver).invalidModuleName = "nsedona";
      ModuleInfo[] modules = getModules("nsedona");
      for (ModuleInfo module : modules)
      {
        String          s = "nsedona " + module.getVendorVersion() + " not supported: ";
        // A vendor version below 1.1, for example 1.0, fails the comparison, and the message
        // reports the rt-profile baja vendor version instead.
        if (module.getVendorVersion().compareTo(new Version("1.1")) < 0)
        {
          ModuleInfo sys = getModule("baja", RuntimeProfile.rt);
          throw new RegistryException(s + "baja " + sys.getVendorVersion());
        }

        // nsedona:DaspTunnel must be present
        try { getType("nsedona:DaspTunnel"); } catch(TypeNotFoundException e) { throw new RegistryException(s + "[0]"); }

        // nsedona:SedonaNetwork must not be present
        try { getType("nsedona:SedonaNetwork"); throw new RegistryException(s + "[1]"); } catch(TypeNotFoundException e) {}
      }
    }
    catch (ModuleNotFoundException e) {}

    // Scans every registered type; the first class name under either obsolete package aborts the
    // scan and names that type's module as invalid.
    TypeInfo[] na = getTypes();
    for (TypeInfo t : na)
    {
      // invalidate obsolete sedona classes
      String clsName = t.getTypeClassName();
      if (clsName.startsWith("javax.baja.sedona.driver.") || clsName.startsWith("com.tridium.sedona."))
      {
        ((NRegistryTypeResolver)typeResolver).invalidModuleName = t.getModuleName();
        throw new RegistryException(t + ": [2]");
      }
    }
  }

////////////////////////////////////////////////////////////////
// Files
////////////////////////////////////////////////////////////////

  public File dir()         { return new File(Nre.niagaraUserHome, "registry"); }
  /**
   * Everything local lives in the registry directory under the user home: the database, the
   * checksum file and the no-rebuild marker.
   */
  public File dbFile()      { return new File(dir(), "registry.db"); }
  public String dbRemote() { return "/registry/registry.db"; }
  public File chkFile()     { return new File(dir(), "registry.chk"); }
  public File dummyFile()   { return new File(dir(), "no-rebuild.dummy"); }

////////////////////////////////////////////////////////////////
// TypeResolver
////////////////////////////////////////////////////////////////

  public final ValueDocDecoder.ITypeResolver typeResolver = new NRegistryTypeResolver();
  /**
   * Intercepts module loading while documents are decoded, so references to a module rejected by
   * postInit fail with the recorded exception.
   */
  private static class NRegistryTypeResolver extends ValueDocDecoder.BogTypeResolver
  {
    String          invalidModuleName   = null;
    RegistryException registryException     = null;
    public final BModule loadModule(ValueDocDecoder decoder, BComplex doc, String simpleName, String nameAttr, String versionAttr)
    {
      // Both fields are set together only on postInit's failure path; otherwise every call passes
      // straight to the base resolver.
      if ((registryException != null) && (invalidModuleName != null))
      {
        String                  moduleName;
        try
        {
          // For an attribute such as "name=foo" this yields "foo"; with no '=' indexOf gives -1,
          // so the whole trimmed attribute is used.
          moduleName = nameAttr.substring(nameAttr.indexOf('=')+1).trim();
        }
        catch(Exception e)
        {
          // The base resolver still runs before the XException is raised, and the XML parser for
          // that exception comes from the decoder's plugin.
          super.loadModule(decoder, doc, simpleName, nameAttr, versionAttr);
          throw new XException("Invalid module attribute '"+nameAttr+'\'', ((ValueDocDecoder.BogDecoderPlugin)decoder.getPlugin()).getXmlParser() );
        }
        // Rethrows the same stored exception instance for every document that references the
        // invalid module.
        if (moduleName.equals(invalidModuleName)) throw registryException;
      }
      return super.loadModule(decoder, doc, simpleName, nameAttr, versionAttr);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Logger log = Logger.getLogger("sys.registry");

  /**
   * Public and static, so it applies to every registry instance; isRegistryUpToDate checks it
   * after the remote check.
   */
  public static boolean forceRebuild = false;

  /**
   * Null until db() completes its first successful load; the module-management methods test it
   * directly.
   */
  RegistryDatabase db;

  /**
   * Null before postInit, then either empty or holding exactly one module name.
   */
  private String[]          invalidModules  = null;
}
