package javax.baja.license;

/**
 * LicenseManager answers the features the installed licences grant.
 */
public interface LicenseManager
{
  /**
   * Get the feature; FeatureNotLicensedException if no licence grants it.
   */
  Feature getFeature(String vendor, String name)
    throws FeatureNotLicensedException, LicenseDatabaseException;

  /**
   * Get the feature and check that it has not expired.
   */
  Feature checkFeature(String vendor, String name)
    throws FeatureNotLicensedException, LicenseDatabaseException;

  /**
   * Get all the licensed features.
   */
  Feature[] getFeatures()
    throws LicenseDatabaseException;
}
