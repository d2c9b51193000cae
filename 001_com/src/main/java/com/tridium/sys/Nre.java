package com.tridium.sys;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.logging.LogSettings;
import com.tridium.nre.bootstrap.Bootstrap;
import com.tridium.nre.diagnostics.DiagnosticUtil;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.KeyRing;
import com.tridium.nre.security.KeyRingFactory;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.SecurityConstants;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.nre.security.TextFileSignatureVerifier;
import com.tridium.nre.security.fips.EntrustProviderManager;
import com.tridium.nre.security.fips.FipsProviderManager;
import com.tridium.nre.security.policy.IPolicyDelegate;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.nre.security.policy.NiagaraPolicyUtil;
import com.tridium.nre.util.SecurityManagerUtil;
import com.tridium.security.GrantAllPermissionGroupStore;
import com.tridium.security.ModulePolicyDelegate;
import com.tridium.security.NiagaraPermissionGroupFactory;
import com.tridium.security.SecuritySpyDir;
import com.tridium.sys.diagnostics.DiagnosticSpy;
import com.tridium.sys.engine.EngineManager;
import com.tridium.sys.engine.LeaseManager;
import com.tridium.sys.license.NLicenseManager;
import com.tridium.sys.metrics.Metrics;
import com.tridium.sys.module.DefaultModulesFileManager;
import com.tridium.sys.module.ManagedModuleFile;
import com.tridium.sys.module.ModuleCertValidator;
import com.tridium.sys.module.ModuleClassLoader;
import com.tridium.sys.module.ModuleManager;
import com.tridium.sys.module.NModule;
import com.tridium.sys.net.NetworkInterfaceManager;
import com.tridium.sys.registry.NRegistry;
import com.tridium.sys.resource.ResourceManager;
import com.tridium.sys.schema.SchemaManager;
import com.tridium.sys.service.ServiceManager;
import com.tridium.sys.spy.ConsoleSpyDir;
import com.tridium.sys.spy.LogSetupSpy;
import com.tridium.sys.spy.SysInfoSpy;
import com.tridium.sys.spy.SystemPropertiesSpy;
import com.tridium.sys.spy.UtilSpy;
import com.tridium.sys.station.StationManager;
import com.tridium.sys.stdout.StdoutManager;
import com.tridium.sys.test.TestWatcher;
import com.tridium.util.CommandLineArguments;
import com.tridium.util.ThrowableUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.file.BFileSystem;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseException;
import javax.baja.nav.BNavRoot;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.TextUtil;
import javax.baja.query.BQueryScheme;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.security.Auditor;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.spy.BSpySpace;
import javax.baja.spy.ObjectSpy;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.sys.BModuleSpace;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;
import javax.baja.util.PatternFilter;
import javax.baja.util.UserFileRepositoryCopy;

/**
 * Nre is the Niagara Runtime Environment launcher.
 * It boots the system and calls main on the specified
 * class with the given arguments.
 */
public class Nre
{
////////////////////////////////////////////////////////////////
// Exemption list
////////////////////////////////////////////////////////////////

