package com.tridium.sys.module;

import com.tridium.sys.Nre;
import com.tridium.sys.license.LicenseUtil;
import com.tridium.sys.license.NLicenseManager;
import com.tridium.sys.registry.NRegistry;
import com.tridium.util.jar.ModuleFile;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.zip.ZipFile;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.SortUtil;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.BModule;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.ModuleException;
import javax.baja.sys.ModuleIncompatibleException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * Runtime view of one module part, built from its manifest XML. Types map each simple name to
 * either a registered Type or, until its class is loaded, the class name.
 */
public class NModule
{
///////////////////////////////////////////////////////////////////////////
// Runtime
///////////////////////////////////////////////////////////////////////////

  /**
   * On the first call, verifies the module is registered and attaches
   * this module part to the BModule obtained from the supplier.
   */
  void init(Supplier<BModule> bmoduleSupplier)
  {
    // Only the first call does anything; later calls keep the BModule already attached. The
    // registration check runs before the supplier, so a part that is unregistered or mismatched
    // throws before any BModule is obtained or merged.
    if ((bmodule == null))
    {
      // Ensure module has been registered
      checkRegistered();

      bmodule = bmoduleSupplier.get();

      // Merge NModule with BModule
      bmodule().addModulePart(this);
    }
  }

///////////////////////////////////////////////////////////////////////////
// Identity
///////////////////////////////////////////////////////////////////////////

  /**
   * Module name.
   */
  public String getModuleName()
  {
    return moduleName;
  }
  protected String moduleName;

  /**
   * Module part name.
   */
  public String getModulePartName()
  {
    return modulePartName;
  }
  protected String modulePartName;

  /**
   * Preferred symbol, null if none.
   */
  public String getPreferredSymbol()
  {
    return preferredSymbol;
  }
  protected String preferredSymbol;

  /**
   * The version of the Baja runtime that this module was compiled for
   *
   */
  public Version getBajaVersion()
  {
    return bajaVersion;
  }
  protected Version bajaVersion = Version.ZERO;

  /**
   * Get the vendor name.
   */
  public String getVendor()
  {
    return vendor;
  }
  protected String vendor;

  /**
   * The runtime profile for this module
   */
  public RuntimeProfile getRuntimeProfile()
  {
    return runtimeProfile;
  }
  protected RuntimeProfile runtimeProfile;

  /**
   * Get the vendor version.
   */
  public Version getVendorVersion()
  {
    return vendorVersion;
  }
  protected Version vendorVersion = Version.ZERO;

  /**
   * Get the human readable description of this module.
   */
  public String getDescription()
  {
    return description;
  }
  protected String description;

  /**
   * Get the BModule instance for this module
   */
  public BModule bmodule()
  {
    // Stays null until init has run.
    return (BModule) this.bmodule;
  }
  protected Object bmodule;

  /**
   * Get the module release date
   */
  public Optional<Long> getReleaseDate()
  {
    return releaseDate;
  }
  protected Optional<Long> releaseDate;

///////////////////////////////////////////////////////////////////////////
// Requirements
///////////////////////////////////////////////////////////////////////////

  /**
   * Has the license manager check this module's release date.
   *
   */
  public void checkLicensed()
  {
    // The manager is fetched inside a privileged block, so the calling code's protection domain
    // needs no permission of its own to reach it.
    NLicenseManager license = AccessController.doPrivileged((PrivilegedAction<NLicenseManager>) () -> Nre.getLicenseManager());
    license.checkModuleReleaseDate(this);
  }

