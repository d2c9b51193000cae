package javax.baja.license;

/**
 * Thrown when a license has expired
 *
 */
public class FeatureLicenseExpiredException extends FeatureNotLicensedException
{

  /**
   * Explanation String Constructor
   */
  public FeatureLicenseExpiredException(String explanation)
  {
    // Being a subclass, an expired license is also caught by any handler for
    // FeatureNotLicensedException.
    super(explanation);
  }

  /**
   * Default Constructor
   */
  public FeatureLicenseExpiredException()
  {
    super();
  }

  /**
   * Unique stream id for serialization.
   */
  private static final long serialVersionUID = -717559549573167848L;

}