  /**
   * This list hold the exemption list for tools which must run without SM.
   */
  private static final Set<String> smExemptionList = new HashSet<>();
  /**
   * Each tool appears in both forms that main accepts as its first parameter.
   */
  static
  {
    smExemptionList.add("test:javax.baja.test.TestRunner");
    smExemptionList.add("javax.baja.test.TestRunner");

    smExemptionList.add("migrator:com.tridium.migrator.Migrate");
    smExemptionList.add("com.tridium.migrator.Migrate");
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Starting time of system
   */
  public static final long bootTime = System.currentTimeMillis();

  /**
   * BootEnv created by main/boot.
   */
  public static BootEnv bootEnv;

  /**
   * Command line arguments used by main.
   */
  public static CommandLineArguments args;

  /**
   * Supported profiles
   */
  private static RuntimeProfile[] supportedProfiles = new RuntimeProfile[]{RuntimeProfile.rt, RuntimeProfile.ux, RuntimeProfile.wb, RuntimeProfile.se, RuntimeProfile.doc};

  /**
   * "nre" followed by the command line argument string
   */
  public static String commandLine;

  /**
   * System property {@code niagara.home} major install directory
   */
  public static File niagaraHome;

  /**
   * System property {@code niagara.user.home} per user install directory.
   * This value may be the same as niagaraHome.
   */
  public static File niagaraUserHome;

  /**
   * Directory to hold settings & files that cannot be isolated per user as they would change for other users.
   */
  public static File niagaraSharedUserHome;

  /**
   * Developer specific home directory (usually NIAGARA_DEV_HOME)
   */
  private static File niagaraDevHome = null;

  /**
   * Directory used for accessing credentials of the current client.
   */
  public static File credentialsHome = null;

  /**
   * The shared directory of the current station.
   */
  public static File stationHome = null;

  /**
   * The protected home directory of the current station.
   */
  public static File protectedStationHome = null;

  /**
   * ThreadGroup for "main"
   */
  public static ThreadGroup mainThreadGroup;

  /**
   * SpyDir for system managers
   */
  public static SpyDir spySysManagers;

  /**
   * The spy directory where security info
   * page(s) will exist.
   */
  public static SpyDir securitySpy;

  /**
   * Current locale language such as "en".
   */
  public static String language = "en";

  /**
   * Global auditor for system wide
   */
  public static Auditor auditor;

  /**
   * Unit Conversion Level
   */
  public static int unitConversion = 0;

  /**
   * Global vmUuid unique for each boot session.
   */
  public static String vmUuid;

////////////////////////////////////////////////////////////////
// System Managers
////////////////////////////////////////////////////////////////

  private static StdoutManager stdoutManager;
  private static ModuleManager moduleManager;
  private static NRegistry registryManager;
  private static SchemaManager schemaManager;
  private static EngineManager engineManager;
  private static LeaseManager leaseManager;
  private static ServiceManager serviceManager;
  private static NLicenseManager licenseManager;
  private static StationManager stationManager;
  private static ResourceManager resourceManager;
  private static Metrics.Recount metricsRecount;
  private static NetworkInterfaceManager networkInterfaceManager;

  private static ISecurityInfoProvider secInfProvider;

////////////////////////////////////////////////////////////////
// Booted flag
////////////////////////////////////////////////////////////////

  static boolean isBooted;
 /**
  * When platform is available this is set to the IPlatform instance.
  * ALWAYS use getPlatform() as some builds do not set this reference.
  *
  * @see #getPlatform
  */
  static BIPlatform platform;
  static boolean isStation;
  static boolean isRemote;

  /**
   * Cache if we have boot class onto which to dispatch our call.
   */
  static boolean hasBootClass;

  /**
   * Loaded by name, so BouncyCastle is found only if its jar is on this class's loader.
   */
  private static final String BC_PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider";

////////////////////////////////////////////////////////////////
// Bootstrap and main entry
////////////////////////////////////////////////////////////////

  static void usage()
  {
    println("");
    println("usage:");
    println("  nre [options] <class> [args]*");
    println("parameters:");
    println("  class        classname or module:classname to execute");
    println("  args         arguments to pass through to main");
    println("options:");
    println("  -version     print nre version");
    println("  -modules:<x> print modules which match specified pattern");
    println("  -hostid      print system host id");
    println("  -licenses    print licensing summary");
    println("  -props       dump system properties");
    println("  -locale:<x>  set the default locale (en_US)");
    println("  -@<option>   pass option to Java VM");
    println("  -testheap    test max heap size");
    println("  -buildreg    force rebuild of the registry");
    println("  -rp:<profileKey>[,<profileKey>]* use given runtime profiles");
    println("     <profileKey>: ux|wb|se|doc");
    println("");
  }

  /**
   * Bootstrap loads NRE, boots the system, and then invokes "main" on
   * the specified class passing through the app command line arguments.
   */
  public static void bootstrap(String[] argv)
  {
    main(argv);
  }

  /**
   * Main is the known java entry point.
   */
  public static void main(String[] argv)
  {
    boolean showSplash = false;
    try
    {
      //get the arguments as a string.
      StringBuilder sb = new StringBuilder("nre");
      for(String arg : argv)
        sb.append(' ').append(arg);
      commandLine = sb.toString();

      args = new CommandLineArguments(argv);

      if (args.hasOption("rp"))
      {
        supportedProfiles = parseSupportedProfiles(args.getOption("rp"));
      }

      // Options are checked in this order and the first one present wins. Each returns without
      // running a class. -rp is applied above, so these commands see the chosen profiles.
      if (args.hasOption("version"))  { version(); return; }
      if (args.hasOption("modules"))  { modules(args.getOption("modules")); return; }
      if (args.hasOption("hostid"))   { hostId(); return; }
      if (args.hasOption("km"))   { initKm(); return; }
      if (args.hasOption("licenses")) { licenses(); return; }
      if (args.hasOption("props"))    { dumpProps(); return; }
      if (args.hasOption("testheap"))   { testheap(); return; }
      if (args.hasOption("buildreg"))   { buildreg(); return; }
      if (args.hasOption("watch"))      { watch(args); return; }

      if (args.parameters.length < 1)
      {
        usage();
        return;
      }

      // Tests the raw argv[0], so the splash shows only when the workbench class is the very first
      // argument.
      if (argv.length > 0
              && "workbench:com.tridium.workbench.shell.WbMain".equals(argv[0]))
      {
        showSplash = true;
        showLoadingSplashScreen();
      }
      boot();

      sysLog.info("Niagara runtime booted (\"" + niagaraHome + "\") on "+ NreLib.getHostId()+" ("+(System.currentTimeMillis()-Bootstrap.bootTime)+"ms)");

      // Runs after boot, so an explicit -locale overrides a niagara.lang value applied during
      // boot.
      String lang = args.getOption("locale");
      if (lang != null)
        setDefaultLocale(lang);
      else
        setDefaultLocale(Locale.getDefault());

      NModule mod = null;
      String className = args.parameters[0];
      // colon > 0 means a leading ':' is not a module separator.
      // "workbench:com.tridium.workbench.shell.WbMain" gives module "workbench" and class
      // "com.tridium.workbench.shell.WbMain".
      int colon = className.indexOf(':');
      if (colon > 0)
      {
        String modName = className.substring(0, colon);
        className = className.substring(colon+1);
        try
        {
          // The first part that can load the class wins. If none can, mod stays null and runClass
          // falls back to Class.forName on the stripped class name.
          NModule[] parts = moduleManager.loadModuleParts(modName);
          for (NModule part : parts)
          {
            try
            {
              part.loadClass(className);
              mod = part;
              break;
            }
            catch (ClassNotFoundException e)
            {
              // continue....
            }
          }
        }
        catch (ModuleNotFoundException e)
        {
          fatal("FATAL: Module not found: " + modName);
        }
      }

      // Everything after argv[0] is passed through to the launched main unparsed.
      String[] cargs = new String[argv.length-1];
      System.arraycopy(argv, 1, cargs, 0, cargs.length);
      runClass(mod, className, cargs);
    }
    catch (FatalException e)
    {
      // fatal() has already printed its message; exit -7 is shared with other boot failures.
      System.exit(-7);
    }
    catch (Throwable e)
    {
      // A LicenseException reaching this point exits with -3. Anything else exits with -7.
      sysLog.log(Level.SEVERE, "Cannot boot", e);
      if (e instanceof LicenseException)
        System.exit(-3);
      else
        System.exit(-7);
    }
    finally
    {
      if (showSplash)
      {
        hideLoadingSplashScreen();
      }
    }
  }

  private static RuntimeProfile[] parseSupportedProfiles(String profileList)
  {
    Set<RuntimeProfile> profileSet = new TreeSet<>();
    // rt is always included. The TreeSet drops duplicates, and unknown keys are logged and
    // ignored. "ux,wb,zz" gives rt, ux, wb and one warning for "zz".
    profileSet.add(RuntimeProfile.rt);

    for (String key : profileList.split(","))
    {
      RuntimeProfile profile = RuntimeProfile.valueOf(key, null);
      if (profile != null)
      {
        profileSet.add(profile);
      }
      else
      {
        sysLog.log(Level.WARNING, String.format("%s is not a valid runtime profile", key));
      }
    }

    return profileSet.toArray(new RuntimeProfile[profileSet.size()]);
  }

  private static boolean shouldCheckNreLicense(final NModule mod, final String className)
  {
    // The two exemptions apply only when the class was named with its module prefix; a bare class
    // name is always license checked.
    if (mod != null)
    {
      if ("workbench".equals(mod.getModuleName())
              && "com.tridium.workbench.shell.WbMain".equals(className))
      {
        return false;
      }
      if ("portalApi".equals(mod.getModuleName())
              && "com.tridium.portal.util.LicenseDownload".equals(className))
      {
        return false;
      }
    }
    return true;
  }

  private static void showLoadingSplashScreen()
  {
    loadingSplashScreen("show");
  }

  private static void hideLoadingSplashScreen()
  {
    loadingSplashScreen("hide");
  }

  /**
   * The splash class is looked up by name, so a runtime without it just skips the splash; every
   * failure is ignored.
   */
  private static void loadingSplashScreen(String showOrHide)
  {
    try
    {
      Class<?> loadingScreen = Class.forName("com.tridium.splash.ui.LoadingSplashScreen");
      Method getInstance = loadingScreen.getDeclaredMethod("getInstance");
      Object instance = getInstance.invoke(null);
      Method show = loadingScreen.getDeclaredMethod(showOrHide);
      show.invoke(instance);
    }
    catch (Throwable ignore)
    {
      //ignore
    }
  }

  static void runClass(NModule mod, String className, String[] cargs)
  {
    // The nre license is checked before the class is even loaded.
    if (shouldCheckNreLicense(mod, className))
    {
      licenseManager.checkFeature("Tridium", "nre");
    }

    // load/find class
    Class<?> c = null;
    try
    {
      if (mod != null)
        c = mod.loadClass(className);
      else
        c = Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      fatal("FATAL: Cannot find class: " + className);
    }

    // find main method
    Method m = null;
    try
    {
      // getMethod finds only public methods, so a non-public main also ends in the "No main" path.
      Class<?>[] params = { (new String[0]).getClass() };
      assert c != null;
      m = c.getMethod("main", params);
      if (!m.getReturnType().equals(void.class)) fatal("FATAL: Main must return void: " + className);
      if (!Modifier.isPublic(m.getModifiers())) fatal("FATAL: Main must be public: " + className);
      if (!Modifier.isStatic(m.getModifiers())) fatal("FATAL: Main must be static: " + className);
    }
    catch (Exception e)
    {
      fatal("FATAL: No main: " + className);
    }

    // invoke method
    try
    {
      Object[] args = { cargs };
      assert m != null;
      m.invoke(null, args);
    }
    catch (InvocationTargetException e)
    {
      // Logs the exception thrown by the launched main rather than the reflective wrapper.
      sysLog.log(Level.SEVERE, "Cannot boot", e.getTargetException());
      System.exit(-7);
    }
    catch (Throwable e)
    {
      sysLog.log(Level.SEVERE, "Cannot boot", e);
      System.exit(-7);
    }
  }

  /**
   * Utility to set default vm Locale
   */
  public static void setDefaultLocale(String lang)
  {
    try
    {
      StringTokenizer st = new StringTokenizer(lang, "_");
      String c;
      String s;
      String t = "";
      // An empty string has no first token, so this throws, the trace is printed and the default
      // locale is left unchanged.
      c = st.nextToken();
      s = "";
      if (st.hasMoreTokens())
        s = st.nextToken();
      // Switching the delimiters to whitespace returns the rest of the string, including the
      // leading '_', which substring(1) drops. "en_US_a_b" gives language "en", country "US",
      // variant "a_b".
      if (st.hasMoreTokens())
        t = st.nextToken(" \t\n\r\f").substring(1);
      setDefaultLocale(new Locale(c, s, t));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Utility to set default vm Locale
   */
  public static void setDefaultLocale(Locale locale)
  {
    Locale.setDefault(locale);
    language = Locale.getDefault().getLanguage();
  }

  /**
   * Utility to set default vm TimeZone
   */
  public static void setDefaultTimeZone(String id)
  {
    try
    {
      TimeZone tz = TimeZone.getTimeZone(id);
      // TimeZone.getTimeZone falls back to GMT for IDs it does not know, so the ID comparison is
      // what rejects unknown zones. A match ignores case.
      if (tz != null && tz.getID().equalsIgnoreCase(id))
        TimeZone.setDefault(tz);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

////////////////////////////////////////////////////////////////
// Dump instrumentation
////////////////////////////////////////////////////////////////

  static void dumpProps()
  {
    // Boots first so that defaults/system.properties are part of the listing.
    boot();

    // get props
    List<String> propsList = new ArrayList<>();
    Enumeration<?> en = AccessController.doPrivileged((PrivilegedAction<Properties>) System::getProperties).propertyNames();
    while (en.hasMoreElements())
    {
      String name = en.nextElement().toString();
      String val = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty(name));
      propsList.add(name + " = " + val);
    }
    Collections.sort(propsList);

    // dump
    for (int i=0; i<propsList.size(); ++i)
    {
      String prop = propsList.get(i);
      System.out.println(prop);
    }
  }

////////////////////////////////////////////////////////////////
// Boot
////////////////////////////////////////////////////////////////

  /**
   * Boot the Niagara runtime with the default boot environment.  See
   * {@link BootEnv} for details on how environment is configured.
   */
  public static boolean boot()
  {
    return boot(new DefaultBootEnv());
  }

  /**
   * Boot the Niagara runtime.
   */
  public static synchronized boolean boot(BootEnv env)
  {
    // If we've already booted, don't reboot
    if (isBooted) return false;
    // The flag is set before any boot step runs. A boot that fails partway is therefore never
    // retried; a later call just returns false.
    isBooted = true;

    bootEnv = env;
    isRemote = env.isRemote();

    // setup niagara home and user home
    niagaraHome = env.getNiagaraHome();
    niagaraUserHome = env.getNiagaraUserHome();

    // create the stdout manager
    stdoutManager = new StdoutManager();

    LogSettings.bootstrap(niagaraUserHome);
    // log how this thing started up
    sysLog.log(Level.INFO,"Logging initialized");

    //Ensure we have the shared directory for the logged in user.
    niagaraSharedUserHome = new File(niagaraUserHome, "shared");
    if (!niagaraSharedUserHome.exists())
    {
      try
      {
        if (!niagaraSharedUserHome.mkdir())
          sysLog.log(Level.SEVERE, "Failed to create shared user home directory");
      }
      catch (SecurityException e)
      {
        sysLog.log(Level.SEVERE, "Failed to create shared user home directory", e);
      }
    }

    // loadSecurityProviders reads bootEnv.isRemote(), so bootEnv must be assigned first, as it is
    // above.
    loadSecurityProviders();

    // Key rings must load before verifyPolicyFiles and ModuleCertValidator, because both read
    // secInfProvider, which is set only by loadKeyRings.
    loadKeyRings();

    // if TPK cannot be checked, log a warning.
    if(!SecurityConstants.canCheckTpk())
    {
      sysLog.log(Level.WARNING, "**** DEVELOPER BUILD FOR INTERNAL TRIDIUM USE ONLY ****");
    }
    
    verifyPolicyFiles();

    try
    {
      ModuleCertValidator.initialize(CoreCryptoManager.get(secInfProvider));
    }
    catch (Exception e)
    {
      sysLog.severe("Could not initialize security subsystem");
      System.exit(-6);
    }

    // what are the arguments we need to check.
    // Assume we don't need to build cred home.
    boolean needsCredentialsHome = false;
    // args is null when boot is called without main, which is treated as having no boot class.
    String[] bootArgs = (args != null) ? args.parameters : new String[0];
    // A station boot expects the station class first and the station name second. Its homes are
    // "<niagaraUserHome>/stations/<name>" and that path plus "/shared".
    if(bootArgs.length >= 2 && bootArgs[0].equals("com.tridium.sys.station.Station"))
    {
      // The user is running a station so set up the station home directories.
      // The shared directory is only created if the station directory exists.
      String stationName = bootArgs[1];
      protectedStationHome = new File(niagaraUserHome, "stations" + File.separator + stationName);
      stationHome = new File(protectedStationHome, "shared");

      //Ensure the shared station directory exists.
      if (protectedStationHome.exists() && !stationHome.exists())
      {
        // Uses mkdir, not mkdirs, so the shared directory is created only inside a station
        // directory that already exists. A failure is logged and boot continues.
        try
        {
          if (!stationHome.mkdir())
            sysLog.log(Level.SEVERE, "Failed to create shared station home directory");
        }
        catch (SecurityException e)
        {
          sysLog.log(Level.SEVERE, "Failed to create shared station home directory", e);
        }
      }
      isStation = true;
      hasBootClass = true;
    }
    else
    if(bootArgs.length >= 1)
    {
      // Only a non-station launch builds the credentials home below.
      hasBootClass = true;

      // Non-station launches need the user home; failing to create it is fatal.
      if (!niagaraUserHome.exists())
      {
        if (!niagaraUserHome.mkdirs())
        {
          fatal("Could not create user home directory");
        }
      }

      //always need to build it if they are launching something.
      needsCredentialsHome = true;
    }

    // init modules hook
    DefaultModulesFileManager.get().ifPresent(m -> m.init(true));

    // initialize the grant all policy manager
    NiagaraPermissionGroupFactory.init();
    // The policy type depends on isStation, which is set above, so this must stay after the
    // argument check.
    NiagaraPolicyUtil.init(new GrantAllPermissionGroupStore(),
            isStation ? NiagaraPolicy.PolicyType.STATION : NiagaraPolicy.PolicyType.WORKBENCH,
            new IPolicyDelegate[]{new ModulePolicyDelegate()});

    // if checking version force log level to minimum
    if (args != null && args.hasOption("version"))
    {
      // Keeps boot log output from mixing with the version printout.
      Logger.getLogger("").setLevel(Level.SEVERE);
      Logger.getLogger("sys.registry").setLevel(Level.SEVERE);
    }

    // build the credentials home if a boot class other than a station is launched.
    if(needsCredentialsHome)
      buildCredentialsHome();

    // set the thread factory of the common ForkJoinPool.
    AccessController.doPrivileged((PrivilegedAction<String>) () -> System.setProperty("java.util.concurrent.ForkJoinPool.common.threadFactory", "java.util.concurrent.ForkJoinPool$DefaultForkJoinWorkerThreadFactory"));
    //load all system properties.
    loadSystemProperties();

    // verify any diagnostic settings
    DiagnosticUtil.checkDiagnosticSecurityManager();

    // if niagara.forceTimeHighResolution then start thread
    // which sleeps forever in order force 1ms resolution
    checkSystemTimeWorkaround();

    //set the locale from niagara.lang, which may come from system.properties
    String niagaraLang = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("niagara.lang",null));
    // niagara.lang may come from system.properties, which is loaded above; that load also precedes
    // the other property reads in this method.
    if (niagaraLang != null)
      setDefaultLocale(niagaraLang);

    //Save off the main threadGroup for other system resources.
    mainThreadGroup = Nre.findMainThreadGroup(Thread.currentThread().getThreadGroup());

    UserFileRepositoryCopy.copyFileRepo();

    // create additional system managers
    registryManager = new NRegistry();
    schemaManager = new SchemaManager();
    moduleManager = new ModuleManager();
    engineManager = new EngineManager();
    leaseManager = new LeaseManager();
    serviceManager = new ServiceManager();
    licenseManager = NLicenseManager.make();
    stationManager = new StationManager();
    resourceManager = new ResourceManager();
    metricsRecount = new Metrics.Recount();
    networkInterfaceManager = new NetworkInterfaceManager();

    // spies
    Spy.ROOT.add("sysInfo", new SysInfoSpy());
    Spy.ROOT.add("stdout", stdoutManager.new SpyPage());
    Spy.ROOT.add("console", new ConsoleSpyDir());
    Spy.ROOT.add("systemProperties", new SystemPropertiesSpy());
    Spy.ROOT.add("sysManagers", spySysManagers = new SpyDir());
    Spy.ROOT.add("util", new UtilSpy());
    Spy.ROOT.add("classLoaders", new ModuleClassLoader.LoaderSpy());
    Spy.ROOT.add("metrics", new Metrics.MetricSpy());
    Spy.ROOT.add("logSetup", new LogSetupSpy());
    Spy.ROOT.add("securityInfo", securitySpy = new SecuritySpyDir());

    // initialize managers
    //
    // note: this order is important because certain managers
    // must wait for other managers to be initialize first.
    //
    stdoutManager.postInit();
    // registryInit is kept to decide whether the permission audit report is written after all
    // managers are initialized.
    boolean registryInit = registryManager.postInit();
    // System jars are initialized after the registry and before the schema and license managers.
    moduleManager.initSystemJars();
    schemaManager.postInit();
    licenseManager.postInit();  // check for licensing during boot
    moduleManager.postInit();
    engineManager.postInit();
    leaseManager.postInit();
    serviceManager.postInit();
    stationManager.postInit();
    resourceManager.postInit();
    DiagnosticSpy.postInit();
    BQueryScheme.postInit();
    networkInterfaceManager.postInit();

    // If registry was rebuilt, log out an audit report for granted permissions
    if (registryInit)
    {
      // Runs after every manager is initialized because it needs the license manager and the
      // module file list.
      logPermissionGroups();
    }

    // Verify FIPS license status.
    verifyFipsLicense();

    // Verify Disable Security Manager license status.
    checkSecurityManagerDisable();

    // Check for unit test mode
    if (AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> Boolean.getBoolean("niagara.unitTestMode")))
    {
      sysLog.warning("System is running unit test mode. This may have unexpected effects in a production setting.");
    }

    // create nav root "/"
    Spy.ROOT.add("nav", new ObjectSpy(BNavRoot.INSTANCE));

    // force explicit singleton accessors to initialize
    BModuleSpace.INSTANCE.getNavName();
    BFileSystem.INSTANCE.getNavName();
    BSpySpace.INSTANCE.getNavName();

    // unique id for this boot session
    vmUuid = BUuid.make().toString();

    // Add the cryptography spy page if the platform module is present.
    try
    {
      // When not running a station, initialize the cert manager now
      if (stationHome == null)
        CertManagerFactory.getInstance();

      // A missing platCrypto module throws ModuleNotFoundException and is logged only at FINE
      // level.
      Class<?> cls = Sys.loadClass("platCrypto", "com.tridium.platcrypto.spy.CryptoPlatformPage");
      if (cls != null)
      {
        securitySpy.add("Cryptography Info", (Spy)cls.getConstructor().newInstance());
      }
    }
    catch(ModuleNotFoundException e)
    {
      sysLog.fine("Platform cryptography module is not installed, skipping cryptography initialization");
    }
    catch(Exception e)
    {
      sysLog.log(Level.WARNING, "Failed to initialize the platform cryptography manager: ", e);
    }

    // The environment variable wins over the niagara.dev.home property.
    initDevEnvironment();

    // initialize ThreadLocalRandom
    ThreadLocalRandom.current();

    DefaultModulesFileManager.get().ifPresent(m -> m.clearCachedManifests());

    return true;
  }

  /**
   * Look up the top of the thread group tree.
   *
   * @param tg The ThreadGroup to begin searching with.
   * @return The current ThreadGroup if it is the main group else the parent group that is 'main'
   */
  public static ThreadGroup findMainThreadGroup(ThreadGroup tg)
  {
    //Check permissions.
    NiagaraBasicPermission fmtg = new NiagaraBasicPermission("FIND_MAIN_THREAD_GROUP");
    // The permission is checked against the caller before the privileged search runs.
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkPermission(fmtg);

    return AccessController.doPrivileged(new FindMainThreadGroupPrivilegedAction(tg));
  }

  /**
   * Create the default credentials directory under the user home
   * if the credentials home has not been set.
   */
  static void buildCredentialsHome()
  {
    // A credentials home set beforehand is kept. The default is
    // "<niagaraUserHome>/etc/credentials", and failing to create it is fatal.
    if(credentialsHome == null)
    {
      // build up the default credentials home
      credentialsHome = new File(niagaraUserHome, "etc" + File.separator + "credentials");
      if (!credentialsHome.exists())
      {
        sysLog.fine("creating user credentials directory");
        if (credentialsHome.mkdirs() == false)
          fatal("could not create user credentials directory");
      }
    }
  }

  /**
   * Load default system properties from defaults/system.properties
   * but keep property values that were already set and are also
   * marked as set on the command line.
   */
  static void loadSystemProperties()
  {
    // A missing file is skipped silently. Any read error is printed and boot continues without
    // these defaults.
    File sysProps = new File(niagaraHome, "defaults" +File.separator+ "system.properties");
    if (sysProps.exists())
    {
      try
      {
        FileInputStream in = new FileInputStream(sysProps);
        Properties props = new Properties();
        props.load(in);
        in.close();

        addToSystemProperties(props);
      }
      catch (Throwable e) { System.out.println("ERROR: Cannot load " + sysProps + ": " + e); }
    }
  }

  private static void addToSystemProperties(Properties props)
  {
    for (String key : props.stringPropertyNames())
    {
      // A file value is applied unless both the property and its marker (NRE_PROP + key, e.g.
      // "cmdline::niagara.lang") are already set. A property set without its marker is
      // overwritten. Values are trimmed before they are stored.
      if (AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty(key)) == null ||
              AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty(NRE_PROP + key)) == null)
        AccessController.doPrivileged((PrivilegedAction<Object>) () -> System.getProperties().setProperty(key, props.getProperty(key).trim()));
    }
  }