  /**
   * This method determines whether a module has been successfully
   * registered.  If the module cannot be found or the
   * {@link #getModulePartName module part name} does not match the part name
   * or its {@link #getVendorVersion() vendor version}
   * does not match the registry, it throws a ModuleIncompatibleException
   *
   */
  public void checkRegistered()
  throws ModuleIncompatibleException
  {
    try
    {
      // The lookup is keyed by module name and runtime profile. The registered part name and
      // vendor version must then both match this instance exactly.
      ModuleInfo modInfo = Sys.getRegistry().getModule(getModuleName(), getRuntimeProfile());
      String modulePartName = getModulePartName();

      if (!modInfo.getModulePartName().equals(modulePartName))
      {
        String msg = String.format("Module part name mismatch for %s:%s, %s != %s",
            getModuleName(), getRuntimeProfile(), modulePartName, modInfo.getModulePartName());
        throw new ModuleIncompatibleException(msg);
      }
      if (!modInfo.getVendorVersion().equals(getVendorVersion()))
      {
        String msg = String.format("Version mismatch for %s:%s, %s != %s",
            getModuleName(), getRuntimeProfile(), getVendorVersion(), modInfo.getVendorVersion());
        throw new ModuleIncompatibleException(msg);
      }
    }
    catch (ModuleNotFoundException e)
    {
      String msg = String.format("%s:%s not registered", getModuleName(),
          getRuntimeProfile());
      // An unregistered module reaches the caller as the same exception type as a mismatch.
      throw new ModuleIncompatibleException(msg);
    }
  }

  /**
   * This method determines whether a module is compatible
   * with the specified bajaVersion.  If the version argument is
   * non-null and newer than this module's baja version,
   * it throws a ModuleIncompatibleException.
   *
   */
  public void checkBajaVersion(Version version)
  throws ModuleIncompatibleException
  {
    // Only a required version newer than this module's baja version fails. For example, a module
    // built for 4.10 fails a request for 4.12 and passes a request for 4.8. A null version skips
    // the check.
    if (version != null && version.compareTo(getBajaVersion()) > 0)
    {
      throw new ModuleIncompatibleException(getModulePartName() + "-" + version);
    }
  }

  /**
   * This method determines whether a module is compatible
   * with the specified vendor and vendorVersion.  If the vendor is
   * non-null and differs (ignoring case) from this module's vendor, or
   * the vendorVersion is non-null and newer than this module's vendor
   * version, it throws a ModuleIncompatibleException.
   *
   */
  public void checkVendor(String vendor, Version vendorVersion)
  throws ModuleIncompatibleException
  {
    // Vendor names compare case-insensitively. A non-null vendor therefore fails when this
    // module's vendor is null. The version rule is the same as in checkBajaVersion.
    if ((vendor != null &&
          !vendor.equalsIgnoreCase(getVendor())) ||
        (vendorVersion != null &&
          vendorVersion.compareTo(getVendorVersion()) > 0))
    {
      throw new ModuleIncompatibleException(getModulePartName() + "-" + vendor + "-" + vendorVersion);
    }
  }

///////////////////////////////////////////////////////////////////////////
// ClassLoader
///////////////////////////////////////////////////////////////////////////

  /**
   * Load the Class object for the given fully qualified class name.
   * Includes classes in the module jar and all library jars as well.
   *
   */
  public Class<?> loadClass(final String name) throws ClassNotFoundException
  {
    try
    {
      return AccessController.doPrivileged(
          (PrivilegedExceptionAction<Class<?>>) () ->
          {
            // Loading initializes the class, and getType relies on the static initializer
            // registering its Type. System jars resolve through the loader of this class rather
            // than the module loader.
            return isSystemJar ? Class.forName(name) : Class.forName(name, true, classLoader);
          });
    }
    catch (PrivilegedActionException e)
    {
      // Only ClassNotFoundException keeps its checked type; any other failure is rethrown
      // unchecked.
      if (e.getException() instanceof ClassNotFoundException)
      {
        throw (ClassNotFoundException)e.getException();
      }
      else
      {
        throw new BajaRuntimeException(e.getException());
      }
    }
  }

  /**
   * Get access to a resource in the module jar file using the specified name.
   * Includes resources in the module jar and all library jars as well.
   *
   */
  public URL getResource(final String name)
  {
    return AccessController.doPrivileged(
        (PrivilegedAction<URL>) () ->
        {
          return isSystemJar ? ClassLoader.getSystemResource(name) : classLoader.getResource(name);
        });
  }

