package com.tridium.program;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.CertificateNotTrustedException;
import com.tridium.crypto.core.cert.SigningUtil;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.sys.Nre;
import com.tridium.sys.module.ModuleClassLoader;
import com.tridium.sys.module.ModuleManager;
import com.tridium.sys.module.NModule;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.baja.naming.SlotPath;
import javax.baja.registry.ModuleInfo;
import javax.baja.security.BPermissions;
import javax.baja.status.BStatus;
import javax.baja.sys.BBlob;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIUnlinkable;
import javax.baja.sys.BLink;
import javax.baja.sys.BModule;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.LinkCheck;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.Validatable;
import javax.baja.util.BUuid;
import javax.baja.util.Lexicon;

/**
 *  BCode is used to hold the values the makeup the <code>ProgramImpl</code>
 *  or <code>RobotImpl</code> subclass that drives a <code>BProgram</code>
 *  or <code>BRobot</code> component.
 */
public class BCode 
  extends BVector
  implements IPropertyValidator, BIUnlinkable 
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ className <initializer> */
/**
 * Slot for the {@code className} property.
 * The class name is an internal identifier of the program
 * implementation for internal use only.
 * @see #getClassName
 * @see #setClassName
 */
public static final Property className = newProperty(1, "", null);

/**
 * Get the {@code className} property.
 * The class name is an internal identifier of the program
 * implementation for internal use only.
 * @see #className
 */
public String getClassName() { return getString(className); }

/**
 * Set the {@code className} property.
 * The class name is an internal identifier of the program
 * implementation for internal use only.
 * @see #className
 */
public void setClassName(String v) { setString(className, v, null); }

/*@ classFile <initializer> */
/**
 * Slot for the {@code classFile} property.
 * @see #getClassFile
 * @see #setClassFile
 */
public static final Property classFile = newProperty(1, BBlob.DEFAULT, null);

/**
 * Get the {@code classFile} property.
 * @see #classFile
 */
public BBlob getClassFile() { return (BBlob)get(classFile); }

/**
 * Set the {@code classFile} property.
 * @see #classFile
 */
public void setClassFile(BBlob v) { set(classFile, v, null); }

/*@ dependencies <initializer> */
/**
 * Slot for the {@code dependencies} property.
 * @see #getDependencies
 * @see #setDependencies
 */
public static final Property dependencies = newProperty(1, "", null);

/**
 * Get the {@code dependencies} property.
 * @see #dependencies
 */
public String getDependencies() { return getString(dependencies); }

/**
 * Set the {@code dependencies} property.
 * @see #dependencies
 */
public void setDependencies(String v) { setString(dependencies, v, null); }

/*@ signature <initializer> */
/**
 * Slot for the {@code signature} property.
 * @see #getSignature
 * @see #setSignature
 */
public static final Property signature = newProperty(1, BBlob.DEFAULT, null);

/**
 * Get the {@code signature} property.
 * @see #signature
 */
public BBlob getSignature() { return (BBlob)get(signature); }

/**
 * Set the {@code signature} property.
 * @see #signature
 */
public void setSignature(BBlob v) { set(signature, v, null); }

/*@ status <initializer> */
/**
 * Slot for the {@code status} property.
 * @see #getStatus
 * @see #setStatus
 */
public static final Property status = newProperty(3, BStatus.ok, null);

/**
 * Get the {@code status} property.
 * @see #status
 */
public BStatus getStatus() { return (BStatus)get(status); }

/**
 * Set the {@code status} property.
 * @see #status
 */
public void setStatus(BStatus v) { set(status, v, null); }

/*@ faultCause <initializer> */
/**
 * Slot for the {@code faultCause} property.
 * @see #getFaultCause
 * @see #setFaultCause
 */
public static final Property faultCause = newProperty(3, "", null);

/**
 * Get the {@code faultCause} property.
 * @see #faultCause
 */
public String getFaultCause() { return getString(faultCause); }

/**
 * Set the {@code faultCause} property.
 * @see #faultCause
 */