  private static void verifyPolicyFiles()
  {
    // The path comes from the niagara.home system property, not the niagaraHome field. Any
    // verification failure of either file is fatal.
    String securityFile = new StringBuilder().append(AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("niagara.home"))).append(File.separator).append("security").append(File.separator).append("policy").append(File.separator).append("java.security").toString();
    try
    {
      // verify the security file.
      TextFileSignatureVerifier.verifyFile(securityFile, TextFileSignatureVerifier.CommentLine.SECURITY, getSecurityInfoProvider());
    }
    catch (Exception e)
    {
      fatal("Security file verification failed. Security files may have been tampered with. Cause is: [" + e.getMessage() + "]");
    }

    securityFile = Paths.get(AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("niagara.home")),"security","policy","java.policy").toString();
    try
    {
      // verify the policy file.
      TextFileSignatureVerifier.verifyFile(securityFile, TextFileSignatureVerifier.CommentLine.POLICY, getSecurityInfoProvider());
    }
    catch (Exception e)
    {
      fatal("Policy file verification failed. Policy files may have been tampered with. Cause is: [" + e.getMessage() + "]");
    }
  }

  static void loadSecurityProviders()
  {
    FipsProviderManager epm = new EntrustProviderManager();
    boolean isDecryptionSuccessful = false;

    if (epm.verifyProviders())
    {
      isDecryptionSuccessful = true;
    }

    try
    {
      if (isDecryptionSuccessful)
      {
        try
        {
          SecurityInitializer.initialize(epm.getProcessedProviders(), true);
          sysLog.log(Level.INFO, "FIPS providers successfully loaded.");
        }
        catch (Exception e)
        {
          // If the verified FIPS providers fail to initialize, boot falls back to BouncyCastle and
          // does not stop.
          sysLog.log(Level.SEVERE, "Error loading FIPS modules. Falling back to BouncyCastle. Cause is:");
          e.printStackTrace();

          // See if the bcprov.jar has been loaded
          Provider bcProvider[] = {(Provider) Class.forName(BC_PROVIDER, false, Nre.class.getClassLoader()).newInstance()};
          SecurityInitializer.initialize(bcProvider, false);
        }
      }
      else
      {
        // See if the bcprov.jar has been loaded
        try
        {
          // Without verified FIPS providers, BouncyCastle is required. A missing class is
          // tolerated only in a remote boot. Any other failure becomes a SecurityException.
          Provider bcProvider[] = {(Provider) Class.forName(BC_PROVIDER, false, Nre.class.getClassLoader()).newInstance()};
          SecurityInitializer.initialize(bcProvider, false);
        }
        catch(ClassNotFoundException e)
        {
          // Ok if we are remote
          if(bootEnv.isRemote() == false)
          {
            throw e;
          }
        }
      }
    }
    catch (Exception ex)
    {
      // well...we are doomed, can not have security without
      // loading a provider.
      throw new SecurityException("Could not load security providers: " + ex);
    }
  }
  
  private static void logPermissionGroups()
  {
    // Logging is skipped only when niagara.security.logPermissionGroups is exactly "false" and the
    // developer feature is licensed. Otherwise the report is written.
    boolean abortLog = false;

    //If the niagara.security.logPermissionGroups system property is false, check for developer license status
    if("false".equals(AccessController.doPrivileged((PrivilegedAction<String>)() ->
            System.getProperty("niagara.security.logPermissionGroups", "true"))))
    {
      try
      {
        Sys.getLicenseManager().checkFeature("tridium", "developer");
        abortLog = true;
      }
      catch(FeatureNotLicensedException ex) { /*System is not licensed for a developer feature set, report permission groups */ }
    }
    
    //abort logging if we're licensed for developer and system property is false
    if(abortLog)
    {
      return;
    }
    
    sysLog.info("Registry has changed. Checking modules for additional permissions.");
    
    //get registered modules
    DefaultModulesFileManager manager = (DefaultModulesFileManager)(DefaultModulesFileManager.get().get());
    Iterable<ManagedModuleFile> moduleList = manager.init(false);
    //track whether or not any perm groups are found
    boolean foundPerms = false;
    
    //check each module for any additional permissions
    for(ManagedModuleFile module : moduleList)
    {
      String moduleLocation;
      
      //get the corresponding .jar location for each module
      try
      {
        // A module whose file path cannot be canonicalized is skipped at FINE level and does not
        // abort the report.
        moduleLocation = NiagaraPolicyUtil.canonicalizeCodeSource(module.getFile().getPath());
      }
      catch(IOException ex)
      {
        sysLog.log(Level.FINE, ex, () -> "Could not map URL for module " + module.getModulePartName());
        continue;
      }
      
      //find all additional permissions for this module
      Set<NiagaraPermissionGroup> modulePerms = (NiagaraPolicyUtil.getAllPermissionGroups(moduleLocation).stream().collect(Collectors.toSet()));
      
      if(!modulePerms.isEmpty())
      {
        //note that we found some perms
        foundPerms = true;
        
        // The message is built by a supplier, so the permission text is assembled only when INFO
        // is enabled for this logger.
        sysLog.log(Level.INFO, () ->
        {
          StringJoiner joiner = new StringJoiner(System.lineSeparator());
          joiner.add("Additional permissions found for module <" + moduleLocation + ">:");
          
          for(NiagaraPermissionGroup perm : modulePerms)
          {
            joiner.add("Type: " + perm.getType());
            joiner.add(" Purpose: " + perm.getPurpose());
            joiner.add(" Parameters: " + perm.getParameters());
            joiner.add(" Risk Level: " + perm.getRiskLevel());
          }
          
          return joiner.toString();
        });
      }
    }
    
    if(!foundPerms)
    {
      sysLog.info("No additional permissions found.");
    }
  }

  /**
   * Reconciles the FIPS licensed status with whether the module is actually present.
   */
  private static void verifyFipsLicense()
  {
    // Outcomes: licensed and present does nothing; licensed but absent logs a warning; present but
    // unlicensed is fatal; neither does nothing. Any other exception from the license check also
    // ends in the warning.
    try
    {
      //check if FIPS is licensed
      Sys.getLicenseManager().checkFeature("tridium", "fips140-2");

      //if the FIPS module is not present, throw an exception
      if(!SecurityInitializer.isFips())
      {
        // Thrown only so the generic catch below logs the licensed-but-absent warning.
        throw new Exception();
      }
    }
    catch(FeatureNotLicensedException ex)
    {
      //if fips isn't licensed, but FIPS module is still present, don't continue
      if(SecurityInitializer.isFips())
      {
        fatal("FIPS module is present but FIPS is not licensed: [" + ex.getMessage() + "]");
      }
    }
    catch(Exception ex)
    {
      //if FIPS is licensed, but the FIPS module is missing, issue a warning
      sysLog.log(Level.WARNING, "FIPS is licensed but FIPS module is not present.");
    }
  }

  static void loadKeyRings()
  {
    // Default location is "<niagaraUserHome>/security" with key material ".km".
    loadKeyRings(niagaraUserHome.getAbsolutePath()+"/security", ".km", false);
  }
  
  static void loadKeyRings(String securityPath, String keyMaterialName, boolean clear)
  {
    try
    {
      // The provider is built once. Later calls do nothing, whatever path or name they pass.
      if (secInfProvider == null)
      {
        final File securityBasePath = new File(securityPath);
        
        // When clear is true, every file directly inside the security directory is deleted before
        // the key ring is opened.
        if (clear)
        {
          for (File f : (new File(securityPath)).listFiles())
            f.delete();
        }

        // The key ring file name is always ".kr"; only the key material name comes from the
        // caller.
        final KeyRing kr = KeyRingFactory.getInstance(securityBasePath, ".kr", keyMaterialName).getKeyRing();

        secInfProvider = new ISecurityInfoProvider()
        {
          public File getSecurityDir()
          {
            return securityBasePath;
          }

          public String getKeyMaterialName()
          {
            return keyMaterialName;
          }

          public String getKeyRingName()
          {
            return ".kr";
          }

          public KeyRing getKeyRing() { return kr; }
        };
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException("Unable to initialize key ring", e);
    }
    
  }
  
  /**
   * On systems we need 1ms time, we posted a startup property
   * niagara.forceTimeHighResolution=true which will force the
   * thread to stay active so the system uses 1ms resolution.
   */
  public static void checkSystemTimeWorkaround()
  {
    // Only the exact value "true" enables this.
    if ("true".equals(AccessController.doPrivileged((PrivilegedAction<String>) () ->
            System.getProperty("niagara.forceTimeHighResolution", "false"))))
    {
      sysLog.info("Forcing time to use 1ms resolution");
      new Thread()
      {
        {this.setDaemon(true);}
        @Override public void run()
        {
          // The thread is a daemon so it never keeps the VM alive. Interrupts are ignored, and it
          // goes back to sleep.
          while (true)
          {
            try
            {
              //noinspection InfiniteLoopStatement
              while (true)
                Thread.sleep(Integer.MAX_VALUE);
            }
            catch (InterruptedException ignore)
            {

            }
          }
        }
      }.start();
    }
  }

  public static ISecurityInfoProvider getSecurityInfoProvider()
  {
    //Check permissions.
    NiagaraBasicPermission gsip = new NiagaraBasicPermission("GET_SECURITY_INFO_PROVIDER");
    // Returns null until loadKeyRings has run.
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkPermission(gsip);
    
    return secInfProvider;
  }

  private static void checkSecurityManagerDisable()
  {
    // Tools in smExemptionList disable the security manager with no license check. Any other
    // request needs the smDeveloperMode feature.
    if(hasSecurityManagerExemption())
    {
      // disable without checking the license
      SecurityManagerUtil.disableSecurityManager();
    }
    else if (AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("niagara.security.manager.disable")) != null)
    {
      // Reached when niagara.security.manager.disable is set to any value, "false" included.
      // Without the license this only warns, and the security manager stays on.
      try
      {
        Nre.getLicenseManager().checkFeature("tridium", "smDeveloperMode");
        SecurityManagerUtil.disableSecurityManager();
        sysLog.warning("Security Manager developer mode enabled. It is recommended to switch off this mode as soon as possible.");
      }
      catch (FeatureNotLicensedException e)
      {
        sysLog.warning("A request was made to run in Security Manager developer mode, but the system" +
                " is not licensed for it.");
      }
    }
  }

  /**
   * Matches args.parameters[0] exactly, so the static list holds both the "module:class" and bare
   * class forms.
   */
  private static final boolean hasSecurityManagerExemption()
  {
    //If we have a tool in the exemption list, don't enable the security manager.
    return ((args != null)
               && (args.parameters != null)
               && (args.parameters.length > 0))
               ? smExemptionList.contains(args.parameters[0]) : false;
  }

  /**
   * Init dev environment variables (dev home/nar/etc)
   */
  private static void initDevEnvironment()
  {
    if (System.getenv("niagara_dev_home") != null)
      niagaraDevHome = new File(System.getenv("niagara_dev_home"));
    else if (AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("niagara.dev.home")) != null)
      niagaraDevHome = new File(AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("niagara.dev.home")));
  }