  /**
   * Get the module classloader.
   */
  public ModuleClassLoader getClassLoader()
  {
    return classLoader;
  }
  protected ModuleClassLoader classLoader;

///////////////////////////////////////////////////////////////////////////
// Types
///////////////////////////////////////////////////////////////////////////

  /**
   * Return the sorted array of simple type names which are included in this module
   */
  public String[] getTypeList()
  {
    // The list is built once and never rebuilt by register, so names added after the first call do
    // not appear in it.
    if (typeList == null)
    {
      typeList = types.keySet().toArray(new String[types.size()]);
      SortUtil.sort(typeList);
    }
    // A copy is returned so callers cannot reorder or overwrite the cached array.
    String[] copy = new String[typeList.length];
    System.arraycopy(typeList, 0, copy, 0, copy.length);
    return copy;
  }
  String[] typeList;

  /**
   * Return if this module contains the specified simple type name.
   */
  public boolean hasType(String typeName)
  {
    return types.containsKey(typeName);
  }

  /**
   * Return the BType instance for the specified simple type name.
   */
  public Type getType(String typeName)
  throws TypeException
  {
    Object obj = types.get(typeName);
    if (obj == null) {
      throw new TypeNotFoundException(moduleName + ":" + typeName);
    }
    if (obj instanceof Type) {
      return (Type)obj;
    }
    else {
      String className = (String)obj;
      try
      {
        // Loading the class is expected to replace the class-name entry with a Type via register.
        // The map is read again because the value read before the load is stale.
        loadClass(className);
        obj = types.get(typeName);
        if (obj == null || !(obj instanceof Type)) {
          throw new TypeException("Class loaded, but didn't register a type " + moduleName + ":" + typeName + "=" + className);
        }
        return (Type)obj;
      }
      catch(TypeException e)
      {
        // Rethrown as is, so the catch-all below does not wrap it a second time.
        throw e;
      }
      catch(ClassNotFoundException e)
      {
        throw new TypeException("Class not found for type " + moduleName + ":" + typeName + "=" + className);
      }
      catch(ExceptionInInitializerError e)
      {
        // The error thrown by the static initializer is the useful cause; the wrapper itself is
        // used only if none is recorded.
        Throwable cause = e.getException();
        if (cause == null) cause = e;
        throw new TypeException(e.toString() + " " + moduleName + ":" + typeName + "=" + className, cause);
      }
      catch(Throwable e)
      {
        throw new TypeException(e.toString() + " " + moduleName + ":" + typeName + "=" + className, e);
      }
    }
  }
  /**
   * Values are Type or String. The map is not synchronized.
   */
  protected Map<String, Object> types = new HashMap(63);

  /**
   * Register an existing BType instance for a simple name.
   */
  public void register(String typeName, Type type)
  {
    types.put(typeName, type);
  }

  /**
   * Register a class by name.
   */
  public void register(String typeName, String className)
  {
    types.put(typeName, className);
  }

///////////////////////////////////////////////////////////////////////////
// Extents
///////////////////////////////////////////////////////////////////////////

  public ZipFile getZipFile()
  {
    return moduleFile == null ? null: moduleFile.zip;
  }

///////////////////////////////////////////////////////////////////////////
// Lexicon
///////////////////////////////////////////////////////////////////////////

  /**
   * Get the named Lexicon.
   */
  public final Lexicon getLexicon(String language)
  {
    // One Lexicon per language is made on demand and shared. The map lock keeps concurrent callers
    // from creating two.
    synchronized (lexicons)
    {
      Lexicon lex = lexicons.get(language);
      if (lex == null)
        lexicons.put(language, lex = Lexicon.make(bmodule(), language));
      return lex;
    }

  }

