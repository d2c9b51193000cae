/*
 * Maps requests for module files onto source directories on disk, but only when a development mode
 * is requested through system properties and granted by a license attribute.
 * makeModuleDevOrdTarget looks up the request's authority in a properties file (or in Properties
 * given to the constructor), then tries each candidate source subdirectory in order and returns
 * the first local file that resolves. The license check runs lazily on the first isEnabled call,
 * and a successful check triggers a one-time initialize that fills the extension set and the
 * ordered source list. Until initialize has run, both collections are empty.
 */
package com.tridium.util;

import com.tridium.sys.Nre;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;

/**
 * Utils for connecting a running station to module source code outside of normal
 * release/dist modules.
 * <p>
 * Example of mapping to paths (build directory not prioritized):
 * <p>
 * {{moduleName}}-ux/src
 * {{moduleName}}-ux/build/src
 * {{moduleName}}-ux/srcTest
 * {{moduleName}}-ux/build/srcTest
 * ... (the other runtime profiles)
 * src
 * build/src
 * srcTest
 * build/srcTest
 */
public class ModuleDev
{

  private static final Logger moduleDevLog = Logger.getLogger("niagara.module.dev");
  /**
   * Because of getAndSet, any later call to initialize returns at once, so the source list and
   * extension set are built a single time per instance.
   */
  private final AtomicBoolean initialized = new AtomicBoolean(false);
  /**
   * Fixed when the class loads: true when niagara.module.dev is set and a station home exists, or
   * when niagara.module.dev.wb is set.
   */
  private static final boolean moduleDevRequested;
  private static final String moduleDevExtensionsPropName = "niagara.module.dev.supportedExtensions";
  /**
   * Chooses which of the two orders addSrcLists uses for the build and plain source directories.
   */
  private static final boolean prioritizeBuildDirectory;
  /**
   * Matches the literal {{moduleName}} token inside the source-list entries.
   */
  private static final Pattern MODULE_NAME_TOKEN_REGEX = Pattern.compile("\\{\\{moduleName\\}\\}");
  /**
   * The supportedExtensions system property adds to this list and never replaces it.
   */
  private final static String defaultExtensions = "js,css,vm,htm,html,hbs,jpg,gif,png,less,map";
  private static final String moduleDevFileName = "moduledev.properties";
  private static final String moduleDevPropName = "niagara.module.dev";
  private static final String moduleDevWbPropName = "niagara.module.dev.wb";

  /**
   * Three states: null means not yet checked, otherwise it holds the cached result so the license
   * manager is queried only once.
   */
  private Boolean licenseOk = null;
  private Set<String> supportedExtensions = new HashSet<>();
  private File moduleDevFile;
  private Properties moduleDevProperties;
  /**
   * Candidate subdirectories in lookup order, still holding the module name token; empty until
   * initialize runs.
   */
  private List<String> moduleDevSrcList = new ArrayList<>();

