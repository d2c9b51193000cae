package javax.baja.license;

/**
 * Feature is a licensed feature of a vendor, with an expiration and
 * named attributes.
 */
public interface Feature
{

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /**
   * Get the vendor that licenses the feature.
   */
  String getVendorName();

  /**
   * Get the feature name.
   */
  String getFeatureName();

////////////////////////////////////////////////////////////////
// Validity
////////////////////////////////////////////////////////////////

  /**
   * Return true if the feature has expired.
   */
  boolean isExpired();

  /**
   * Throw FeatureLicenseExpiredException if the feature has expired.
   */
  void check()
    throws FeatureNotLicensedException;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Get the names of the attributes.
   */
  String[] list();

  /**
   * Get the attribute, or null if absent.
   */
  String get(String name);

  /**
   * Get the attribute, or def if absent.
   */
  String get(String name, String def);

  /**
   * Get the attribute as a boolean, or def if absent.
   */
  boolean getb(String name, boolean def);
}