////////////////////////////////////////////////////////////////
// IPlatform
////////////////////////////////////////////////////////////////

  /**
   * Access to IPlatform on this platform.  This method
   * is guaranteed to never return {@code null}.
   * When a platform impl is not available, a BNullPlatform instance is used.
   */
  public static BIPlatform getPlatform()
  {
    // Lazily installs a BNullPlatform, so this never returns null.
    if (platform == null)
      platform = new BNullPlatform();

    return platform;
  }

  /**
   * Lazy resolve to IPlatform on the non workbench platform.
   */
  public static void loadPlatform()
  {
    // Returns early only when a real platform is loaded; a BNullPlatform placeholder is always
    // retried.
    if (platform != null && !(platform instanceof BNullPlatform))
      return;
    
    try
    {
      TypeInfo[] ti = registryManager.getConcreteTypes(BIPlatform.TYPE.getTypeInfo());
      // One concrete type is used as is. With several, the first is used unless it is
      // BNullPlatform, in which case the second is used. With none, the current value is kept.
      if (ti.length == 1 || (ti.length>1 && !ti[0].equals(BNullPlatform.TYPE.getTypeInfo())))
        platform = (BIPlatform)ti[0].getInstance();
      else if (ti.length > 1 && ti[0].equals(BNullPlatform.TYPE.getTypeInfo()))
        platform = (BIPlatform)ti[1].getInstance();

      // If platform is still null here (no concrete types, or the registry manager is null before
      // boot), this call throws and the catch below installs a BNullPlatform.
      platform.initPlatform();
    }
    catch (Throwable e)
    {
      sysLog.log(Level.SEVERE, "Cannot load platform", e); // try to continue for client proxy, etc
      platform = new BNullPlatform();
    }
  }

  /**
   * Clear the cached platform
   */
  public static void clearPlatform()
  {
    // After this, getPlatform gives a fresh BNullPlatform until loadPlatform finds a real one.
    platform = null;
  }