  /**
   * Get language specific Lexicon with current
   * system runtime Lexicon.
   */
  public final Lexicon getLexicon()
  {
    // This caches the Lexicon for the current system language and refreshes it when that language
    // changes. A racing refresh still returns the shared instance from the map.
    if ((lexicon == null) ||
        !lexicon.language.equals(Sys.getLanguage()))
    {
      lexicon = getLexicon(Sys.getLanguage());
    }

    return lexicon;
  }

  Lexicon lexicon;
  final Map<String, Lexicon> lexicons  = new HashMap<>();

///////////////////////////////////////////////////////////////////////////
// Java
///////////////////////////////////////////////////////////////////////////

  /**
   * Gets the module jar file.
   */
  public File getFile() { return moduleFile.getFile(); }

  /**
   * Get the Java class name for the specified simple type name.
   */
  public String getTypeClassName(String typeName)
  {
    // Answers without loading anything. A class-name entry is returned as is; a loaded Type
    // reports its class.
    Object obj = types.get(typeName);
    if (obj == null)
      return null;
    else if (obj instanceof String)
      return (String)obj;
    else
      return ((Type)obj).getTypeClass().getName();
  }

  public boolean isSystemJar()
  {
    return isSystemJar;
  }

///////////////////////////////////////////////////////////////////////////
// Misc
///////////////////////////////////////////////////////////////////////////

  public String toString() { return modulePartName + '-' + vendor + '-' + vendorVersion; }

  /**
   * Instantiate all the builtin types.
   */
  public void loadAllTypes()
  {
    // A type that fails is logged and skipped, so the remaining types still load.
    String names[] = getTypeList();
    for(int i=0; i<names.length; ++i) {
      try {
        getType(names[i]);
      }
      catch(TypeException e)
      {
        ModuleManager.log.log(Level.SEVERE, "Cannot load type", e);
      }
    }
  }

  /**
   * True if this module has no zip file or its zip file is a
   * synthetic jar (.sjar).
   *
   */
  public boolean isSynthetic()
  {
    return (this.getZipFile() == null)
      || (this.getZipFile().getName().endsWith(".sjar"));
  }

  /**
   * True if this module has no zip file associated with it.
   *
   */
  public boolean isTransient()
  {
    return (this.getZipFile() == null);
  }

  /**
   * Returns true if the packages includes the package specified.
   */
  public boolean containsPackage(String packageName) {
    return packages.containsKey(packageName);
  }

  public int getManifestSchemaVersion()
  {
    return manifestSchemaVersion;
  }

  public ModuleFile moduleFile;
  protected Dependency[] depends;
  protected AxModuleContent axContent;
  protected byte manifestSchemaVersion;
  boolean isSystemJar;

  protected Map<String, String> packages = new HashMap(10);

  public boolean getCheckTpk(){ return checkTpk; }

  private boolean checkTpk = false;

  public boolean getHasNiagaraPermissions()
  {
    return hasNiagaraPermissions;
  }

  /**
   * Indicates whether this module's permissions element contains a
   * niagara-permission-groups element.
   * */
  private boolean hasNiagaraPermissions = false;

  /**
   * List of all extension jars for this module.
   */
  ModuleExtJar[] extJars;

  ///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  /**
   * Construct from a parse XML form stored in the modules zip file.
   */
  void readXml(XElem e)
  throws IOException
  {
    // Attributes are read first because the final step needs moduleName. That step runs last so it
    // can clear the types read before it.
    readAttributes(e);
    readDependencies(e);
    readTypes(e);
    readExts(e);
    readPermissions(e);

    __postReadXml(); // processes invalid modules
  }