  static
  {
    moduleDevRequested = isModuleDevRequested();
    prioritizeBuildDirectory = AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> Boolean.getBoolean("niagara.module.dev.prioritizeBuildDirectory"));
  }


  /**
   * With no Properties given, every lookup reads etc/moduledev.properties under the Niagara home
   * again, so edits to the file apply without a restart.
   */
  public ModuleDev()
  {
    this.moduleDevFile = new File(Sys.getNiagaraHome(), "etc" + File.separator + moduleDevFileName);
  }

  /**
   * The supplied Properties are returned directly by readModuleDevProperties, which skips the
   * enabled and extension checks.
   */
  public ModuleDev(Properties moduleDevProperties)
  {
    this.moduleDevProperties = moduleDevProperties;
  }

  /**
   * The requested flag is tested first, so when the mode was not requested the license manager is
   * never consulted and initialize never runs.
   */
  public boolean isEnabled() { return moduleDevRequested && isLicensed(); }

  /**
   * Returns empty when the module has no mapping; throws UnresolvedException when a mapping exists
   * but no candidate directory holds the file.
   */
  public Optional<OrdTarget> makeModuleDevOrdTarget(FilePath path)
  {
    ModuleDevEntry entry = readModuleDevEntry(path);

    if (null != entry)
    {
      final String moduleName = entry.moduleName;
      final String modulePath = entry.moduleDir;

      // Removes a leading segment whose length comes from entry.moduleName, so the rest of the
      // body is appended straight after each source directory.
      final String fileAddress = path.getBody().substring(moduleName.length() + 2);

      for (String src : moduleDevSrcList)
      {
        // For module foo, "{{moduleName}}-ux/src" becomes "foo-ux/src"; the unprefixed entries
        // such as "src" have no token and stay as they are.
        src = MODULE_NAME_TOKEN_REGEX.matcher(src).replaceFirst(moduleName);

        FilePath fp = new FilePath(String.format("/%s/%s%s", modulePath, src, fileAddress));
        // A null result means this candidate did not resolve, so the loop moves on to the next
        // directory in priority order.
        OrdTarget nv = resolveLocalFile(fp);

        if (null != nv)
        {
          moduleDevLog.info(String.format("Module Dev (%s) -> %s", src, fp));
          return Optional.of(nv);
        }
      }

      throw new UnresolvedException(Objects.toString(path));
    }

    return Optional.empty();
  }

  private ModuleDevEntry readModuleDevEntry(FilePath ord)
  {
    Properties cfg = readModuleDevProperties(ord);

    if (cfg == null)
    {
      return null;
    }

    String ordAuthority = ord.getAuthority();
    String modulePath = cfg.getProperty(ordAuthority);

    if (modulePath == null && ordAuthority.endsWith("Test"))
    {
      // Note: a request for a `...Test` module with no entry falls back to the module name without the `Test` suffix.
      ordAuthority = ordAuthority.substring(0, ordAuthority.length() - 4);
      modulePath = cfg.getProperty(ordAuthority);
    }

    return (modulePath == null ? null : new ModuleDevEntry(ordAuthority, modulePath));
  }

  /**
   * Any IOException, including a missing file, is logged and gives null, which readModuleDevEntry
   * turns into no mapping.
   */
  private Properties readModuleDevProperties(FilePath path)
  {
    if (moduleDevProperties != null)
    {
      return moduleDevProperties;
    }

    if (!isModuleDevSupported(path))
    {
      return null;
    }

    return AccessController.doPrivileged((PrivilegedAction<Properties>) () -> {

      try (InputStream builtinIn = new FileInputStream(moduleDevFile))
      {
        Properties cfg = new Properties();
        cfg.load(builtinIn);
        return cfg;
      }
      catch (IOException e)
      {
        moduleDevLog.log(Level.SEVERE, String.format("Error accessing moduledev file: %s", path), e);
        return null;
      }
    });
  }

  private boolean isModuleDevSupported(FilePath path)
  {
    // The extension must be in the set filled by initialize, so only listed file types are
    // redirected.
    return isEnabled() && supportedExtensions.contains(getFileExtension(path));
  }

  /**
   * Only UnresolvedException is turned into null; any other failure, such as a target that is not
   * a BIFile, propagates to the caller.
   */
  public OrdTarget resolveLocalFile(FilePath path)
  {
    try
    {
      BIFile fx = (BIFile) BOrd.make(path).get();
      OrdTarget nh = BLocalHost.INSTANCE.getNavOrd().resolve();  // capture app context
      return new OrdTarget(nh, (BObject) fx);
    }
    catch (UnresolvedException dne)
    {
      return null;
    }
  }

  /**
   * The path is lowercased to match the lowercased extension set; for "/a/View.JS" the result is
   * "js", and a path with no dot is returned whole.
   */
  private static String getFileExtension(FilePath fp)
  {
    String path = fp.toString();
    path = path.toLowerCase();
    int i = path.lastIndexOf('.');
    return (0 <= i) ? path.substring(i + 1) : path;
  }

  /**
   * initialize runs only when the check succeeds, so an unlicensed instance keeps empty extensions
   * and source lists.
   */
  private boolean isLicensed()
  {
    if (licenseOk == null)
    {
      // null means we have not tested for licensing; will assign true if license is enabled or false if
      // otherwise.

      licenseOk = isLicenseManagerInstalled() && isModuleDevFeatureLicensed();  // assign & return license; false if not licensed.
      if (licenseOk)
      {
        initialize();
      }
    }

    return licenseOk;
  }

  private boolean isLicenseManagerInstalled()
  {
    // True when a license manager is available, or when the boot environment is not remote.
    return (Sys.getLicenseManager() != null || !Nre.bootEnv.isRemote());
  }

  private boolean isModuleDevFeatureLicensed()
  {
    // Without a license manager, a remote boot environment cannot validate the feature.
    if (Sys.getLicenseManager() == null && Nre.bootEnv.isRemote())
      return false;

    try
    {
      // The "moduleDev" boolean attribute of the "developer" feature must be present and true; a
      // missing attribute counts as false.
      boolean licensed =
          Sys.getLicenseManager().checkFeature("tridium", "developer").getb("moduleDev", false);

      if (!licensed)
      {
        moduleDevLog.warning("Module Dev mode requested but could not be enabled: missing attribute \"moduleDev\" on \"developer\" feature.");
      }
      return licensed;
    }
    catch (FeatureNotLicensedException fnle)
    {
      moduleDevLog.warning("Module Dev mode requested but could not be enabled: missing license feature: " + fnle.getMessage());
      return false;
    }
  }

  private void initialize()
  {

    if (initialized.getAndSet(true))
    {
      return;
    }

    // Logged at SEVERE so the warning appears even under strict log levels.
    moduleDevLog.severe("*** Module Dev Mode Enabled: this should NOT be enabled for a release/production environment! ***");

    supportedExtensions = getSupportedExtensions();

    final RuntimeProfile[] profiles = RuntimeProfile.values();

    // ux sorts before every other profile; the remaining profiles keep their enum order.
    Comparator<RuntimeProfile> runtimeProfileComparator = (a, b) -> {
      if (a == RuntimeProfile.ux)
      {
        return -1;
      }
      return a.compareTo(b);
    };
    Arrays.sort(profiles, runtimeProfileComparator);

    // Built in a local list and assigned to the field only when complete.
    final List<String> moduleDevSrcList = new ArrayList<>();

    for (RuntimeProfile profile : profiles)
    {
      // For the ux profile the prefix is "{{moduleName}}-ux/", giving four candidates under that
      // directory.
      addSrcLists(moduleDevSrcList, String.format("{{moduleName}}-%s/", profile.name()));
    }

    // The module root directories are tried after every profile-specific directory.
    addSrcLists(moduleDevSrcList, "");
    this.moduleDevSrcList = moduleDevSrcList;
  }

  /**
   * Adds four entries per prefix; by default, prefix "" gives src, build/src, srcTest,
   * build/srcTest, while prioritizing gives both build directories first.
   */
  private static void addSrcLists(List<String> srcs, String prefix)
  {
    if (prioritizeBuildDirectory)
    {
      srcs.add(prefix + "build/src");
      srcs.add(prefix + "build/srcTest");
      srcs.add(prefix + "src");
      srcs.add(prefix + "srcTest");
    }
    else
    {
      srcs.add(prefix + "src");
      srcs.add(prefix + "build/src");
      srcs.add(prefix + "srcTest");
      srcs.add(prefix + "build/srcTest");
    }
  }

  private static String[] getModuleDevExtensionList()
  {

    String ext0 = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty(moduleDevExtensionsPropName));
    String extN;

    if (ext0 == null)
    {
      extN = defaultExtensions;
    }
    else
    {
      // Default and extra extensions are joined with a comma, so duplicates are possible but
      // collapse in the set built by getSupportedExtensions.
      extN = defaultExtensions + "," + ext0;
    }

    return extN.split(",");
  }

  private static boolean isModuleDevRequested()
  {
    return AccessController.doPrivileged(
        (PrivilegedAction<Boolean>) () -> (Boolean.getBoolean(moduleDevPropName) && Sys.getStationHome() != null) || Boolean.getBoolean(moduleDevWbPropName));
  }


  private static Set<String> getSupportedExtensions()
  {
    // Entries are trimmed, lowercased and empties dropped, so " TS, ,Md" adds ts and md.
    return Arrays.stream(getModuleDevExtensionList())
        .map(e -> e.trim().toLowerCase())
        .filter(e -> !e.isEmpty())
        .collect(Collectors.toSet());
  }

  private static class ModuleDevEntry
  {
    String moduleName;
    /**
     * moduleName may be the shortened name from the Test fallback, not the requested authority.
     */
    String moduleDir;

    private ModuleDevEntry(String moduleName, String moduleDir)
    {
      this.moduleName = moduleName;
      this.moduleDir = moduleDir;
    }
  }
}
