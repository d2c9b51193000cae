/*
 * Declares an exception type extending BajaRuntimeException, built either with a message passed to
 * the superclass or without one.
 */
package javax.baja.timezone;

import javax.baja.sys.BajaRuntimeException;

/**
 * TimeZoneException
 */
public class TimeZoneException extends BajaRuntimeException
{
  public TimeZoneException(String message) { super(message); }
  public TimeZoneException() { super(); }

  /**
   * A fixed serialization version, so serialized forms stay readable as long as this value is
   * unchanged.
   */
  private static final long serialVersionUID = 1901593302368352321L;
}