////////////////////////////////////////////////////////////////
// Command line instrumentation
////////////////////////////////////////////////////////////////

  /**
   * Version summary
   */
  public static void version()
  {
    // The JVM properties print before boot, so they still appear if boot fails.
    println("");
    println("Niagara Runtime Environment");
    println("  java.version:              " + AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("java.version")));
    println("  java.vendor:               " + AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("java.vendor")));
    println("  java.vm.name:              " + AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("java.vm.name")));
    println("  java.vm.version:           " + AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("java.vm.version")));
    println("  java.home:                 " + AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("java.home")));
    println("  niagara.home:              " + AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("niagara.home")));
    println("  niagara.user.home:         " + AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("niagara.user.home")));
    println("  niagara.platform.provider: " + AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("niagara.platform.provider")));
    println("  nre.hostId:                " + getHostId());
    println("  nre.hostModel:             " + getHostModel());

    // load baja runtime module profiles
    boot();
    
    // list baja version
    NModule baja = moduleManager.loadModule("baja", RuntimeProfile.rt);
    println("  nre.bajaVersion:   " + baja.getBajaVersion());
    println("  nre.vendor:        " + baja.getVendor());
    println("  nre.vendorVersion: " + baja.getVendorVersion());
  }

  /**
   * "modules" command
   */
  public static void modules(String pattern)
  {
    boot();
    
    // Null or empty means all modules. Pattern and names are lower-cased, so matching ignores
    // case.
    if (pattern == null || pattern.isEmpty()) pattern = "*";
    
    // find modules which match pattern
    pattern = pattern.toLowerCase();
    PatternFilter filter = new PatternFilter(pattern);
    ModuleInfo[] mods = Sys.getRegistry().getModules(); 
    List<ModuleInfo> accepted = new ArrayList<>();
    for (int i=0; i<mods.length; ++i)
      if (filter.accept(mods[i].getModuleName().toLowerCase())) accepted.add(mods[i]);
    ModuleInfo[] sel = accepted.toArray(new ModuleInfo[accepted.size()]);
    
    // compute max widths
    int modNameMax = 0;
    int vendorMax = 0;
    for (int i=0; i<sel.length; ++i)
    {
      ModuleInfo mi = sel[i];
      modNameMax = Math.max(mi.getModulePartName().length(), modNameMax);
      vendorMax = Math.max(mi.getVendor().length(), vendorMax);
    }
    
    // dump
    for (int i=0; i<sel.length; ++i)
    {
      ModuleInfo mi = sel[i];
      println(TextUtil.pad(mi.getModulePartName(), modNameMax) + "  " + 
              TextUtil.pad(mi.getVendor(), vendorMax) + "  " +
              mi.getVendorVersion());                           
    }
  }

  /**
   * "hostid" command
   */
  public static void hostId()
  {
    println("HostId: " + getHostId());
  }

  /**
   * "licenses" command
   */
  public static void licenses()
  {
    // niagara.home
    String val = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("niagara.home"));
    if (val == null) { System.out.println("ERROR:  niagara.home not defined"); return; }
    niagaraHome = new File(val);

    // niagara.user.home
    val = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("niagara.user.home"));
    if (val == null) { System.out.println("ERROR:  niagara.user.home not defined"); return; }
    niagaraUserHome = new File(val);

    // A partial boot that sets up only what license loading needs; isBooted stays false.
    bootEnv = new DefaultBootEnv();

    // load security stuff
    loadSecurityProviders();
    loadKeyRings();
    
    // init managers manually since we need registry to load licenses
    registryManager = new NRegistry();
    schemaManager = new SchemaManager();
    moduleManager = new ModuleManager();
    licenseManager = NLicenseManager.make();

    // registry
    if (!registryManager.isRegistryUpToDate())
    {
      // Licenses are read through the registry, so a stale registry is rebuilt first.
      registryManager.rebuild();
    }

    // license
    licenseManager.reload();
    licenseManager.dump();
  }

  public static void rebootLicenseManager()
  {
    // Does nothing before boot, when the other managers do not exist yet.
    if (!isBooted)
    {
      return;
    }
    licenseManager = NLicenseManager.make();
    licenseManager.postInit();
  }
  
  /**
   * "buildreg" option.
   */
  public static void buildreg()
  {
    // set flag to true before boot
    NRegistry.forceRebuild = true;
    
    // boot
    boot();
  }
  
  /**
   * Auto-boot test watcher.
   */
  public static void watch(CommandLineArguments CLI)
  {
    /**
     * Run the test watcher in unit test mode.
     */
    AccessController.doPrivileged((PrivilegedAction<String>) () -> System.setProperty("niagara.unitTestMode", "true"));
    
    /**
     * Exclude baja:TypeSpec from being interned.
     */
    String propKey = "niagara.intern.excludeTypes"; 
    String excludedTypes = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty(propKey));
    // matches() tests the whole string, so the type is appended unless the value is exactly
    // "baja:TypeSpec". "a:B" becomes "a:B;baja:TypeSpec".
    if ((excludedTypes != null) && !excludedTypes.matches("baja:TypeSpec"))
    {
      AccessController.doPrivileged((PrivilegedAction<String>) () -> System.setProperty(propKey, excludedTypes + ";baja:TypeSpec"));
    }
    else
    {
      AccessController.doPrivileged((PrivilegedAction<String>) () -> System.setProperty(propKey, "baja:TypeSpec"));
    }

    // boot
    boot();
    
    // check for developer license
    try
    {
      // Checked after boot, because the license manager exists only then.
      licenseManager.checkFeature("tridium", "developer");
    }
    catch (FeatureNotLicensedException e)
    {
      fatal("A developer license is required to run the NRE in watch mode");
    }
    
    // spawn in-line console prompt thread
    new Console().start();
    
    // start the test watcher
    TestWatcher tw = TestWatcher.getInstance();
    tw.setTestArgs(CLI.parameters);
    tw.start();
  }

  public static void initKm() throws Exception
  {
    // Parameters are the security directory and the key material name, in that order.
    if (args.parameters.length < 2)
      throw new Exception("invalid parameters for km");

    loadSecurityProviders();

    try
    {
      loadKeyRings(args.parameters[0], args.parameters[1], false);
    }
    catch (RuntimeException e)
    {
      // loadKeyRings wraps every failure; only a key ring that fails its security check is
      // cleared and made anew, so other failures leave the folder as it is.
      if (!(e.getCause() instanceof GeneralSecurityException) && !(e.getCause() instanceof SecurityException))
        throw e;
      loadKeyRings(args.parameters[0], args.parameters[1], true);
    }

  }

  /**
   * "testheap" option
   */
  public static void testheap()
  {
    println("Test Heap");
    dumpheap("Start");

    // Keeps 1000 one-megabyte buffers referenced, so the heap must grow until the allocations
    // finish or memory runs out.
    int max = 1000;
    byte[][] bufs = new byte[max][];
    for (int i=0; i<max; ++i)
    {
      bufs[i] = new byte[1024*1024];
      dumpheap("Alloc " + i + "MB");
    }
  }

  public static void dumpheap(String msg)
  {
    long total = Runtime.getRuntime().totalMemory();
    long used = total - Runtime.getRuntime().freeMemory();
    System.out.println(msg + " [Total=" + mem(total) + " Used=" + mem(used) + "]");
  }

  public static String mem(long val)
  {
    // Integer division truncates: 1,536 bytes gives "1KB", and 1,572,864 bytes gives "1MB".
    if (val < 1024*1024) return (val/1024) + "KB";
    else return (val/(1024*1024)) + "MB";
  }

