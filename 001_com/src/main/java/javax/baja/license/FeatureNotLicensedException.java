package javax.baja.license;

/**
 * Thrown when a feature is not licensed.
 *
 */
public class FeatureNotLicensedException extends LicenseException
{

  /**
   * Explanation String Constructor
   */
  public FeatureNotLicensedException(String explanation)
  {
    // A handler for LicenseException also catches this and the expired-license subclass.
    super(explanation);
  }

  /**
   * Default Constructor
   */
  public FeatureNotLicensedException()
  {
    super();
  }


  /**
   * Unique stream id for serialization.
   */
  private static final long serialVersionUID = 6085959651008999965L;

}
