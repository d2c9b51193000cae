/*
 * Keeps the loaded certificate files, license files and a map of licensed features, and answers
 * feature, certificate and per-vendor license queries from them. make() returns the node-locked
 * subclass. load() replaces the feature map, then reads certificates from the
 * security/certificates directory under Niagara home and licenses from the subclass's
 * loadLicenses(). addFeature merges features that share a key. A fatal fault string, once set,
 * makes the feature queries throw LicenseDatabaseException. postInit runs load and publishes a spy
 * page that prints dump().
 */
package com.tridium.sys.license;

import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.license.LicenseManager;
import javax.baja.nre.util.SortUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;

/**
 * The basic framework for implementing the Niagara NRE licensing system.
 * Subclasses supply the license files through loadLicenses().
 *
 */
@SuppressWarnings("PMD.AbstractNaming")
public abstract class NLicenseManager
  implements LicenseManager
{
  /**
   * Protected, so instances are built through make() or by subclasses.
   */
  protected NLicenseManager()
  {
  }

  /**
   * Factory method
   * @return a new instance of a LicenseManager for this installation
   */
  public static NLicenseManager make()
  {
    // Always yields the node-locked manager, which reads license files from the licenses directory
    // under Niagara home.
    return new NodeLockedLicenseManager();
  }

  // Inherit docs
  public Feature getFeature(String vendor, String name)
    throws FeatureNotLicensedException, LicenseDatabaseException
  {
    // Once a fatal fault is recorded, every feature query fails with that fault's message instead
    // of consulting the map.
    if (fatalLicenseFault != null)
    {
      throw new LicenseDatabaseException(fatalLicenseFault);
    }

    // The map is only created by load(), so lookups need load() to have run first.
    final String key = LicenseUtil.toKey(vendor, name);
    Feature result = features.get(key);
    if (result == null)
    {
      throw new FeatureNotLicensedException(key);
    }

    return result;
  }

  // Inherit docs
  public Feature checkFeature(String vendor, String name)
    throws FeatureNotLicensedException, LicenseDatabaseException
  {
    if (fatalLicenseFault != null)
    {
      throw new LicenseDatabaseException(fatalLicenseFault);
    }

    final String key = LicenseUtil.toKey(vendor, name);
    Feature result = features.get(key);
    if (result == null)
    {
      throw new FeatureNotLicensedException(key);
    }

    // Unlike getFeature, the found feature is also asked to check itself, so any failure from
    // check() reaches the caller.
    result.check();
    return result;
  }

  // Inherit docs
  public Feature[] getFeatures()
    throws LicenseDatabaseException
  {
    if (fatalLicenseFault != null)
    {
      throw new LicenseDatabaseException(fatalLicenseFault);
    }

    // Map values come out in hash order, so a parallel key array is built and sorted together with
    // the features, making the result order follow the keys.
    NFeature[] result = features.values().toArray(new NFeature[features.size()]);

    String[] keys = new String[result.length];
    for (int i = 0; i < keys.length; i++)
    {
      keys[i] = result[i].key;
    }
    SortUtil.sort(keys, result, true);
    return result;
  }

  /**
   * Get the certificate for the specified vendor.
   */
  public final CertificateFile getCertificate(final String vendor)
    throws LicenseDatabaseException
  {
    // Scans in load order and stops at the first certificate whose vendor matches exactly,
    // case-sensitively; an invalid match throws rather than falling through to a later entry.
    final int len = certificates.length;
    for (int i = 0; i < len; i++)
    {
      final CertificateFile c = certificates[i];
      if (vendor.equals(c.vendor))
      {
        if (!c.isValid()) throw new LicenseDatabaseException("Invalid certificate for vendor: " + vendor);
        return c;
      }
    }

    // fail
    throw new LicenseDatabaseException("No certificate for vendor: " + vendor);
  }

  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////

  final String TRIDIUM_BRAND_KEY = LicenseUtil.toKey("tridium", "brand");

  protected static final Logger LOG = Logger.getLogger("sys.license");

  /**
   * If not null, indicates a fatal fault with the license system
   * that will prevent further Niagara access.
   */
  protected final void setFatalLicenseFault(String fatalLicenseFault)
  {
    // Passing null clears the fault and lets feature queries run again.
    this.fatalLicenseFault = fatalLicenseFault;
  }

  protected final boolean isFatalLicenseFault()
  {
    return fatalLicenseFault != null;
  }

  protected final CertificateFile[] getCertificates()
  {
    return certificates;
  }

  protected final void setCertificates(CertificateFile[] certificates)
  {
    this.certificates = certificates;
  }

  protected final LicenseFile[] getLicenses()
  {
    return licenses;
  }

  protected final void setLicenses(LicenseFile[] licenses)
  {
    this.licenses = licenses;
  }

  public final void checkModuleReleaseDate(NModule module)
  {
    // Only the first valid license whose vendor matches the module's vendor, ignoring case, is
    // consulted; with no such license the method returns without throwing.
    Objects.requireNonNull(module);
    for (LicenseFile file: licenses)
    {
      if (file.isValid() && file.vendor.equalsIgnoreCase(module.getVendor()))
      {
        // A released module fails when its release date is after the license's maintenance
        // expiration, e.g. release 2000 against expiration 1000 throws; with no maintenance
        // expiration it passes.
        if (module.getReleaseDate().isPresent())
        {
          if (file.maintenanceExpiration.isPresent() && module.getReleaseDate().get() > file.maintenanceExpiration.get())
          {
            throw new LicenseDatabaseException(String.format("Module %s not under active maintenance", module.getModulePartName()));
          }
        }
        else if (module.getVendor().equalsIgnoreCase("tridium"))
        {
          // A tridium module with no release date counts as unreleased and needs an
          // unreleased-software access expiration that is present and not yet past the current
          // time.
          if (!file.unreleasedSwAccessExpiration.isPresent() || file.unreleasedSwAccessExpiration.get() < System.currentTimeMillis())
          {
            throw new LicenseDatabaseException(String.format("Unreleased module '%s' not loaded", module.getModulePartName()));
          }
        }
        // Returns after the first matching license even when that license imposed no check.
        return;
      }
    }
  }

  public Optional<Long> getLicenseMaintenanceExpiration(String vendor)
  {
    // These vendor accessors all delegate to getLicenseByVendor, so an unknown or invalid vendor
    // raises LicenseNotFoundException rather than yielding null.
    return getLicenseByVendor(vendor).maintenanceExpiration;
  }

  public Optional<Long> getLicenseUnreleasedSwAccessExpiration(String vendor)
  {
    return getLicenseByVendor(vendor).unreleasedSwAccessExpiration;
  }

  public long getLicenseExpiration(String vendor)
  {
    return getLicenseByVendor(vendor).expiration;
  }

  public long getLicenseGeneratedTime(String vendor)
  {
    return getLicenseByVendor(vendor).generated;
  }

  @SuppressWarnings("PMD.AvoidDeeplyNestedIfStmts")
  private LicenseFile getLicenseByVendor(String vendor)
  {
    // A null vendor skips the scan and is reported as not found.
    if (null != vendor)
    {
      for (LicenseFile file: licenses)
      {
        if (file.vendor.equalsIgnoreCase(vendor))
        {
          // The first case-insensitive vendor match decides: if it is invalid the lookup fails
          // even when a later file for the same vendor is valid.
          if (!file.isValid())
          {
            throw new LicenseNotFoundException("License file invalid for vendor '" + vendor + '\'');
          }
          return file;
        }
      }
    }
    throw new LicenseNotFoundException("No license file for vendor '" + vendor + '\'');
  }

  /**
   * Reloads all the certificate and license files.
   */
  public void reload()
  {
    load();
  }

  /**
   * Implement the load logic to set CertificateFile[] and LicenseFile[].
   */
  protected final void load()
  {
    // Replaced before anything is read, so features from a previous load do not survive a reload.
    features = new HashMap<>();
    setCertificates(loadCertificates());
    setLicenses(loadLicenses());
  }

  /**
   * Load the certificates into an array of CertificateFile.
   */
  protected CertificateFile[] loadCertificates()
  {
    ArrayList list = new ArrayList<>();
    // listFiles returns null when the directory is missing or unreadable, which the loop's null
    // check treats as no certificates.
    File[] files = new File(Sys.getNiagaraHome(), "security" + File.separator + "certificates").listFiles();

    for (int i = 0; files != null && i < files.length; ++i)
    {
      // The suffix match is case-insensitive, and each file is loaded against this manager before
      // it is kept.
      if (files[i].getName().toLowerCase().endsWith(".certificate"))
      {
        CertificateFile c = new CertificateFile(files[i]);
        c.load(this);
        list.add(c);
      }
    }
    return (CertificateFile[])list.toArray(new CertificateFile[list.size()]);
  }

  /**
   * Load the licenses into an array of LicenseFile.
   */
  protected abstract LicenseFile[] loadLicenses();

  protected void addFeature(NFeature feature)
    throws LicenseDatabaseException
  {
    String key = feature.key;
    NFeature existing = features.get(key);
    // A second feature with an existing key is merged into the first, except the tridium brand
    // feature, where a duplicate records a fatal fault that blocks all later feature queries.
    if (existing != null)
    {
      if(TRIDIUM_BRAND_KEY.equals(key))
      {
        fatalLicenseFault = "Cannot have multiple branded licenses";
        throw new LicenseDatabaseException(fatalLicenseFault);
      }
      else
      {
        existing.merge(feature);
      }
    }
    else
    {
      features.put(feature.key, feature);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Dump
  ////////////////////////////////////////////////////////////////

  public void dump()
  {
    PrintWriter out = new PrintWriter(System.out);
    dump(out);
    out.flush();
  }

  public void dump(final PrintWriter out)
  {
    out.println("");
    out.println("Niagara Licensing");
    out.println("HostId=" + Nre.getHostId());
    out.println("");

    out.println("Certificates");
    if (certificates.length == 0) out.println("  none");
    for (final CertificateFile certificate : certificates)
    {
      out.println("  " + certificate);
    }

    out.println("");
    out.print("Licenses ");
    // Labels the listing by the manager's concrete type.
    out.println(this instanceof NodeLockedLicenseManager ? "(node-locked)" : "(floating)");
    if (licenses.length == 0) out.println("  none");
    for (final LicenseFile license : licenses)
    {
      out.println("  " + license);
    }

    //  fatal license fault prevents further access to Niagara
    if (fatalLicenseFault != null) {
      // Stops before the feature section because getFeatures would throw while a fatal fault is
      // set.
      return;
    }

    out.println("");
    out.println("Features");
    Feature[] features = getFeatures();
    if (features.length == 0) out.println("  none");
    for (final Feature feature : features)
    {
      out.println("  " + feature);

      for (final String name : feature.list())
      {
        out.println("    " + name + "=" + feature.get(name));
      }
    }

    // Brand values are read through the Brand class; any exception, such as no brand feature, just
    // leaves this section incomplete.
    try
    {
      out.println("");
      out.println("Brand");
      out.println("  brandId            = " + Brand.getBrandId());
      out.println("  accept.station.in  = " + Brand.getAcceptStationInString());
      out.println("  accept.station.out = " + Brand.getAcceptStationOutString());
      out.println("  accept.wb.in       = " + Brand.getAcceptWbInString());
      out.println("  accept.wb.out      = " + Brand.getAcceptWbOutString());
    }
    catch (Exception ex)
    {
    //  no brand feature, do nothing
    }
  }

  public void postInit()
  {
    load();

    // An earlier page under the same name is removed first, so a repeated postInit leaves one page
    // bound to the current instance.
    if (Nre.spySysManagers.find("licenseManager") != null)
    {
      Nre.spySysManagers.remove("licenseManager");
    }

    Nre.spySysManagers.add("licenseManager", new Page());
  }

  /**
   * Inner page that prints the enclosing manager's dump() inside pre tags, so the plain-text
   * layout survives in HTML.
   */
  public class Page extends Spy
  {
    public void write(SpyWriter out)
      throws Exception
    {
      out.print("<pre>");
      NLicenseManager.this.dump(out);
      out.print("</pre>");
    }
  }

  /**
   * Checks whether any of the loaded licenses is an old Tridium license.
   * @return true if at least one old Tridium license is present;
   * false otherwise
   */
  public boolean isOldTridiumLincese()
  {
    // Returns false when licenses is still null, that is before load() has run.
    if (licenses != null && licenses.length > 0)
    {
      for (final LicenseFile file : licenses)
      {
        if (file.isOldTridiumLicense())
        {
          return true;
        }
      }
    }
    return false;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private Map<String, NFeature>    features;
  /**
   * Both arrays stay null until load() runs; dump and checkModuleReleaseDate read them without a
   * null check.
   */
  private CertificateFile[] certificates;
  private LicenseFile[] licenses;
  /**
   * Null means no fatal fault; set through setFatalLicenseFault or by a duplicate brand feature in
   * addFeature.
   */
  private String fatalLicenseFault           = null;

}