////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////

  /**
   * Print a line to System.out.
   */
  static void println(String s)
  {
    System.out.println(s);
  }

  /**
   * Print an exception.
   */
  static void print(Throwable e)
  {
    println("  " + e);
  }

  static class FatalException extends RuntimeException
  {
    private static final long serialVersionUID = -2627798075713563826L;
  }

  /**
   * Print a single line error message and abort with a FatalException.
   */
  static void fatal(String msg)
  {
    // The exception carries no message; main catches it and exits with -7.
    System.out.println(msg);
    throw new FatalException();
  }

  static void fatal(String msg, Throwable e)
  {
    println(msg);
    if (e != null) ThrowableUtil.dump(System.out, e);
    throw new FatalException();
  }

  /**
   * Dump the current threads, which could be a huge
   * amount of info.  This is only intended for use in
   * helping debug critical errors (ex: stackOverflow).
   */
  public static void dumpThreads()
  {
    NreLib.dumpThreads();
  }
  
////////////////////////////////////////////////////////////////
// Platform dependent access
////////////////////////////////////////////////////////////////

  /**
   * Get the host id of this system.
   */
  public static String getHostId()
  {
    return NreLib.getHostId();
  }

  public static String getHostModel()
  {
    return NreLib.getHostModel();
  }

  public static String getHostProduct()
  {
    return NreLib.getHostProduct();
  }