  private void readAttributes(XElem e)
  throws IOException
  {

    modulePartName = e.get("name");
    axContent = AxModuleContent.forModuleManifest(e);

    // Fall back to the profile implied by the module content
    RuntimeProfile runtimeProfile = RuntimeProfile.valueOf(e.get("runtimeProfile", null), null);
    if (runtimeProfile == null)
    {
      this.runtimeProfile = axContent.getEquivalentRuntimeProfile();
    }
    else
    {
      this.runtimeProfile = runtimeProfile;
    }
    // A manifest without moduleName uses the part name as the module name.
    moduleName = e.get("moduleName", modulePartName);
    // Schema 3 applies only when both moduleName and runtimeProfile are absent; either one present
    // means schema 4.
    if ( (e.get("moduleName", null) == null) && (e.get("runtimeProfile", null) == null))
    {
      manifestSchemaVersion = 3;
    }
    else
    {
      manifestSchemaVersion = 4;
    }

    releaseDate = LicenseUtil.getDateAttributeValue(e, "releaseDate");

    String s = null;

    s = e.get("bajaVersion");
    bajaVersion = new Version(s);

    s = e.get("vendorVersion");
    vendorVersion = new Version(s);

    description = e.get("description");
    vendor = e.get("vendor");
    preferredSymbol = e.get("preferredSymbol");
  }


  private void readDependencies(XElem e)
  throws IOException
  {
    XElem x = e.elem("dependencies");
    if (x == null) return;
    // A missing optional attribute becomes null, which the compatibility checks treat as no
    // constraint. With no dependencies element, depends stays null.
    depends = Arrays.stream(x.elems("dependency")).map(el ->
    {
      String name = el.get("name");
      String bajaVersion = el.get("bajaVersion", null);
      String vendor = el.get("vendor", null);
      String vendorVersion = el.get("vendorVersion", null);
      Version v1 = bajaVersion == null ? null : new Version(bajaVersion);
      Version v2 = vendorVersion == null ? null : new Version(vendorVersion);
      return new Dependency(name, v1, vendor, v2);
    }).toArray(Dependency[]::new);

  }

  private void readTypes(XElem e)
  throws IOException
  {
    XElem x = e.elem("types");
    if (x == null) return;
    XElem[] elems = x.elems("type");
    for (XElem el : elems)
    {
      String name  = el.get("name");
      String klass = el.get("class");
      types.put(name, klass);

      // Also create entries for all unique packages in the module
      int i = klass.lastIndexOf('.');
      // For example, "a.b.BFoo" gives package "a.b", and a class with no dot gives "".
      String pack = (i == -1) ? "" : klass.substring(0, i);
      // Used as a set: key and value are the same string.
      if (!packages.containsKey(pack))
        packages.put(pack, pack);
    }
  }

  private void readExts(XElem e)
  throws IOException
  {
    XElem x = e.elem("extFiles");
    if (x == null) return;

    XElem[] elems = x.elems("extFile");
    // With no extFiles element, extJars stays null.
    extJars = new ModuleExtJar[elems.length];
    for(int i=0; i<elems.length; ++i)
    {
      extJars[i] = new ModuleExtJar(elems[i]);
    }
  }

  private void readPermissions(XElem e) throws IOException
  {
    XElem permissions = e.elem("permissions");

    // Declaring java-permissions is what turns checkTpk on.
    if(permissions != null && permissions.elem("java-permissions") != null)
    {
      checkTpk = true;
    }

    if(permissions != null && permissions.elem("niagara-permission-groups") != null)
    {
      hasNiagaraPermissions  = true;
    }
  }

  /**
   * Handle invalid modules list - clears NModule types if it's invalid.
   */
  private void __postReadXml()
  {
    NRegistry registry = AccessController.doPrivileged((PrivilegedAction<NRegistry>) () -> Nre.getRegistryManager());
    String[] invalid = registry.getInvalidModules();
    if (invalid == null) return;
    for(int i=0; i<invalid.length; ++i)
    {
      if (moduleName.equals(invalid[i]))
      {
        // The map is emptied and then wrapped read-only, so a later register on an invalid module
        // throws instead of adding types. The cached list is dropped so it cannot expose the old
        // names.
        types.clear();
        types = Collections.unmodifiableMap(types);
        typeList = null;
        throw new ModuleException("Unsupported " + moduleName + " module");
      }
    }
  }
}
