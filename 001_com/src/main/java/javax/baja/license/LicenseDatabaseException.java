package javax.baja.license;

/**
 * An exception thrown when there is a problem accessing the license database
 *
 */
public class LicenseDatabaseException extends LicenseException
{
  /**
   * Explanation String Constructor
   */
  public LicenseDatabaseException(String explanation)
  {
    // Shares the LicenseException parent, so one catch of LicenseException covers database
    // failures too.
    super(explanation);
  }

  /**
   * Default Constructor
   */
  public LicenseDatabaseException()
  {
    super();
  }

  /**
   * Unique stream id for serialization.
   */
  private static final long serialVersionUID = 7739403691064321537L;

}
