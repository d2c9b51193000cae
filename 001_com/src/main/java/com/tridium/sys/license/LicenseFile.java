package com.tridium.sys.license;

import com.tridium.sys.Nre;
import com.tridium.sys.module.ModuleManager;
import com.tridium.sys.module.NModule;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.license.LicenseDatabaseException;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;

/**
 * A license source that subclasses supply as an XML root plus a host check. The root is either a
 * single license or a licenses list. The outcome is recorded in error.
 */
public abstract class LicenseFile
{

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////
  
  LicenseFile()
  {
  }

  ////////////////////////////////////////////////////////////////
  // Load
  ////////////////////////////////////////////////////////////////
  
  protected abstract XElem getRoot() throws Exception;
  
  /**
   * Runs after hostId is read from the license. It may set error itself, and that message is kept.
   */
  protected abstract boolean isLicenseHostIdValid();
  
  public void load(NLicenseManager manager)
  {
    try
    {    
        // bail unless host id is supported
        String hostId = Nre.getHostId();
        // Without a host id no license can be bound to this host, so the file is not read at all.
        if (hostId == null) { this.error = "HostId not supported"; return; }
        
        // get root elem
        XElem root = getRoot();
        
        // load license element
        if (root.qname().equals("license")) 
        {
          load(manager, root);
          return;
        }
        
        // load a list of license elements
        if (root.qname().equals("licenses")) 
        {
          // Every element loads into this same object, so vendor, hostId and expiration come from
          // the last element. An error set by any element stays. An empty list falls through to
          // the exception.
          XElem[] elems = root.elems("license");
          if (elems.length > 0)
          {
            for (XElem elem : elems) load(manager, elem);
            return;
          }
        }
        
        // not a license file
        throw new XException("Missing <license> element", root);

    }
    catch(XException e)
    { 
      this.error = "Invalid XML: " + e.getMessage();
      return;
    }
    catch(Throwable e)
    { 
      this.error = e.toString();
      return;
    }
    finally
    {
      // Runs after every return, so each invalid file is logged once.
      if (!isValid()) // report bad licenses
        Logger.getLogger("baja").log(Level.WARNING, "License file not loaded - " + this.toString());
    }
  }
  
  private void load(NLicenseManager manager, XElem root) throws Exception
  {       
    // vendor which authored the license files
    vendor = root.get("vendor");
    
    // check it is signed by authorized vendor
    CertificateFile cert = manager.getCertificate(vendor);
    PublicKey publicKey = cert.publicKey;
    
    // extract the signature from the XElem
    XElem sigElem = root.elem("signature");
    // The exception reaches load's XException handler, which replaces this message with "Invalid
    // XML: ...".
    if (sigElem == null)
    {
      this.maintenanceExpiration = Optional.empty();
      this.unreleasedSwAccessExpiration = Optional.empty();
      this.error = "Missing signature element";
      throw new XException("Missing signature element", root);
    }
    byte[] sig = Base64.getMimeDecoder().decode(sigElem.string());
    
    // hostId which must match
    hostId = root.get("hostId");
    if (!isLicenseHostIdValid()) 
    { 
      // Keeps any more specific message isLicenseHostIdValid already set.
      if (error == null)
        this.error = "HostId does not match"; 
      this.unreleasedSwAccessExpiration = Optional.empty();
      this.maintenanceExpiration = Optional.empty();
      return; 
    }
    
    // check generated time not too far in future (36 hour tolerance)
    long now = System.currentTimeMillis();
    generated = LicenseUtil.parseDate(root.get("generated"));
    // 129600000 ms = 36 × 3600 × 1000, so a generated date up to 36 hours ahead of the local clock
    // is accepted.
    if (now < generated - 129600000L) 
    {
      this.error = "Current date is earlier than license generated date";
      this.unreleasedSwAccessExpiration = Optional.empty();
      this.maintenanceExpiration = Optional.empty();
      return;
    }
    
    // check expiration
    expiration = LicenseUtil.parseDate(root.get("expiration"));
    if (now > expiration) 
    { 
      this.error = "License file is expired"; 
      this.unreleasedSwAccessExpiration = Optional.empty();
      this.maintenanceExpiration = Optional.empty();
      return; 
    }
    
    // Extract Tridium maintenance and unreleased SW licenses attributes
    unreleasedSwAccessExpiration = LicenseUtil.getDateAttributeValue(root, "unreleasedSwAccessExpiration");
    maintenanceExpiration = LicenseUtil.getDateAttributeValue(root, "maintenanceExpiration");
    
    // check the license version of Tridium licenses against the installed baja module
    String vendor = root.get("vendor");
    if(vendor != null && "Tridium".equalsIgnoreCase(vendor))
    {
      ModuleManager moduleMgr = (ModuleManager) AccessController.doPrivileged(new PrivilegedAction() { public Object run() { return Nre.getModuleManager(); } });
      NModule baja    = moduleMgr.loadModule("baja", RuntimeProfile.rt);
      
      final Version requiredVersion;
      // If maintenance is active at the release date of the installed baja module, any 4.x license
      // passes. Otherwise the license must reach the installed baja major.minor. For example, baja
      // 4.10 requires 4.10 or later.
      if (baja.getReleaseDate().isPresent()) // released AX version
      {
        if (maintenanceExpiration.isPresent() 
            && maintenanceExpiration.get() >= baja.getReleaseDate().get()) // active maintenance
        {
          requiredVersion = new Version("4.0");
        }         
        else // either an older version license or maintenance not active
        {
          Version v = baja.getVendorVersion();
          requiredVersion = new Version(new int[] { v.major(), v.minor() });
        }
      }
      else if (unreleasedSwAccessExpiration.isPresent() 
          && unreleasedSwAccessExpiration.get() > now ) // unreleased SW branch with active access license (required for using unreleased SW)
      {
        requiredVersion = new Version("4.0");
      }
      else // unreleased SW branch without access license
      {
        // Returns before signature and feature processing, so this file adds no features.
        error = "Unreleased module 'baja' not loaded";
        return;
      }         
      
      // check if license version is valid
      Version licVersion = new Version(root.get("version"));
      // The major must match exactly and the minor may be equal or higher. With 4.10 required,
      // 4.12 passes while 4.9 and 5.0 fail.
      if (licVersion.major() != requiredVersion.major()) // old license 
      { 
        error = "License for older version: " + licVersion + " < " + requiredVersion; 
        return; 
      }    
      if (licVersion.minor() < requiredVersion.minor()) // older system maintenance 
      { 
        error = "License for older version, maintenance not active: " + licVersion + " < " + requiredVersion; 
        return; 
      }       
    }     
    
    // remove signature element and verify signature
    root.removeContent(sigElem);
    // Checked only after the host, date and version checks have passed, and only the signature
    // element is removed first.
    if (!LicenseUtil.verify(LicenseUtil.encode(root), sig, publicKey))
    {
      this.error = "Invalid signature";
      return;
    }
    
    // iterate feature elements
    for (XElem featureElem : root.elems("feature"))
    {
      try
      {
        // A malformed feature is printed and skipped. A LicenseDatabaseException stops the
        // remaining features and propagates, and features added before it stay added.
        loadFeature(manager, featureElem);
      }
      catch (LicenseDatabaseException e)
      {
        error = e.getMessage();
        throw e;
      }
      catch (Throwable e)
      {
        System.out.println("Invalid feature in " + getLicenseName() + " [line " + featureElem.line() + ']');
        System.out.println("  " + e);
      }
    }
  }
  
