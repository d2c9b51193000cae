package com.tridium.sys.license;

import com.tridium.sys.Nre;

import javax.baja.file.FilePath;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;

/**
 * Brand answers the brand of this installation from the licensed
 * "brand" feature of vendor tridium: its brand id and the patterns of
 * brands whose stations and workbenches may connect in and out.
 * The brand properties file of the installation is at BRAND_PROPS_PATH.
 */
public final class Brand
{
  private Brand() {}

  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  /**
   * The licensed brand id, or null if the brand feature has none.
   *
   * @throws FeatureNotLicensedException if there is no brand feature
   */
  public static String getBrandId()
    throws FeatureNotLicensedException, LicenseDatabaseException
  {
    // A brand feature without a brandId attribute gives null, not an exception.
    return getBrandFeature().get("brandId");
  }

  /**
   * The brands of stations this station accepts connections from;
   * "*" (any brand) if the brand feature does not say.
   */
  public static String getAcceptStationInString()
    throws FeatureNotLicensedException, LicenseDatabaseException
  {
    // A value present in the feature is returned as written. The "*" default applies only when the
    // attribute is absent.
    return getBrandFeature().get("accept.station.in", ANY);
  }

  /**
   * The brands of stations this station may connect to; "*" (any
   * brand) if the brand feature does not say.
   */
  public static String getAcceptStationOutString()
    throws FeatureNotLicensedException, LicenseDatabaseException
  {
    return getBrandFeature().get("accept.station.out", ANY);
  }

  /**
   * The brands of workbenches this station accepts connections from;
   * "*" (any brand) if the brand feature does not say.
   */
  public static String getAcceptWbInString()
    throws FeatureNotLicensedException, LicenseDatabaseException
  {
    return getBrandFeature().get("accept.wb.in", ANY);
  }

  /**
   * The brands of stations this workbench may connect to; "*" (any
   * brand) if the brand feature does not say.
   */
  public static String getAcceptWbOutString()
    throws FeatureNotLicensedException, LicenseDatabaseException
  {
    return getBrandFeature().get("accept.wb.out", ANY);
  }

  /**
   * Not cached here. Each accessor asks the licence manager again, and each throws if the brand
   * feature is missing.
   */
  private static Feature getBrandFeature()
  {
    return Nre.getLicenseManager().getFeature("tridium", "brand");
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  /** The brand properties file of the installation, etc/brand.properties under the home. */
  public static final FilePath BRAND_PROPS_PATH = new FilePath("!etc/brand.properties");

  /**
   * The default accept pattern when the brand feature gives none: any brand.
   */
  private static final String ANY = "*";
}