public void setFaultCause(String v) { setString(faultCause, v, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

/*@ $type <initializer> */
@Override
public Type getType() { return TYPE; } 
public static final Type TYPE = Sys.loadType(BCode.class);  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Verify, load and instantiate the program class held by this BCode.
   */
  public Object newInstance() 
    throws Exception 
  {

    // Reset before every attempt so a fault left by an earlier load does not outlive a successful
    // one; the catch below sets the fault again if this attempt fails.
    setStatus(BStatus.ok);
    setFaultCause("");
    try 
    {
      String className = getClassName();

      if (className.length() == 0)
      {
        throw new IllegalStateException("Empty className");
      }
      
      // These two base names are refused; the message directs such programs through RecompileTool.
      if (className.equals("ProgramImpl") || className.equals("RobotImpl"))
      {
        throw new IllegalStateException("Must run programs thru program:com.tridium.program.RecompileTool");
      }

      // Extract class file and signature
      BBlob classFile = getClassFile();
      
      if (classFile.length() == 0)
      {
        throw new IllegalStateException("Empty classFile");
      }
      
      BBlob signature = getSignature();
      
      final CoreCryptoManager ccm = AccessController.doPrivileged(
        (PrivilegedAction<CoreCryptoManager>)() -> {
          try {
            return CoreCryptoManager.get(Nre.getSecurityInfoProvider());
          } catch (Exception e1) {
            return null;
          }
        });
      
      KeyStore ks = ccm.getKeyStore().getKeyStore();
      
      // A fresh, empty in-memory JCEKS store (no stream, no password) that receives only the
      // certificate entries of the key store below, so its private keys never become part of the
      // trust set.
      KeyStore keyStore = KeyStore.getInstance("JCEKS", "SunJCE");
      keyStore.load(null, null);
      
      // Loop through the aliases and add all the X.509 certs to the new KeyStore
      for(Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();)
      {
        String alias = aliases.nextElement();
        Certificate cert = ks.getCertificate(alias);
        // Only X.509 certificates are copied; aliases with no certificate or another certificate
        // type are skipped.
        if ((cert != null) && (cert.getType() != null) && cert.getType().equals("X.509"))
        {
          keyStore.setCertificateEntry(alias, cert);
        }
      }

      // Check certificate and trust
      KeyStore[] trustStores = new KeyStore[]{ccm.getSystemTrustStore().getKeyStore(),
                                              (KeyStore)((ccm.getUserTrustStore().getKeyStore())),
                                              keyStore};

      // Verify whenever a signature is present, or when signing is required by system property
      Boolean checkSigning = (signature.length() > 0) ||
                             (Boolean)AccessController.doPrivileged(
                               (PrivilegedAction<Boolean>)(() -> Boolean.getBoolean("program.requireSigning")));
      
      if (checkSigning)
      {
        try {
          // A failure goes through handleVerificationFailed, which always throws, so the outer
          // catch marks this BCode faulted and the class is never loaded.
          SigningUtil.verifySignature(classFile.copyBytes(),
                        signature.copyBytes(),
                        trustStores);
            
          // If verification passed and the program is not timestamped, warn the user
          if (!SigningUtil.isTimestamped(classFile.copyBytes(), signature.copyBytes()))
          {
            log.warning(lex.getText("program.notTimestamped", new Object[]{toPathString()}));
          }
        }
        catch(Exception e)
        {
          handleVerificationFailed(e, ccm);
        }
      }
      else
      {
        log.warning(lex.getText("program.notSigned"));
      }


      // Dependencies are resolved before any class bytes are handed to the loader, so an unknown
      // module aborts the load first.
      ModuleClassLoader[] depends = resolveDependencies();

      // if we have inner classes, load them in before loading the top level class
      List<ProgramClassEntry> innerClasses = new ArrayList<>();
      SlotCursor<Property> c = getProperties();
      // Dynamic BBlob properties hold either inner class files or their signatures; signature
      // blobs are recognised by the "#sig" suffix on the unescaped name and skipped here.
      while (c.next(BBlob.class))
      {
        if (c.property().isDynamic())
        {
          if (SlotPath.unescape(c.property().getName()).endsWith(SIGNATURE_SUFFIX))
          {
            continue;
          }

          // If we're checking for signature, verify the inner class matches
          byte[] innerBytes = ((BBlob) c.get()).copyBytes();

          if(checkSigning)
          {
            // Each inner class needs its own signature, stored under its escaped name plus the
            // escaped suffix. A missing one becomes an empty blob, so verification still runs for
            // that class.
            signature = (BBlob)get(c.property().getName() + SlotPath.escape(SIGNATURE_SUFFIX));

            if (signature == null)
            {
              signature = BBlob.DEFAULT;
            }

            try {
              SigningUtil.verifySignature(innerBytes,
                                          signature.copyBytes(),
                                          trustStores);
            }
            catch(Exception e)
            {
              handleVerificationFailed(e, ccm);
            }
          }

          // The unescaped name is the real binary class name the loader will be asked for.
          innerClasses.add(new ProgramClassEntry(SlotPath.unescape(c.property().getName()),
                                                 innerBytes));
        }
      }


      // Load the class
      Class<?> cls = loadClass(className,
                               classFile.copyBytes(),
                               innerClasses.toArray(new ProgramClassEntry[innerClasses.size()]),
                               depends);

      // Set the impl object
      return cls.newInstance();
    }
    catch (Exception | LinkageError e)
    {
      setStatus(BStatus.fault);
      setFaultCause(e.getMessage());
      throw e;
    }

  }

  /**
   * Verification of the code failed. Send the certificate to the untrusted store if appropriate.
   * @param e
   * @param ccm
   * @throws Exception
   */
  private static void handleVerificationFailed(Exception e, CoreCryptoManager ccm)
    throws Exception
  {
    // An untrusted signer certificate is recorded in the user untrusted store, without duplicates,
    // before failing; a failure to record it is ignored so the not-trusted error is still the one
    // thrown.
    if (e instanceof CertificateNotTrustedException)
    {
      ICoreTrustStore untrustedStore = ccm.getUserUntrustedStore();

      Certificate cert = ((CertificateNotTrustedException)e).getCertificate();
      try
      {
        if(cert instanceof X509Certificate)
        {
          CertUtils.addUniqueCertificate((X509Certificate)cert, untrustedStore);
        }
      }
      catch(Exception e1)
      {
      }
      throw new LocalizableException("program", "program.certNotTrusted", e);
    }
    else
    {
      throw new LocalizableException("program", "program.failedVerification", e);
    }
  }

  /**
   * Splits the semicolon-separated dependency list, trims each entry, drops blanks and special
   * modules. Example: " a-rt ; ;b" gives {"a-rt", "b"} when neither name is special.
   */
  public String[] parseDependencies()
  {
    List<String> list = new ArrayList<>();

    StringTokenizer st = new StringTokenizer(getDependencies(), ";");
    while(st.hasMoreTokens()) 
    {
      String name = st.nextToken().trim();
      if (name.length() > 0) 
      {
        if (!BProgram.isSpecialModule(name))
        {
          list.add(name);
        }  
      }
    }

    return list.toArray(new String[list.size()]);
  }

  /**
   * Resolve the dependencies into unique module class loaders.
   */
  private ModuleClassLoader[] resolveDependencies() throws Exception  
  {
    // list of the ModuleClassLoaders
    List<ModuleClassLoader> list = new ArrayList<>();

    // resolve dependencies as unique ModuleClassLoader objects
    for (String name : parseDependencies())
    {
      // must see if the name is a module name or module dependency.  If it
      // is a module dependency then get the moduleName for that dependency
      // since we only install module loaders by moduleName.
      String moduleName = null;

      // A name is first tried as a module dependency; only if that fails and it contains no '-' is
      // it taken as a plain module name. A name with '-' that matches no dependency is dropped
      // without error.
      try 
      {
        // see if we can find a module for the name as a dependency
        ModuleInfo mInfo = Sys.getRegistry().moduleForDependency(name);
        moduleName = mInfo.getModuleName();
      } 
      catch (ModuleNotFoundException e) 
      { 
        // if name is not a dependency then check to see if its a moduleName
        if (!name.contains("-"))
        {
          moduleName = name;
        }
      }

      // if moduleName is valid then proceed to load it
      if (moduleName != null) 
      {
        // Loading the module is not guarded here, so a missing module propagates and fails
        // newInstance.
        BModule module = Sys.loadModule(moduleName);

        try 
        {
          // add the unique ModuleClassLoaders to our list
          for (NModule nmodule : ((ModuleManager)AccessController.doPrivileged(
                                    (PrivilegedAction<ModuleManager>)() -> Nre.getModuleManager()))
                                 .loadModuleParts(module.getModuleName())) 
          {
            ModuleClassLoader cl = (ModuleClassLoader)nmodule.getClassLoader();

            // Several parts can share one loader; each loader is listed once, in first-seen order.
            if ((cl != null) && !list.contains(cl))
            {
              list.add(cl);
            }  
          }
        } 
        catch (ModuleNotFoundException ignore) 
        { /* silently ignore */ }
      }
    }

    ModuleClassLoader[] moduleDepends = list.toArray(new ModuleClassLoader[list.size()]);

    return moduleDepends;
  }

  /**
   * Clear all inner class files from the BCode.
   */
  public void clearInnerClassFiles()
  {
    // Removes every dynamic property, which includes the inner class signatures as well as the
    // class files.
    Property[] props = getDynamicPropertiesArray();
    for (Property prop : props)
    {
      remove(prop);
    }
  }

  public void clearInnerClassSignatures()
  {
    SlotCursor<Property> c = getProperties();
    while (c.next(BBlob.class))
    {
      if (c.property().isDynamic())
      {
        if (SlotPath.unescape(c.property().getName()).endsWith(SIGNATURE_SUFFIX))
        {
          remove(c.property());
        }

      }
    }
  }

  /**
   * Add an inner class file to the BCode.
   *
   * @param innerClassName The inner class name.
   * @param innerClassFile The inner class file.
   * @throws Exception
   */
  public void addInnerClassFile(String innerClassName, BBlob innerClassFile)
    throws Exception
  {
    // Escape any invalid property characters in inner class name
    String propName = SlotPath.escape(innerClassName);
    Property p = getProperty(propName);
    // A new entry is added read-only; an existing one keeps its flags and only has its value
    // replaced.
    if (p == null)
    {
      // If the property doesn't exist, add it
      add(propName, innerClassFile, Flags.READONLY);
    }
    else
    {
      set(propName, innerClassFile);
    }
  }

  public void addInnerClassSignature(String innerClassName, BBlob innerClassSignature)
  {
    // The suffix is escaped together with the name, and newInstance looks signatures up by that
    // name.
    String propName = SlotPath.escape(innerClassName + SIGNATURE_SUFFIX);

    Property p = getProperty(propName);

    if ( p == null )
    {
      add(propName , innerClassSignature, Flags.READONLY);
    }
    else
    {
      set(propName, innerClassSignature);
    }

  }

  /**
   * Generate a name for a program.
   */
  public static String generateClassName()
  {
    BUuid uuid = BUuid.make();
    // Long.toHexString drops leading zeros, so the length varies: a most significant half of 0xabc
    // contributes "abc", not "0000000000000abc".
    return "Prog_" + Long.toHexString(uuid.getMostSignificant()) +
                     Long.toHexString(uuid.getLeastSignificant());
  }

  /**
   * Load class directly from bytes using the shared ProgramClassLoader,
   * which resolves other classes from the list of modules given.
   */
  static Class<?> loadClass(String name, byte[] classFile, ModuleClassLoader[] depends)
    throws ClassNotFoundException
  {
    return loadClass(name, classFile, null, depends);
  }

  /**
   * Load class directly from bytes using the shared ProgramClassLoader,
   * which resolves other classes from the list of modules given.  Also load in any inner classes
   * specified in the innerClasses variable.
   */
  static Class<?> loadClass(String name, byte[] classFile, ProgramClassEntry[] innerClasses, ModuleClassLoader[] depends)
    throws ClassNotFoundException
  {
    // The shared loader and the maps below are created once, lazily, and are only read or changed
    // while holding loadLock.
    synchronized(loadLock)
    {
      if (classLoader == null)
      {
        classLoader = AccessController.doPrivileged(
          (PrivilegedAction<ProgramClassLoader>)() -> new ProgramClassLoader());
        loadDependsMap = new HashMap<>();
        loadClassFiles = new HashMap<>();
      }

      for (ModuleClassLoader depend : depends)
      {
        String moduleName = depend.module.getModulePartName();
        // Keyed by module part name; the first loader registered for a part is kept for all later
        // programs.
        if (loadDependsMap.get(moduleName) == null)
        {
          loadDependsMap.put(moduleName, depend);
        }
      }

      // Rebuilt on each load so findClass sees every dependency registered so far.
      loadDepends = loadDependsMap.values().toArray(new ModuleClassLoader[loadDependsMap.size()]);
      // The bytes are only queued here; they are defined when the loader's findClass asks for this
      // name. The shared loader checks for an already loaded class and its parent before
      // findClass, so a name it has already defined returns that class and the queued bytes are
      // not used.
      loadClassFiles.put(name, classFile);
      if (innerClasses != null)
      {
        for(ProgramClassEntry innerClass : innerClasses)
        {
          loadClassFiles.put(innerClass.name, innerClass.classFile);
        }
      }
    }

    // Called outside the lock because findClass takes loadLock itself.
    return classLoader.loadClass(name);
  }

  static class ProgramClassEntry
  {
    String name;
    byte[] classFile;

    public ProgramClassEntry(String name, byte[] classFile)
    {
      this.name = name;
      this.classFile = classFile;
    }
  }

  static class ProgramClassLoader
    extends SecureClassLoader
  {
    @Override
    public Class<?> findClass(String name)
      throws ClassNotFoundException
    {
      ModuleClassLoader[] depends = null;
      byte[] classFile;

      synchronized(loadLock)
      {
        // Queued bytes are taken and removed in one step, so each class file is defined at most
        // once.
        classFile = (byte[])loadClassFiles.get(name);
        if (classFile != null)
        {
          loadClassFiles.remove(name);
        }
        else
        {
          // dup the array in case another program overwrites while we are iterating
          depends = (ModuleClassLoader[])loadDepends.clone();
        }
      }

      // Initialize the ProtectionDomain if needed
      if(PROGRAM_PROTECTION_DOMAIN == null)
      {
        PROGRAM_PROTECTION_DOMAIN = new ProgramProtectionDomain(this);
      }

      // Try to load the class from the exact class file.
      if (classFile != null)
      {
        // Every program class gets the same protection domain, with the shared program code
        // source.
        return defineClass(name, classFile, 0, classFile.length, PROGRAM_PROTECTION_DOMAIN);
      }

      // Try to load the the class from the dependencies
      for (ModuleClassLoader depend : depends)
      {
        Class<?> cls = depend.nload(name, false);

        if (cls != null)
        {
          return cls;
        }
      }

      throw new ClassNotFoundException(name);
    }

    static ProgramProtectionDomain PROGRAM_PROTECTION_DOMAIN = null;
  }

  /**
   * ProgramProtectionDomain holds the program codesource and global permissions
   */
  private static class ProgramProtectionDomain extends ProtectionDomain {
    ProgramProtectionDomain(ClassLoader classLoader) {
      // With the four-argument constructor the Policy is also consulted when permissions are
      // checked, in addition to the static set given here.
      super((PROGRAM_CODE_SOURCE), GLOBAL_PERMISSIONS, classLoader, null);
    }

    private static CodeSource PROGRAM_CODE_SOURCE = new ProgramCodeSource();
    /**
     * What the policy grants to code with no location and no signers, i.e. the permissions granted
     * to all code.
     */
    private static PermissionCollection GLOBAL_PERMISSIONS =
      (PermissionCollection)AccessController.doPrivileged(
        (PrivilegedAction<PermissionCollection>)() -> Policy.getPolicy()
                       .getPermissions(new CodeSource(null, (Certificate[])null)));
  }

  /**
   * ProgramCodeSource is the code source shared by all program classes.
   */
  private static class ProgramCodeSource extends CodeSource {
    static URL PROGRAM_URL;

    private static final long serialVersionUID = 959054620035343331L;

    static
    {
      try {
        // Without a registered handler for the "program" protocol the URL constructor throws and
        // the code source has a null location.
        PROGRAM_URL = new URL("program:");
      } catch (MalformedURLException e) {
        PROGRAM_URL = null;
      }
    }

    ProgramCodeSource()
    {
      super(PROGRAM_URL, (Certificate[])null);
    }
  }

  /**
   * Get effective permissions, adjusting for less-than-superuser cap.
   */
  @Override
  public final BPermissions getPermissions(Context cx)
  {
    BPermissions permissions = super.getPermissions(cx);
    // A non-superuser keeps at most operator read and admin read; all write and invoke rights are
    // dropped. A null context or user gets the unrestricted permissions.
    if (cx != null && cx.getUser() != null && !cx.getUser().getPermissions().isSuperUser())
    {
      // restrict to just operator read and admin read
      int mask = 0;
      if (permissions.hasOperatorRead())
      {
        // Bit 1 is kept for operator read and 0x10 for admin read, matching the checks. Example: a
        // user with operator read and write plus admin read ends with mask 0x11.
        mask |= 1;
      }
      if (permissions.hasAdminRead())
      {
        mask |= 0x10;
      }
      
      permissions = BPermissions.make(mask);
    }

    return permissions;
  }

  /**
   * Links to this object are never valid.
   */
  protected final LinkCheck doCheckLink(BComponent source,
                                        Slot sourceSlot,
                                        Slot targetSlot,
                                        Context cx)
  {
    Lexicon lex = Lexicon.make(Sys.getBajaModule(), cx);
    return LinkCheck.makeInvalid(lex.getText("linkcheck.invalidLinkTarget"));
  }

  /**
   * Prohibit adding any links to this object
   */
  public final void checkAdd(String name, BValue newChild, int flags,
                             BFacets facets, Context cx)
  {
    // Link children are only refused once the station has started; before that no check is made
    // here.
    if (Sys.isStationStarted() && newChild.getType().is(BLink.TYPE))
    {
      throw new LocalizableRuntimeException("baja", "linkcheck.invalidLinkTarget");
    }
  }

  /**
   * override to return ourself as the per-slot IPropertyValidator.
   */
  public final IPropertyValidator getPropertyValidator(Property[] slots, Context cx)
  {
    return this;
  }

  /**
   * override to return ourself as the per-slot IPropertyValidator.
   */
  public final IPropertyValidator getPropertyValidator(Property slot, Context cx)
  {
    return this;
  }

  /**
   * Allow the addition sub-values for superuser only
   */
  public final void validateSet(Validatable target, Context cx)
  {
    checkSuperUser(cx);
  }

  /**
   * Allow set/clear of property slots for superuser only
   */
  public final void validateSet(BComplex target, Property slot, BValue newValue, Context cx)
  {
    checkSuperUser(cx);
  }

  private static void checkSuperUser(Context cx)
  {
    // Only a context carrying a non-superuser user is rejected; a null context or a context
    // without a user passes.
    if (cx != null && cx.getUser() != null && !cx.getUser().getPermissions().isSuperUser())
    {
      throw new LocalizableRuntimeException("baja", "RestrictedProgramObjException");
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  /**
   * The program log.  {@code sys.program} is used for significant
   * program errors.
   */
  public static final Logger log   = Logger.getLogger("sys.program");

  protected static Lexicon lex = Lexicon.make("program");
  /**
   * Marks the dynamic properties that hold inner class signatures rather than class files.
   */
  public static final String SIGNATURE_SUFFIX = "#sig";

  static final Object loadLock = new Object();   // for load synchronization

  // the shared loader used for all program classes
  static ProgramClassLoader classLoader;
  // class files waiting to be defined by the classLoader, keyed by class name
  static Map<String, byte[]> loadClassFiles;
  // module loaders that loaded programs depend on, keyed by module part name
  static Map<String, ModuleClassLoader> loadDependsMap;
  // the loadDependsMap values as ModuleClassLoader array
  static ModuleClassLoader[] loadDepends;

}