  private void loadFeature(NLicenseManager manager, XElem elem) throws Exception
  {
    // extract name
    String name = elem.get("name");
    
    // extract expiration if available
    long featureExpiration = Long.MAX_VALUE;
    // A feature without its own expiration falls back to the file expiration through the min
    // below.
    String s = elem.get("expiration", null);
    if (s != null) featureExpiration = LicenseUtil.parseDate(s);
    
    // feature expires as the minimum of file expiration and feature expiration
    if (this.expiration < featureExpiration) featureExpiration = this.expiration;
    
    // construct feature
    NFeature feature = new NFeature(vendor, name, featureExpiration);
    
    // process properties
    for (int i=0; i<elem.attrSize(); i++)
    {
      String n = elem.attrName(i);
      String v = elem.attrValue(i);
      // Every other attribute becomes a feature property.
      if (n.equals("name") || n.equals("expiration")) continue;
      // noProps is shared by all features, so it is swapped for a private instance before the
      // first write.
      if (feature.props == NFeature.noProps) feature.props = new Properties();
      feature.props.setProperty(n, v);
    }
    
    // add feature to license manager
    manager.addFeature(feature);
  }
  
  ////////////////////////////////////////////////////////////////
  // Abstract
  ////////////////////////////////////////////////////////////////
  
  protected abstract String getLicenseName();
  
  ////////////////////////////////////////////////////////////////
  // API
  ////////////////////////////////////////////////////////////////
  
  public boolean isValid()
  {
    return error == null;
  }
  
  public String toString()
  {
    if (isValid())
    {
      return getLicenseName() + " <" + vendor + "> [expires: " + 
        LicenseUtil.formatDate(expiration) + "] {valid}";
    }
    else
    {
      return getLicenseName() + " {invalid: " + error + "}";
    }
  }
  
  /**
   * Compares against a fixed 4.0 without the maintenance rules used in load. Any failure reading
   * the root gives false.
   */
  public boolean isOldTridiumLicense() 
  {
    try
    {
      String vendor = getRoot().get("vendor");
      if(vendor == null || !vendor.equalsIgnoreCase("Tridium")) 
      {
        return false;
      }
      Version licVersion = new Version(getRoot().get("version"));
      Version requiredVersion = new Version("4.0");
      return licVersion.major() != requiredVersion.major() || licVersion.minor() < requiredVersion.minor();
    }
    catch(Throwable t)
    {
      return false;
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Fields 
  ////////////////////////////////////////////////////////////////
  
  protected String error;                                       // null if valid, otherwise the error message
  protected String hostId;                                      // host id specified in the file
  protected String vendor;                                      // vendor name (specified in file)
  protected long generated;                                     // generated date
  protected long expiration;                                    // expiration date (specified in file)
  protected Optional<Long> maintenanceExpiration;               // system maintenance expiration date (specified in file)
  protected Optional<Long> unreleasedSwAccessExpiration;  // unreleased branch SW (Access license) expiration date (specified in file)
}
