package javax.baja.license;

import javax.baja.sys.BajaRuntimeException;

/**
 * Exception thrown for feature licensing problems
 *
 */
public class LicenseException extends BajaRuntimeException {

  /**
   * Explanation String Constructor
   */
  public LicenseException(String explanation) {
    // Root of the license exceptions here; catching it covers not-licensed, expired and database
    // failures.
    super(explanation);
  }

  /**
   * Default Constructor
   */
  public LicenseException() {
    super();
  }

  /** Unique stream id for serialization. */
  private static final long serialVersionUID = -2140517181685096045L;

}