////////////////////////////////////////////////////////////////
// Profile support
////////////////////////////////////////////////////////////////

  public static RuntimeProfile[] getSupportedProfiles()
  {
    // Returns a copy, so callers cannot change the profile list.
    return Arrays.copyOf(supportedProfiles, supportedProfiles.length);
  }

  public static boolean supportsProfile(RuntimeProfile profile)
  {
    for (RuntimeProfile supportedProfile : supportedProfiles)
    {
      // Compares by identity.
      if (profile == supportedProfile)
      {
        return true;
      }
    }
    return false;
  }

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  public static File getNiagaraDevHome()
  {
    return niagaraDevHome;
  }

  public static StdoutManager getStdoutManager()
  {
    return stdoutManager;
  }

  public static ModuleManager getModuleManager()
  {
    return moduleManager;
  }

  public static NRegistry getRegistryManager()
  {
    return registryManager;
  }

  public static SchemaManager getSchemaManager()
  {
    return schemaManager;
  }

  public static EngineManager getEngineManager()
  {
    return engineManager;
  }

  public static LeaseManager getLeaseManager()
  {
    return leaseManager;
  }

  public static ServiceManager getServiceManager()
  {
    return serviceManager;
  }

  public static NLicenseManager getLicenseManager()
  {
    return licenseManager;
  }

  public static StationManager getStationManager()
  {
    return stationManager;
  }

  public static ResourceManager getResourceManager()
  {
    return resourceManager;
  }

  public static Metrics.Recount getMetricsRecount()
  {
    return metricsRecount;
  }

  public static NetworkInterfaceManager getNetworkInterfaceManager()
  {
    return networkInterfaceManager;
  }

  private static class FindMainThreadGroupPrivilegedAction
          implements PrivilegedAction<ThreadGroup>
  {

    private final ThreadGroup baseGroup;

    protected FindMainThreadGroupPrivilegedAction(final ThreadGroup tg)
    {
      baseGroup = tg;
    }

    public ThreadGroup run()
    {
      ThreadGroup mainTg = null;
      // Walks up from the base group but never tests the root, which has no parent. Under system >
      // main > A, starting at A returns main.
      ThreadGroup tg = baseGroup;

      //Search up through the thread group
      //tree looking for a thread group called 'main'.

      //If none is found, use the topmost group below
      //the system thread group.
      while (tg.getParent() != null)
      {
        if (tg.getName().equals("main"))
        {
          mainTg = tg;
          break;
        }
        tg = tg.getParent();
      }
      // With no "main" group, the topmost group below the root is used. Under system > X > Y,
      // starting at Y returns X. A root base group is returned as is.
      if (mainTg == null)
      {
        mainTg = baseGroup;
        tg = baseGroup;
        while (tg.getParent() != null)
        {
          mainTg = tg;
          tg = tg.getParent();
        }
      }
      return mainTg;
    }
  }

////////////////////////////////////////////////////////////////
// Logging
////////////////////////////////////////////////////////////////

  private static final Logger sysLog = Logger.getLogger("sys");
  private static final NiagaraBasicPermission GET_MANAGER_PERMISSION = new NiagaraBasicPermission("GET_MANAGER");

////////////////////////////////////////////////////////////////
// Property load station
////////////////////////////////////////////////////////////////

  /**
   * Prefix of the system property marking a property set on the command line.
   */
  private static final String NRE_PROP = "cmdline::";
}
